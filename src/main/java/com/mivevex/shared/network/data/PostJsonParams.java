/*
 * Sends an org.json JSONObject as a UTF-8 application/json POST body, using the object's toString
 * output as the text. The URL is left unchanged because all the data goes in the body.
 */
package com.mivevex.shared.network.data;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class PostJsonParams implements ParamsFormatter
{
    private final JSONObject mParams;

    public PostJsonParams(final JSONObject params)
    {
        mParams = params;
    }

    @Override
    public void postBody(final HttpURLConnection connection)
            throws IOException
    {
        // Set before getOutputStream, because the connection accepts no new request properties
        // once it is connected.
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        final OutputStream os = connection.getOutputStream();
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, Charset.forName("utf-8")));
        writer.print(mParams.toString());
        writer.flush();
        writer.close();
    }

    @Override
    public byte[] getBody()
    {
        // The same bytes postBody writes, built in memory; unlike postBody, it sets no header and
        // opens no stream.
        return mParams.toString().getBytes(Charset.forName("utf-8"));
    }

    @Override
    public String method()
    {
        return "POST";
    }

    @Override
    public URL modifyURL(final URL baseURL)
    {
        return baseURL;
    }
    
}
