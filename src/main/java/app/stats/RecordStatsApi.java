package app.stats;

import app.stats.payload.StatsPayload;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import network.api.ApiEndpoint;
import network.api.RequestHeaders;

/**
 * Interface to the mobile "recordstats" endpoint
 */
public class RecordStatsApi extends ApiEndpoint {

    private static RecordStatsApi instance = new RecordStatsApi("/api/mobile");

    private RecordStatsApi(String baseUrl_) {
        super(baseUrl_);
    }

    public static RecordStatsApi getInstance() {
        return instance;
    }

    /**
     * @param payload stats payload from the model controller
     * @return mobile service's recordstats API request object (not yet sent)
     */
    public GsonRequest<ErrorResponse> recordStats(StatsPayload payload) {
        // Builds the request without sending it; the caller decides when and on which thread to
        // call it. Headers are applied after the body is set.
        GsonRequest<ErrorResponse> request = createRequest("recordstats", ErrorResponse.class);
        request.setGsonBody(payload.getValues());
        RequestHeaders.getInstance().applyHeaders(request);
        return request;
    }
}
