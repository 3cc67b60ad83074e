/*
 * Builds login-required JSON requests that read and edit one merch package of a band: fetching its
 * details, changing one field at a time, setting shipping, and adding or deleting images.
 * Single-field edits share SetMerchFieldParams, which has one slot per value type plus currency,
 * origin and visibility. Each setter fills the slot its value fits and leaves the rest null; the
 * endpoint path alone says which field changes. Every editor takes the band and package IDs from
 * the MerchItem.Deets passed in.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.MerchType;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.UploadModule;
import com.google.gson.reflect.TypeToken;

import java.util.Currency;
import java.util.Date;
import java.util.List;

public class MerchItemsModule {
  private final API mAPI;

  public MerchItemsModule(API api) {mAPI = api;}

  public GsonRequest<MerchDeetsResponse> merchDeets(long bandID, long packageID) {
    GsonRequest<MerchDeetsResponse> req = mAPI.createJsonRequest("api/artistapp/2/merch_deets", TypeToken.get(MerchDeetsResponse.class));
    req.setGsonBody(new MerchItemsParams(bandID, packageID));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * Title and description both go into the string slot with identical parameters; only the
   * endpoint path tells the two edits apart.
   */
  public GsonRequest<ErrorResponse> setMerchTitle(MerchItem.Deets deets, String title) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_title", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SetMerchFieldParams(deets.getBandID(), deets.getID(), null, title,
                                            null, null, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  public GsonRequest<ErrorResponse> setMerchDescription(MerchItem.Deets deets, String desc) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_description", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SetMerchFieldParams(deets.getBandID(), deets.getID(), null, desc,
                                            null, null, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * The amount goes into the integer slot, paired with the currency read from deets rather than
   * from price.
   */
  public GsonRequest<ErrorResponse> setMerchPrice(MerchItem.Deets deets, Money price) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_price", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SetMerchFieldParams(deets.getBandID(), deets.getID(), deets.getCurrency(), null,
                                            price.amount, null, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * The boolean slot carries the name-your-price flag; it is the only setter here that uses that
   * slot.
   */
  public GsonRequest<ErrorResponse> setMerchNYP(MerchItem.Deets deets, boolean nyp) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_nyp", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SetMerchFieldParams(deets.getBandID(), deets.getID(), null, null,
                                            null, nyp, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * The endpoint takes a total, so the quantity still available is added to what the region has
   * already sold. For example, 12 sold plus quantity 30 sends 42. A null quantity sends a null
   * total instead of failing on unboxing. region.getOrigin() fills the origin slot to name the
   * inventory region.
   */
  public GsonRequest<ErrorResponse> setMerchQuantityAvailable(MerchItem.Deets deets, MerchItem.InventoryRegion region, Integer quantity) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_quantity_total", TypeToken.get(ErrorResponse.class));
    Long total = quantity == null ? null : (long)(region.getQuantitySold() + quantity);
    req.setGsonBody(new SetMerchFieldParams(deets.getBandID(), deets.getID(), null, null, total, null, null, region.getOrigin()));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * The type ID shares the integer slot with price and quantity; the endpoint path decides how the
   * number is read.
   */
  public GsonRequest<ErrorResponse> setMerchType(MerchItem.Deets deets, long typeID) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_type", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SetMerchFieldParams(deets.getBandID(), deets.getID(), null, null, typeID,
                                            null, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * Uses the second SetMerchFieldParams constructor, the only one that sets visibility; all other
   * slots are null.
   */
  public GsonRequest<ErrorResponse> setMerchVisibility(MerchItem.Deets deets, MerchItem.Visibility visibility) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_visibility", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SetMerchFieldParams(deets.getBandID(), deets.getID(), visibility));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * The holder's constructor takes shippingException and releaseDate before the day count, so the
   * call reorders the arguments. days ends up in mFulfillmentDays, and the currency again comes
   * from deets.
   */
  public GsonRequest<ErrorResponse> setMerchShipping(MerchItem.Deets deets,
                                                     int days,
                                                     Date releaseDate,
                                                     boolean shippingException,
                                                     List<MerchItem.ShippingRegion> shippingRegions) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/set_merch_item_shipping", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new SetMerchShippingParams(deets.getBandID(), deets.getID(), deets.getCurrency(),
                                               shippingException, releaseDate, days,
                                               shippingRegions));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * Only the image's numericId is sent. Both image calls decode into UpdateMerchImageResponse,
   * which carries a list of image IDs.
   */
  public GsonRequest<UpdateMerchImageResponse> deleteMerchItemImage(MerchItem.Deets deets, ImageId imageId) {
    GsonRequest<UpdateMerchImageResponse> req = mAPI.createJsonRequest("api/artistapp/2/delete_merch_image",
                                                              TypeToken.get(UpdateMerchImageResponse.class));
    req.setGsonBody(new DeleteMerchImageParams(deets.getBandID(), deets.getID(), imageId.numericId));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * replaceImageId is optional. It is checked for null before numericId is read, so a null
   * argument sends a null replacement ID rather than throwing.
   */
  public GsonRequest<UpdateMerchImageResponse> addMerchImage(MerchItem.Deets deets, UploadModule.UploadResponse uploadResponse, ImageId replaceImageId) {
    GsonRequest<UpdateMerchImageResponse> req = mAPI.createJsonRequest("api/artistapp/2/add_merch_image",
                                                              TypeToken.get(UpdateMerchImageResponse.class));
    req.setGsonBody(new AddMerchImageParams(deets.getBandID(), deets.getID(), uploadResponse,
                                            replaceImageId == null ? null : replaceImageId.numericId));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * Pairs the array of merch types with a list of items; either getter returns null if the body
   * lacked that field.
   */
  public static class MerchItemsResponse extends ErrorResponse {
    private MerchType[] mTypes;
    private List<MerchItem> mItems;

    public MerchType[] getTypes() { return mTypes; }
    public List<MerchItem> getItems() { return mItems; }
  }

  /**
   * Carries the array of merch types alongside one item's details, both parsed from the
   * merch_deets reply.
   */
  public static class MerchDeetsResponse extends ErrorResponse {
    private MerchType[] mTypes;
    private MerchItem.Deets mDeets;

    public MerchItem.Deets getDeets() { return mDeets; }
    public MerchType[] getTypes() { return mTypes; }
  }

  public static class UpdateMerchImageResponse extends ErrorResponse {
    private List<ImageId> mImageIds;
    public List<ImageId> getImageIds() { return mImageIds; }
  }

  private static class MerchItemsParams {
    private final long mBandID;
    private final long mPackageID;

    public MerchItemsParams(long bandID, long packageID) {
      mBandID = bandID;
      mPackageID = packageID;
    }
  }

  /**
   * All nine fields are final, so each constructor must assign every one. That is why both
   * constructors write explicit nulls for the slots they do not use.
   */
  private static class SetMerchFieldParams {
    private final long mBandID;
    private final long mPackageID;
    private final MerchItem.Visibility mVisibility;
    private final Currency mCurrency;
    private final String mString;
    private final Long mInt;
    private final Boolean mBool;
    private final Date mTime;
    private final String mOrigin;

    /**
     * Parameters follow slot order: currency, string, integer, boolean, date, then origin. Call
     * sites pass nulls by position, so adding or reordering a parameter shifts every caller.
     */
    public SetMerchFieldParams(long bandID, long packageID,
                               Currency currency, String strValue, Long intValue, Boolean boolValue,
                               Date dateValue, String origin) {
      mBandID = bandID;
      mPackageID = packageID;
      mCurrency = currency;
      mString = strValue;
      mInt = intValue;
      mBool = boolValue;
      mTime = dateValue;
      mOrigin = origin;
      mVisibility = null;
    }

    public SetMerchFieldParams(long bandID, long packageID, MerchItem.Visibility visibility) {
      mBandID = bandID;
      mPackageID = packageID;
      mVisibility = visibility;
      mCurrency = null;
      mString = null;
      mInt = null;
      mBool = null;
      mTime = null;
      mOrigin = null;
    }
  }

  /**
   * Unlike the single-field holder, this one sends every shipping setting at once: the regions
   * list, the release date and the day count together.
   */
  private static class SetMerchShippingParams {
    private final long mBandID;
    private final long mPackageID;
    private final Currency mCurrency;
    private final boolean mShippingException;
    private final Date mReleaseDate;
    private final int mFulfillmentDays;
    private final List<MerchItem.ShippingRegion> mShippingRegions;

    public SetMerchShippingParams(long bandID, long packageID,
                                  Currency currency,
                                  boolean shippingException, Date releaseDate,
                                  int fulfillmentDays,
                                  List<MerchItem.ShippingRegion> regions) {
      mBandID = bandID;
      mPackageID = packageID;
      mCurrency = currency;
      mShippingException = shippingException;
      mReleaseDate = releaseDate;
      mFulfillmentDays = fulfillmentDays;
      mShippingRegions = regions;
    }
  }

  /**
   * Carries the image's numeric ID as a primitive, so a delete always names one image.
   */
  private static class DeleteMerchImageParams {
    private final long mBandID;
    private final long mPackageID;
    private final long mImageID;

    public DeleteMerchImageParams(long bandID, long packageID, long imageID) {
      mBandID = bandID;
      mPackageID = packageID;
      mImageID = imageID;
    }
  }

  private static class AddMerchImageParams {
    private final long mBandID;
    private final long mPackageID;
    private final UploadModule.UploadResponse mUploadResponse;
    /**
     * Boxed so the body can say no image is being replaced, which addMerchImage does when its
     * replaceImageId is null.
     */
    private final Long mReplaceImageID;

    public AddMerchImageParams(long bandID, long packageID, UploadModule.UploadResponse uploadResponse, Long replaceImageID) {
      mBandID = bandID;
      mPackageID = packageID;
      mUploadResponse = uploadResponse;
      mReplaceImageID = replaceImageID;
    }
  }
}
