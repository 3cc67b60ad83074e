/*
 * Holds the API passed at construction; it defines no requests of its own.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.API;

public class LocationModule
{
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final API mAPI;

    public LocationModule(final API api)
    {
        mAPI = api;
    }
}
