/*
 * Builds login-required JSON requests for the merch-order endpoints: listing orders, replacing or
 * reverting a shipping address, and marking sale items shipped or unshipped. Each public method
 * asks the shared API for a request typed to its response class and attaches a private parameter
 * object as the body. It then flags the request as needing login and hands it back unsent, so
 * running it is up to the caller. The five methods share three parameter classes, and a method
 * passes null for any field its endpoint does not take.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.ErrorResponse;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

@SuppressWarnings({"UtilityClass", "PublicInnerClass"})
public class MerchOrdersModule {

	// Set once in the constructor; every method here uses it only to create requests.
	private final API mAPI;

	public MerchOrdersModule(API mAPI) {
		this.mAPI = mAPI;
	}

	// artistBandID is a boxed Long, so a caller can pass null and leave that field unset in the
	// body. The reply carries the order list along with a hasMore flag and shipped/unshipped
	// counts.
	public GsonRequest<MerchOrdersResponse> merchOrders(long bandID, Long artistBandID, Date beforeTime,
														String searchTerms, boolean shipped) {
		GsonRequest<MerchOrdersResponse> param = mAPI.createJsonRequest("api/artistapp/2/merch_orders",
				TypeToken.get(MerchOrdersResponse.class));
		param.setGsonBody(new MerchOrdersParams(bandID, artistBandID, beforeTime, searchTerms, shipped));
		param.setRequiresLogin(true);
		return param;
	}

	public GsonRequest<MerchOrderUpdateResponse> updateOrderAddress(long bandID, long paymentID,
																	MerchOrder.Address address) {
		GsonRequest<MerchOrderUpdateResponse> param = mAPI.createJsonRequest("api/artistapp/2/update_order_address",
				TypeToken.get(MerchOrderUpdateResponse.class));
		param.setGsonBody(new MerchOrderUpdateParams(bandID, paymentID, address));
		param.setRequiresLogin(true);
		// Of the methods in this class, only this one calls setShowParams(true); what that changes
		// is up to GsonRequest.
		param.setShowParams(true);
		return param;
	}

	public GsonRequest<MerchOrderUpdateResponse> revertOrderAddress(long bandID, long paymentID) {
		GsonRequest<MerchOrderUpdateResponse> param = mAPI.createJsonRequest("api/artistapp/2/revert_order_address",
				TypeToken.get(MerchOrderUpdateResponse.class));
		// Reuses the address-update params with a null address, so the body carries only the band
		// and payment ids.
		param.setGsonBody(new MerchOrderUpdateParams(bandID, paymentID, null));
		param.setRequiresLogin(true);
		return param;
	}

	public GsonRequest<MerchOrderUpdateResponse> markAsShipped(long bandID, long paymentID, long[] saleItemIDs,
			Date date, String notificationMessage) {
		GsonRequest<MerchOrderUpdateResponse> param = mAPI.createJsonRequest("api/artistapp/2/mark_as_shipped",
				TypeToken.get(MerchOrderUpdateResponse.class));
		// The sale item array is stored by reference in the params object, not copied, so changing
		// it after this call changes what the params hold.
		param.setGsonBody(new MerchOrderShippingParams(bandID, paymentID, saleItemIDs, date, notificationMessage));
		param.setRequiresLogin(true);
		return param;
	}

	public GsonRequest<MerchOrderUpdateResponse> markAsUnshipped(long bandID, long paymentID, long[] saleItemIDs) {
		GsonRequest<MerchOrderUpdateResponse> param = mAPI.createJsonRequest("api/artistapp/2/mark_as_unshipped",
				TypeToken.get(MerchOrderUpdateResponse.class));
		// Shares the shipping params class with markAsShipped, passing null for the date and
		// notification message.
		param.setGsonBody(new MerchOrderShippingParams(bandID, paymentID, saleItemIDs, null, null));
		param.setRequiresLogin(true);
		return param;
	}

	// Immutable body for merchOrders; each field is fixed by the constructor and has no getter.
	private static class MerchOrdersParams {
		private final long mBandID;
		private final Long mArtistBandID;
		private final Date mBeforeTime;
		private final String mSearchTerms;
		private final boolean mShipped;

		private MerchOrdersParams(long bandID, Long artistBandID, Date beforeTime,
								  String searchTerms, boolean shipped) {
			this.mBandID = bandID;
			this.mArtistBandID = artistBandID;
			this.mBeforeTime = beforeTime;
			this.mSearchTerms = searchTerms;
			this.mShipped = shipped;
		}
	}

	// No setters, so the fields only get values from deserializing a reply; a field absent from
	// the reply stays null or false.
	public static class MerchOrdersResponse extends ErrorResponse {
		private List<MerchOrder> mOrders;
		private boolean mHasMore;
		private OrderCounts mOrderCounts;

		public List<MerchOrder> getOrders() {
			return mOrders;
		}

		public boolean hasMore() {
			return mHasMore;
		}

		public OrderCounts getOrderCounts() {
			return mOrderCounts;
		}
	}

	// Nested inside MerchOrdersResponse; both counts stay 0 if the reply omits them.
	public static class OrderCounts {
		private int mUnshipped;
		private int mShipped;

		public int getUnshipped() {
			return mUnshipped;
		}

		public int getShipped() {
			return mShipped;
		}
	}

	// Body for both address calls; revertOrderAddress builds it with a null address.
	private static class MerchOrderUpdateParams {
		private final long mBandID;
		private final long mPaymentID;
		private final MerchOrder.Address mAddress;

		private MerchOrderUpdateParams(long bandID, long paymentID, MerchOrder.Address address) {
			this.mBandID = bandID;
			this.mPaymentID = paymentID;
			this.mAddress = address;
		}
	}

	public static class MerchOrderUpdateResponse extends ErrorResponse {
		private int mUpdateCount = 0;
	}

	// Body for both shipping calls; markAsUnshipped leaves the date and message null.
	private static class MerchOrderShippingParams {
		private final long mBandID;
		private final long mPaymentID;
		private final long[] mSaleItemIDs;
		private final Date mDate;
		private final String mNotificationMessage;

		private MerchOrderShippingParams(long bandID, long paymentID, long[] saleItemIDs,
										 Date date, String notificationMessage) {
			this.mBandID = bandID;
			this.mPaymentID = paymentID;
			this.mSaleItemIDs = saleItemIDs;
			this.mDate = date;
			this.mNotificationMessage = notificationMessage;
		}
	}

}
