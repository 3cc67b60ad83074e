/*
 * Response of the hello endpoints: the fields of ErrorResponse plus one hello string, which Gson
 * fills after using the private no-argument constructor.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.ErrorResponse;

@SuppressWarnings("unused")
public class HelloResponse
        extends ErrorResponse
{
    private String mHello;

    private HelloResponse()
    {
        // POJO constructor
    }

    public String getHello()
    {
        return mHello;
    }
}
