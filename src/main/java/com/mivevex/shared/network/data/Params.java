/*
 * Name-value sink that request builders write form or query parameters into.
 */
package com.mivevex.shared.network.data;

public interface Params
{
    void put(String name, String value);
    void put(String name, boolean b);
}
