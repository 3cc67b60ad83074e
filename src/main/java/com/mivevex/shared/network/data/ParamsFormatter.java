package com.mivevex.shared.network.data;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * How a request's parameters travel: its method, the URL it goes to and the body it writes.
 */
public interface ParamsFormatter
{
    void postBody(HttpURLConnection connection) throws IOException;

    byte[] getBody() throws IOException;

    String method();

    URL modifyURL(URL baseURL);
}
