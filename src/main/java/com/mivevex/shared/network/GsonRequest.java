package com.mivevex.shared.network;

import com.mivevex.shared.network.data.PostProcessableResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.StringUtils;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/** An extension of {@code HttpRequest} to support POJO response parsing with GSON */
public class GsonRequest<T extends ErrorResponse> extends HttpRequest<T> {

	private final TypeToken<T> typeToken;

	/**
	 * @param url to make the request to
	 * @param typeToken Token extracted from the parameterized type class
	 */
	public GsonRequest(URL url, TypeToken<T> typeToken) {
		super(url);
		this.typeToken = typeToken;
	}

	/**
	 * Override parsing of normal response body.
	 * 
	 * @param connection request
	 * @return the response parsed with {@code Gson}
	 */
	@Override
	protected T parseResponse(HttpURLConnection connection) throws MalformedResponseException, IOException {
		// All bodies go through readErrorBody, so an error reported inside a body becomes an
		// exception here.
		return readErrorBody(connection);
	}

	/**
	 * @param connection request
	 * @return response parsed from {@code Gson}
	 */
	@SuppressWarnings("unchecked")
	protected T readErrorBody(HttpURLConnection connection) throws MalformedResponseException, IOException {
		T result = null;

		// HttpURLConnection throws IOException here for error statuses, so only bodies the
		// connection accepts reach the parser.
		InputStream inputStream = connection.getInputStream();
		Reader reader = new InputStreamReader(inputStream, Charset.forName("utf-8"));
		try {
			// When logging verbosely, read the whole body so it can be logged, then parse from that copy.
			if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
				// This drains the stream, so from here on the original reader would see no data;
				// parsing uses the string copy.
				String body = StringUtils.readStream(inputStream);
				LOG.verbose(this, "parsing response:", body);
				reader = new StringReader(body);
			}

			result = (T) BCGson.getCustomGson().fromJson(reader, typeToken.getType());
			// Post-processing runs before the error check, so isError sees the processed fields.
			if (result instanceof PostProcessableResponse) {
				((PostProcessableResponse) result).postProcess();
			}

			// A body that parses but reports an error is thrown even when the HTTP status was a
			// success.
			if (result != null && result.isError()) {
				throw new GsonErrorResponseException(this, result);
			}
		} catch (JsonParseException e) {
			// Gson wraps read failures in JsonParseException; unwrapping keeps network errors as
			// IOException, apart from malformed content.
			Throwable cause = e.getCause();
			if (cause instanceof IOException && !(cause instanceof MalformedJsonException || cause instanceof EOFException)) {
				throw (IOException) cause;
			} else {
				throw new MalformedResponseException(this, e);
			}
		} finally {
			// Closing the reader also closes the underlying stream, on both success and failure.
			reader.close();
		}

		return result;
	}
}
