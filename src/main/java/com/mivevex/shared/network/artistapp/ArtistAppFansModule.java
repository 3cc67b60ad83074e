/*
 * Builds login-required JSON requests for an artist's fan data. It covers a list of supporters
 * with totals, and one supporter's details looked up either by numeric fan ID or by buyer email.
 * Each method pairs an endpoint path with a private parameter holder for the body and a response
 * type extending ErrorResponse. It returns the request unsent.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.BandFans;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ArtistAppFansModule {
  private final API mAPI;

  public ArtistAppFansModule(API api) {mAPI = api;}

  /**
   * Only this request turns on retry-on-timeout; the two detail lookups below leave that setting
   * as GsonRequest has it. The spec is passed through unchanged inside ListParams.
   */
  public GsonRequest<ListResponse> listSupportersWithCounts(long bandID, BandFans.ListSpec spec) {
    GsonRequest<ListResponse> req = mAPI.createJsonRequest("api/artistapp/2/list_supporters_with_counts", TypeToken.get(ListResponse.class));
    req.setGsonBody(new ListParams(bandID, spec));
    req.setRequiresLogin(true);
    req.setRetryOnTimeout(true);
    return req;
  }

  /**
   * fanDeets and buyerDeets share SupporterDeetsResponse and differ only in key: this one sends
   * the fan's numeric ID, buyerDeets sends an email address.
   */
  public GsonRequest<SupporterDeetsResponse> fanDeets(long bandID, long id) {
    GsonRequest<SupporterDeetsResponse> req = mAPI.createJsonRequest("api/artistapp/2/fan_deets", TypeToken.get(SupporterDeetsResponse.class));
    req.setGsonBody(new FanDeetsParams(bandID, id));
    req.setRequiresLogin(true);
    return req;
  }

  public GsonRequest<SupporterDeetsResponse> buyerDeets(long bandID, String email) {
    GsonRequest<SupporterDeetsResponse> req = mAPI.createJsonRequest("api/artistapp/2/buyer_deets", TypeToken.get(SupporterDeetsResponse.class));
    req.setGsonBody(new BuyerDeetsParams(bandID, email));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * The four totals are independent ints next to the page of fans. Any total absent from the
   * parsed body stays 0, and getList returns null if no list came back.
   */
  public static class ListResponse extends ErrorResponse {
    private List<BandFans.ListFan> mList;
    private int mResultCount;
    private int mSupporterCount;
    private int mFollowerCount;
    private int mSubscriberCount;

    public List<BandFans.ListFan> getList() { return mList; }
    public int getResultCount() { return mResultCount; }
    public int getSupporterCount() { return mSupporterCount; }
    public int getFollowerCount() { return mFollowerCount; }
    public int getSubscriberCount() { return mSubscriberCount; }
  }

  public static class SupporterDeetsResponse extends ErrorResponse {
    private BandFans.SupporterDeets mSupporterDeets;

    public BandFans.SupporterDeets getSupporterDeets() { return mSupporterDeets; }
  }

  /**
   * The fields of ListParams and the other holders are never read in Java; they exist only to be
   * serialized by setGsonBody. Renaming or retyping a field can therefore change the body the
   * server receives.
   */
  private static class ListParams {
    private final long mBandId;
    private final BandFans.ListSpec mSpec;

    public ListParams(long bandId, BandFans.ListSpec spec) {
      mBandId = bandId;
      mSpec = spec;
    }
  }

  private static class FanDeetsParams {
    private final long mBandID;
    private final long mFanID;

    public FanDeetsParams(long bandID, long fanID) {
      mBandID = bandID;
      mFanID = fanID;
    }
  }

  private static class BuyerDeetsParams {
    private final long mBandID;
    private final String mEmail;

    public BuyerDeetsParams(long bandID, String email) {
      mBandID = bandID;
      mEmail = email;
    }
  }
}
