/*
 * Collects name-value pairs in insertion order and renders them with HttpRequest.buildQuery.
 * Subclasses decide where the pairs go. PostFormParams sends them as an
 * application/x-www-form-urlencoded POST body and leaves the URL unchanged.
 */
package com.mivevex.shared.network.data;

import android.util.Pair;

import com.mivevex.shared.network.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

public abstract class QueryParams implements Params
{
    /**
     * A list, not a map, so repeated names are all kept in the order they were added. It is
     * protected so subclasses can read it.
     */
    protected final List<Pair<String,String>> params = new LinkedList<>();

    public void put(final String name, final String value)
    {
        params.add(new Pair<>(name, value));
    }

    public void put(final String name, final boolean value)
    {
        // true is stored as "1" and false as an empty value, so the name is still sent. Example:
        // put("flag", false) adds ("flag", "").
        put(name, value ? "1" : "");
    }

    @Override
    public String toString()
    {
        return HttpRequest.buildQuery(params);
    }

    public static class PostFormParams extends QueryParams implements ParamsFormatter
    {
        @Override
        public void postBody(final HttpURLConnection connection)
                throws IOException
        {
            try {
                // The length is taken from the UTF-8 bytes, not from the string, so it matches
                // what is written; a two-byte character counts as two.
                final byte[] bytes = HttpRequest.buildQuery(params).getBytes("utf-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                // Declares the exact Content-Length; it has to be set before getOutputStream.
                connection.setFixedLengthStreamingMode(bytes.length);

                final OutputStream os = connection.getOutputStream();
                os.write(bytes);
                os.flush();
                os.close();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e); // utf-8 isn't supported on this platform.
            }
        }

        @Override
        public byte[] getBody()
        {
            // Same bytes as postBody, built without touching a connection.
            return HttpRequest.buildQuery(params).getBytes(Charset.forName("utf-8"));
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
}
