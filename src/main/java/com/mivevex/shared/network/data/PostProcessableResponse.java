package com.mivevex.shared.network.data;

/**
 * A parsed response that finishes its own fields after Gson has filled them.
 */
public interface PostProcessableResponse
{
    void postProcess();
}
