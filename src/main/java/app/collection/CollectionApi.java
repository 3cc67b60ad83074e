/*
 * Builds the request that asks the mobile API for media URLs of the given tracks, using one shared
 * endpoint object whose base path is /api/mobile. The inherited createRequest builds the versioned
 * URL and adds the standard headers, and the method then attaches a JSON body with the track ids.
 */
package app.collection;

import network.api.ApiEndpoint;
import network.api.RequestHeaders;

import com.mivevex.fanapp.collection.data.CollectionTrackURLsResponse;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.List;

/**
 * Application API collection requests.
 */
public class CollectionApi extends ApiEndpoint {

    private static CollectionApi INSTANCE = new CollectionApi("/api/mobile");

    private CollectionApi(final String baseUrl) {
        super(baseUrl);
    }

    public static CollectionApi getInstance() {
        return CollectionApi.INSTANCE;
    }

    /**
     * Fetch track media urls for the supplied list of tracks
     *
     * @param trackIds list of track ids
     * @return GsonRequest
     */
    public GsonRequest<CollectionTrackURLsResponse> fetchTrackUrls(final List<Long> trackIds) {

        // With the base path and version 24 from ApiEndpoint, the URL becomes
        // /api/mobile/24/collection_track_urls.
        final GsonRequest<CollectionTrackURLsResponse> request = createRequest(
                "collection_track_urls",
                CollectionTrackURLsResponse.class
        );

        final HashMap<String, Object> params = new HashMap<>();
        params.put("track_ids", trackIds);

        request.setGsonBody(params);
        RequestHeaders headers = RequestHeaders.getInstance();
        // The impersonation entry goes into the same params map that was already passed to
        // setGsonBody.
        headers.addImpersonation(params);
        headers.applyHeaders(request);

        return request;
    }
}
