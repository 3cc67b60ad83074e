/*
 * Sends any object as a JSON POST body, serialized in UTF-8 with the shared default Gson. postBody
 * writes straight to the connection. getBody returns the same bytes in memory, and toString gives
 * the same JSON as text. The URL is never changed.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.util.BCGson;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class PostGsonParams implements ParamsFormatter
{
    private final Object mParams;

    public PostGsonParams(final Object params)
    {
        mParams = params;
    }

    @Override
    public void postBody(final HttpURLConnection connection)
        throws IOException
    {
        // Headers and setDoOutput have to come before getOutputStream, because HttpURLConnection
        // rejects request properties once it is connected.
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        final OutputStream os = connection.getOutputStream();
        // UTF-8 is named explicitly so the bytes do not depend on the platform's default charset.
        final Writer writer = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("utf-8")));
        BCGson.getDefaultGson().toJson(mParams, writer);
        writer.flush();
        writer.close();
    }

    @Override
    public byte[] getBody()
        throws IOException
    {
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream();
             final Writer writer = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("utf-8")))) {
            BCGson.getDefaultGson().toJson(mParams, writer);
            // The flush moves the BufferedWriter's pending characters into the byte stream;
            // without it, toByteArray could return a truncated body.
            writer.flush();
            return os.toByteArray();
        }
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

    @Override
    public String toString()
    {
        return BCGson.getDefaultGson().toJson(mParams);
    }
}
