/*
 * Builds and sends tracking requests to a versioned path under /api/tracker. Each request comes
 * from API.getInstance's JSON request factory, carries the package name in X-Requested-With, and
 * requires login only while a session exists. sendTrackerRequest fires the request on the shared
 * AsyncTask thread pool and only logs failures. Login.restore must have run first, since every
 * request reads Login.getInstance().
 */
package com.mivevex.shared.network;

import android.os.AsyncTask;

import com.mivevex.shared.network.data.TrackerRequestData;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.SafeAsyncTask;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Locale;

public class TrackerAPI {
    private static TrackerAPI instance = new TrackerAPI("/api/tracker");

    private final String baseUrl;
    private TrackerAPI(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static TrackerAPI getInstance() {
        return instance;
    }

    /**
     * Empty response returned by a successful record call.
     */
    public static class EmptyResponse extends ErrorResponse {
    }

    public GsonRequest<EmptyResponse> recordOAuthRequest(TrackerRequestData request) {
        // "record_oauth" resolves to /api/tracker/1/record_oauth through buildUrl.
        GsonRequest<EmptyResponse> endpoint = createRequest("record_oauth", EmptyResponse.class);
        endpoint.setGsonBody(request.getParams());
        // These two repeat what createVersionedRequest has already set, so the same values are
        // reassigned.
        endpoint.addHeader("X-Requested-With", Platform.getConfiguration().getPackageName());
        endpoint.setRequiresLogin(Login.getInstance().isLoggedIn());

        return endpoint;
    }

    public void sendAccessibilityStats(boolean isFullVersion, float scale, boolean voiceOverEnabled, boolean isBoldTextEnabled) {
        sendTrackerRequest(new TrackerRequestData.Builder()
                        .isFanapp(isFullVersion)
                        .androidAccessibilityProps(scale, voiceOverEnabled, isBoldTextEnabled)
                        .build());
    }

    public void sendTrackerRequest(TrackerRequestData request) {
        final GsonRequest<EmptyResponse> requestObj = recordOAuthRequest(request);
        // Fire-and-forget: the result is ignored and any error is only logged at debug level,
        // whatever data was sent.
        new SafeAsyncTask<EmptyResponse>() {

            @Override
            protected EmptyResponse doInBackground() throws HttpRequestException, IOException, InterruptedException {
                return requestObj.call();
            }

            @Override
            protected void onPostExecute(EmptyResponse result) {
                if (mThrowable != null) {
                    BCLog.GENERAL.debug("TrackerAPI: sendAccessibilityStats error", mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected <T extends ErrorResponse> GsonRequest<T> createRequest(String urlEndpoint, Class<T> type) {
        return createVersionedRequest(baseUrl, urlEndpoint, type);
    }

    protected <T extends ErrorResponse> GsonRequest<T> createVersionedRequest(String baseUrl, String urlEndpoint, Class<T> type) {
        String url = buildUrl(baseUrl, urlEndpoint);
        GsonRequest<T> request = API.getInstance().createJsonRequest(url, TypeToken.get(type));

        request.addHeader("X-Requested-With", Platform.getConfiguration().getPackageName());
        // Evaluated when the request is built, so a request created before login keeps requiring
        // no login even if the user logs in later.
        request.setRequiresLogin(Login.getInstance().isLoggedIn());
        return request;
    }

    /**
     * Builds the full URL endpoint using the baseUrl, version, and urlEndpoint.
     *
     * @param baseUrl Endpoint url without the version and operation (e.g. /api/feed).
     * @param urlEndpoint Operation to be carried out on the url (e.g. user_feed)
     * @return String
     */
    protected String buildUrl(String baseUrl, String urlEndpoint) {
        // Keeps exactly one separator: ("/api/tracker", "record_oauth") gives
        // "/api/tracker/1/record_oauth", while "/api/tracker/" or "/record_oauth" is rejected.
        if (baseUrl.endsWith("/")) {
            throw new IllegalArgumentException("baseUrl must not end with a slash");
        } else if (urlEndpoint.startsWith("/")) {
            throw new IllegalArgumentException("urlEndpoint must not start with a slash");
        } else {
            return String.format(Locale.ENGLISH, "%s/%d/%s", baseUrl, getApiVersion(), urlEndpoint);
        }
    }

    /**
     * Subclasses can override this to put a different version number into buildUrl.
     */
    protected int getApiVersion() {
        return 1;
    }
}
