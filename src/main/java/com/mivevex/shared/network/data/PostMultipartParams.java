/*
 * Builds a multipart/form-data POST. Each plain field inherited from QueryParams becomes a text
 * part, and each file added through put becomes a part with a filename and a content type.
 * postBody first builds every part as byte arrays in one ordered list. It then sums their lengths
 * for fixed-length streaming and writes the list to the connection in that order. Fields always
 * come before files, whatever order they were added in. getBody always throws, so this formatter
 * can only be sent through postBody.
 */
package com.mivevex.shared.network.data;

import android.util.Pair;

import com.mivevex.shared.util.BCLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PostMultipartParams extends QueryParams implements ParamsFormatter, UploadParams
{
    /**
     * File parts in the order put was called; each byte array is held by reference until postBody
     * writes it.
     */
    private List<FileSpec> mFiles = new ArrayList<>(1);

    /**
     * Adds a file part to the multipart body.
     * @param key the form field name.
     * @param filename the file name sent with the part.
     * @param mimetype the mime type.
     * @param data the file data in a byte array.
     */
    @Override
    public void put(final String key,
                    final String filename,
                    final String mimetype,
                    final byte[] data)
    {
        // Each call adds a new part, so the same key can appear more than once.
        mFiles.add(new FileSpec(key, filename, mimetype, data));
    }

    @Override
    public void postBody(final HttpURLConnection connection)
            throws IOException
    {
        try {
            // Fixed delimiter written before each part and, with a trailing "--", after the last
            // one. The multipart format requires that it not appear inside any part's bytes.
            final String BOUNDARY = "hey_everybody_im_going_to_bandamp_k29zn3g8w56hs3ma";
            long contentLength = 0;

            // Headers and output mode are set before the body is built and before getOutputStream;
            // the connection rejects new request properties once it is connected.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setDoOutput(true);

            // write the multipart POST body format to streams.
            // track order of bytes array and File objects for both length calculation and output streaming.
            final List<Object> streams = new ArrayList<>(params.size() + mFiles.size() * 2 + 1);

            // Each text part is "--" plus the boundary and CRLF, a Content-Disposition line with
            // the field name, a blank line, then the value and CRLF. Names and values are inserted
            // as they are, with no quoting or escaping.
            for (final Pair<String, String> parameter : params) {
                BCLog.HTTP.debug("multipart post body adding parameter:",
                        parameter.first,
                        parameter.second);
                final StringBuilder sb = new StringBuilder(256);
                sb.append("--").append(BOUNDARY).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"")
                        .append(parameter.first).append("\"\r\n\r\n");
                sb.append(parameter.second).append("\r\n");
                streams.add(sb.toString().getBytes("UTF-8"));
            }

            // Each file adds three list entries: its header block, its raw data and a closing
            // CRLF.
            for (final FileSpec file : mFiles) {
                BCLog.HTTP.debug("multipart post body adding file:",
                        file.mFilename,
                        file.mMimetype);
                final StringBuilder sb = new StringBuilder(256);
                sb.append("--").append(BOUNDARY).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"")
                        .append(file.mKey).append("\"")
                        .append("; filename=\"")
                        .append(file.mFilename).append("\"")
                        .append("\r\n");
                // The empty line after Content-Type ends the part headers, and the raw file bytes
                // follow directly.
                sb.append("Content-Type: ").append(file.mMimetype).append("\r\n\r\n");
                streams.add(sb.toString().getBytes("UTF-8"));
                streams.add(file.mData);
                streams.add("\r\n".getBytes("UTF-8"));
            }

            // final boundary
            streams.add(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

            // calculate content length
            for (final Object stream : streams) {
                // Only byte arrays are added above, so the total is the sum of their lengths.
                // Example: one file part with a 100-byte header, 5,000 data bytes and a 2-byte
                // CRLF, plus a 60-byte closing boundary, gives 5,162.
                if (stream instanceof byte[]) {
                    contentLength += ((byte[])stream).length;
                } else if (stream instanceof File){
                    throw new RuntimeException("unfinished: file streaming support for uploads (1)");
                }
            }

            // Fixed-length mode sends this count as Content-Length. The bytes written next must
            // match it exactly, and it has to be set before getOutputStream.
            connection.setFixedLengthStreamingMode((int)contentLength);

            OutputStream os = connection.getOutputStream();
            // stream multipart items
            for (final Object stream : streams) {
                // Writes the parts in the same order the length pass used, so the body matches the
                // count just declared.
                if (stream instanceof byte[]) {
                    os.write((byte[])stream);
                } else if (stream instanceof File) {
                    throw new RuntimeException("unfinished: file streaming support for uploads (2)");
                }
            }

            os.flush();
            os.close();
        } catch (UnsupportedEncodingException e) {
            BCLog.HTTP.warn("multipart post body exception", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getBody()
    {
        // Throws on every call, so callers that need the body as bytes cannot use this formatter.
        throw new UnsupportedOperationException("PostMultipartParams doesn't yet support getBody()");
    }

    @Override
    public String toString()
    {
        // The fields' query text from QueryParams, followed by one "&file:" entry with the
        // filename for each file. File bytes, keys and mime types are left out.
        String without_files = super.toString();
        for (final FileSpec file : mFiles) {
            without_files += "&file:" + file.mFilename;
        }
        return without_files;
    }

    @Override
    public String method()
    {
        return "POST";
    }

    @Override
    public URL modifyURL(URL baseURL)
    {
        return baseURL ;
    }

    /**
     * One file part; postBody and toString read its fields directly.
     */
    private static class FileSpec
    {
        String mKey, mFilename, mMimetype;
        byte[] mData;

        private FileSpec(final String key,
                         final String filename,
                         final String mimetype,
                         final byte[] data)
        {
            mKey = key;
            mFilename = filename;
            mMimetype = mimetype;
            mData = data;
        }
    }
    
}
