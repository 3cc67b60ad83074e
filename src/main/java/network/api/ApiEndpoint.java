package network.api;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;

public abstract class ApiEndpoint {

    private final String baseUrl;

    public ApiEndpoint(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    protected <T extends ErrorResponse> GsonRequest<T> createRequest(final String path, final Class<T> responseClass) {
        return createRequest(this.baseUrl, path, responseClass);
    }

    /**
     * Every request built here gets the standard headers, so callers need not add them.
     */
    protected <T extends ErrorResponse> GsonRequest<T> createRequest(final String baseUrl, final String path, final Class<T> responseClass) {
        String urlString = buildUrl(baseUrl, path);

        GsonRequest<T> request = API.getInstance().createJsonRequest(
                urlString,
                TypeToken.get(responseClass));

        // Add standard request headers
        RequestHeaders.getInstance().applyHeaders(request);
        return request;
    }

    /**
     * Constructs the complete URL used by application API requests
     *
     * @param baseUrl the domain to use as the base for the API request; must not end with a slash
     * @param urlEndpoint the endpoint path; must not start with a slash
     * @return The API request URL
     */
    protected String buildUrl(String baseUrl, String urlEndpoint) {
        if (baseUrl.endsWith("/")) {
            throw new IllegalArgumentException("baseUrl must not end with a slash");
        } else if (urlEndpoint.startsWith("/")) {
            throw new IllegalArgumentException("urlEndpoint must not start with a slash");
        }
        // Locale.ENGLISH keeps the version digits ASCII whatever the device locale. For example,
        // "/api/mobile", 24 and "collection_track_urls" give
        // "/api/mobile/24/collection_track_urls".
        return String.format(Locale.ENGLISH, "%s/%d/%s", baseUrl, getVersion(), urlEndpoint);
    }

    /**
     * Subclasses can override this to target a different API version.
     */
    protected int getVersion() {
        return 24;
    }
}
