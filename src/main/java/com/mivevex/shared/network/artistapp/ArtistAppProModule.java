/*
 * Builds the checkout page URL for a band's pro service. It also builds login-required requests
 * that cancel or resubscribe that service, each sending only the band ID.
 */
package com.mivevex.shared.network.artistapp;

import android.util.Pair;

import com.mivevex.artistapp.data.Band;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.HttpRequest;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.util.Arrays;

public class ArtistAppProModule {
  private final API mAPI;

  public ArtistAppProModule(API api) {mAPI = api;}

  /**
   * Requires band.getProInfo() to be non-null, since its service ID is read unconditionally. The
   * query carries three pairs in this order: buyer_id from the band's ID, id from the service ID,
   * and from fixed to artistapp. These are joined to the checkout_service base with a single
   * question mark.
   */
  public String getCheckoutServiceURL(Band band) {
    URL urlBase = mAPI.buildUrl("checkout_service");
    String query = HttpRequest.buildQuery(Arrays.asList(new Pair<>("buyer_id", Long.toString(band.getID())),
                                                        new Pair<>("id", Long.toString(band.getProInfo().getServiceId())),
                                                        new Pair<>("from", "artistapp")));
    return urlBase.toString() + "?" + query;
  }

  /**
   * cancel and resubscribe differ only in endpoint path. Both send SubscribeParams holding the
   * band ID and decode just an ErrorResponse.
   */
  public GsonRequest<ErrorResponse> cancel(long bandID) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/cancel_pro", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SubscribeParams(bandID));
    req.setRequiresLogin(true);

    return req;
  }

  public GsonRequest<ErrorResponse> resubscribe(long bandID) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/resubscribe_pro", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SubscribeParams(bandID));
    req.setRequiresLogin(true);

    return req;
  }

  private static class SubscribeParams {
    private final long mBandId;

    private SubscribeParams(long bandId) {
      mBandId = bandId;
    }
  }
}
