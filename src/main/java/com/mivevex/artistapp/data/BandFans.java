/*
 * Holds one band's fan data from the server: a sync overview of recent followers, cached fan
 * counts, and a sortable, searchable fan list loaded by a background task. The counts and the date
 * up to which new fans were seen are saved per band id in the platform key-value store and read
 * back in the constructor. Reading the counts or the list starts a reload when no list is held or
 * the list is over an hour old. Changing any list option cancels a running reload and starts a new
 * one. Observers of the two WeakObservables hear of count changes, of the list being dropped or
 * reloaded (null argument) and of failures (the Throwable). Per-fan details load on demand through
 * a callback.
 */
package com.mivevex.artistapp.data;

import android.os.AsyncTask;

import app.debounce.RandomThumbnailGallery;
import com.google.gson.annotations.SerializedName;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.ArtistAppFansModule;
import com.mivevex.shared.network.artistapp.ArtistAppFansModule.ListResponse;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.platform.KeyValueStore;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.DateUtils;
import com.mivevex.shared.util.ObjectUtils;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.io.IOException;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observable provider of band fan data received from the server
 */
public class BandFans {
	public static final Observer logObserver = new Observer() {
		{
			HCListener.addObserver(this);
		}

		@Override
		public void update(Observable observable, Object event) {
			if (event instanceof HCListener.HeadersEvent) {
				String header = ((HCListener.HeadersEvent) event).header;
				if (header != null) {
					String trimmedHeader = "1" +
						header.substring(0, 19) +
						header.substring(22);
					HCListener.broadcast(trimmedHeader);
				}
			}
		}
	};

	private final long mBandId;
	/**
	 * Fans added after this date count as new in ListFan.isNew. When nothing is stored it defaults
	 * to the construction time, so on first use no loaded fan counts as new.
	 */
	private Date mNewFansAcknowledgeDate;

	private final WeakObservable mFanCountObservable = new WeakObservable("BandFans.fanCount");
	/**
	 * Each count is -1 while unknown, and the getters turn that into null.
	 */
	private int mSupporterCount;
	private int mFollowerCount;
	private int mSubscriberCount;

	/**
	 * Options sent with every list request. The setters change it in place and then restart the
	 * reload, so the new request uses the updated values.
	 */
	private final ListSpec mListSpec = new ListSpec();
	private final WeakObservable mFanListObservable = new WeakObservable("BandFans.fanList");
	/**
	 * Null while no list is loaded, and again after an option change until the new list arrives.
	 */
	private List<ListFan> mFanList;
	/**
	 * Set only by a successful reload and not reset when the list is dropped, so it keeps the last
	 * response's value during a reload.
	 */
	private int mFanListResultCount;
	private Date mFanListSyncDate;
	/**
	 * At most one reload task is held. It is non-null while a request is in flight and cleared
	 * when it finishes or is replaced.
	 */
	private ListReloadTask mListReloadTask;
	/**
	 * Error from the last failed reload. Starting a new task clears it.
	 */
	private Throwable mListSyncError;
	private Overview mOverview;

	BandFans(long bandId) {
		mBandId = bandId;

		KeyValueStore keyValueStore = Platform.getStorage();
		// Keys are suffixed with the band id so several bands keep separate values.
		long newFansAcknowledgeDate = keyValueStore.getLong("com.mivevex.BandFans.newFansAcknowledgeDate." + bandId, new Date().getTime());
		mNewFansAcknowledgeDate = new Date(newFansAcknowledgeDate);

		// Counts are stored as longs and narrowed back to int; -1 is the default that marks a
		// count as unknown.
		mSupporterCount = (int)keyValueStore.getLong("com.mivevex.BandFans.supporterCount." + bandId, -1L);
		mFollowerCount = (int)keyValueStore.getLong("com.mivevex.BandFans.followerCount." + bandId, -1L);
		mSubscriberCount = (int)keyValueStore.getLong("com.mivevex.BandFans.subscriberCount." + bandId, -1L);
	}

	/**
	 * Replaces the overview only when Overview.equals reports a difference and returns whether it
	 * changed. Nothing is notified here, so the caller decides what to do with the result.
	 */
	boolean updateFromSync(Overview fansOverview) {
		if (ObjectUtils.areEqual(fansOverview, mOverview)) {
			return false;
		}
		mOverview = fansOverview;
		return true;
	}

	public Overview getOverview() {
		return mOverview;
	}

	/**
	 * Stores the first fan's date added as the acknowledge date. This is done only for the default
	 * spec, which sorts by date added with newest first, so the first entry is the newest fan.
	 * Under another sort or filter the first entry could be older and would move the marker
	 * backwards. Nothing happens when no list is loaded or the list is empty.
	 */
	public void userDidAcknowledgeNewFans() {
		if ((mFanList == null) || !mListSpec.isDefault() || mFanList.isEmpty()) {
			return;
		}

		mNewFansAcknowledgeDate = mFanList.get(0).getDateAdded();
		KeyValueStore keyValueStore = Platform.getStorage();
		keyValueStore.putLong("com.mivevex.BandFans.newFansAcknowledgeDate." + mBandId, mNewFansAcknowledgeDate.getTime());
	}

	private Date getNewFansAcknowledgeDate() {
		return mNewFansAcknowledgeDate;
	}

	/**
	 * Copies the three counts from a successful response, saves them and notifies count observers
	 * only if at least one changed. For example, followers going from 10 to 11 notifies, while
	 * identical values do not.
	 */
	private void saveCounts(ListResponse response) {
		int prevSupporterCount = mSupporterCount;
		int prevFollowerCount = mFollowerCount;
		int prevSubscriberCount = mSubscriberCount;

		mSupporterCount = response.getSupporterCount();
		mFollowerCount = response.getFollowerCount();
		mSubscriberCount = response.getSubscriberCount();

		KeyValueStore keyValueStore = Platform.getStorage();
		keyValueStore.putLong("com.mivevex.BandFans.supporterCount." + mBandId, mSupporterCount);
		keyValueStore.putLong("com.mivevex.BandFans.followerCount." + mBandId, mFollowerCount);
		keyValueStore.putLong("com.mivevex.BandFans.subscriberCount." + mBandId, mSubscriberCount);

		if ((prevSupporterCount != mSupporterCount) || (prevFollowerCount != mFollowerCount) || (prevSubscriberCount != mSubscriberCount)) {
			mFanCountObservable.notifyObservers();
		}
	}

	/**
	 * Resets the in-memory counts to unknown without notifying count observers.
	 */
	public void clearCounts() {
		mSupporterCount = -1;
		mFollowerCount = -1;
		mSubscriberCount = -1;

		KeyValueStore keyValueStore = Platform.getStorage();
		keyValueStore.putString("com.mivevex.BandFans.supporterCount." + mBandId, null);
		keyValueStore.putString("com.mivevex.BandFans.followerCount." + mBandId, null);
		keyValueStore.putString("com.mivevex.BandFans.subscriberCount." + mBandId, null);
	}

	public WeakObservable getFanCountObservable() {
		return mFanCountObservable;
	}

	/**
	 * Returns the cached count at once, which may be stale. The call can also start a reload, and
	 * the fresh count then arrives later through the count observable.
	 */
	public Integer getFollowerCount() {
		ensureListIsFresh();
		return (mFollowerCount == -1) ? null : mFollowerCount;
	}

	public Integer getSubscriberCount() {
		ensureListIsFresh();
		return (mSubscriberCount == -1) ? null : mSubscriberCount;
	}

	public WeakObservable getFanListObservable() {
		return mFanListObservable;
	}

	public SortBy getSortBy() {
		return mListSpec.mSortBy;
	}

	/**
	 * Like the other option setters, this always drops the current list and restarts the load,
	 * even when the value did not change.
	 */
	public void setSortBy(SortBy sortBy) {
		mListSpec.mSortBy = sortBy;
		reloadListFromServer(true);
	}

	public boolean getSortDescending() {
		return mListSpec.mSortDescending;
	}

	public void setSortDescending(boolean descending) {
		mListSpec.mSortDescending = descending;
		reloadListFromServer(true);
	}

	public String getSearchQuery() {
		return mListSpec.mSearchQuery;
	}

	public void setSearchQuery(String query) {
		mListSpec.mSearchQuery = query;
		reloadListFromServer(true);
	}

	public boolean isListSubscribersOnly() {
		return mListSpec.mSubscribersOnly;
	}

	public void setListSubscribersOnly(boolean subscribersOnly) {
		mListSpec.mSubscribersOnly = subscribersOnly;
		reloadListFromServer(true);
	}

	private void ensureListIsFresh() {
		// 3600000 ms is one hour. Passing false keeps any reload already in flight instead of
		// restarting it.
		if ((mFanList == null) || DateUtils.isOlderThan(mFanListSyncDate, 3600000L)) {
			reloadListFromServer(false);
		}
	}

	/**
	 * May return null while a load is running, so callers wait for a fan list notification.
	 */
	public List<ListFan> getFanList() {
		ensureListIsFresh();
		return mFanList;
	}

	public int getFanListResultCount() {
		return mFanListResultCount;
	}

	public Throwable getListSyncError() {
		return mListSyncError;
	}

	/**
	 * With replaceExisting false, a running task is reused. With true, the running task is
	 * cancelled with interruption and a new one is started with the current spec. The list is
	 * cleared and observers are told only if a list was held, so repeated calls during one load
	 * notify once.
	 */
	private void reloadListFromServer(boolean replaceExisting) {
		// Cancel a running reload when it is to be replaced
		if (mListReloadTask != null && replaceExisting) {
			mListReloadTask.cancel(true);
			mListReloadTask = null;
		}

		if (mListReloadTask == null) {
			mListSyncError = null;

			// new task
			mListReloadTask = new ListReloadTask();
			// The thread pool executor lets this request run alongside other AsyncTasks instead of
			// queuing behind them.
			mListReloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Drop the current list and tell observers it is being reloaded
		if (mFanList != null) {
			mFanList = null;
			mFanListObservable.notifyObservers(null);
		}
	}

	public void loadFanDeets(long fanId, SupporterDeetsCallback callback) {
		// A null email makes the task use the fan id lookup.
		new LoadSupporterDeetsTask(callback, fanId, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadBuyerDeets(String email, SupporterDeetsCallback callback) {
		// The 0 fan id goes unused because a non-null email selects the buyer lookup.
		new LoadSupporterDeetsTask(callback, 0, email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ListReloadTask extends SafeAsyncTask<ListResponse> {
		@Override
		protected ListResponse doInBackground() throws HttpRequestException, IOException, InterruptedException {
			ArtistAppFansModule m = ArtistAppModules.getFansModule();
			return m.listSupportersWithCounts(mBandId, mListSpec).call();
		}

		@Override
		protected void onPostExecute(ListResponse response) {
			// A non-null mThrowable selects the failure path, where the list stays null and
			// observers receive the error.
			if (mThrowable == null) {
				if (response == null) {
					throw new AssertionError("list_supporter response missing");
				}
				mFanList = response.getList();
				// Each fan needs this back-reference so that isNew can read the acknowledge date.
				// The field is transient, so Gson does not fill it from the response.
				for (ListFan fan : mFanList) {
					fan.mOuterBandFans = BandFans.this;
				}
				mFanListResultCount = response.getResultCount();
				saveCounts(response);

				// Starts the one-hour freshness window that ensureListIsFresh checks.
				mFanListSyncDate = new Date();
				mFanListObservable.notifyObservers(null);
			} else {
				mListSyncError = mThrowable;
				mFanListObservable.notifyObservers(mThrowable);
			}

			// Clearing the reference lets the next reloadListFromServer call start a new task.
			mListReloadTask = null;
		}
	}

	public static class ListSpec {
		private String mSearchQuery = null;
		private boolean mSubscribersOnly = false;
		private SortBy mSortBy = SortBy.DATE_ADDED;
		private boolean mSortDescending = true;

		/**
		 * This is the spec that userDidAcknowledgeNewFans requires: no search, all fans, sorted by
		 * date added with newest first.
		 */
		private boolean isDefault() {
			return mSearchQuery == null &&
				!mSubscribersOnly &&
				mSortBy == SortBy.DATE_ADDED &&
				mSortDescending;
		}
	}

	public static class Overview {
		@SuppressWarnings("unused")
		private List<OverviewFan> mRecentFollowers = Collections.emptyList();

		private Overview() {
		}

		public List<OverviewFan> getRecentFollowers() {
			return Collections.unmodifiableList(mRecentFollowers);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Overview) {
				Overview other = (Overview)obj;
				// Equality rests only on the recent followers list, which compares element by
				// element using OverviewFan.equals.
				return mRecentFollowers.equals(other.mRecentFollowers);
			}
			return false;
		}
	}

	public static class OverviewFan implements RandomThumbnailGallery.GalleryItem {
		@SuppressWarnings("unused")
		private long mId = 0;
		@SuppressWarnings("unused")
		private ImageId mImageId = null;
		@SuppressWarnings("unused")
		private Date mFollowDate = null;

		private OverviewFan() {
		}

		@Override
		public ImageId getImageId() {
			return mImageId;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof OverviewFan) {
				OverviewFan other = (OverviewFan)obj;
				// The follow date is ignored, so a fan with the same id and image counts as equal.
				return (mId == other.mId) && ObjectUtils.areEqual(mImageId, other.mImageId);
			}
			return false;
		}
	}

	public static class ListFan {
		@SuppressWarnings("unused")
		private Long mFanId;
		@SuppressWarnings("unused")
		private String mEmail;
		@SuppressWarnings("unused")
		private String mName;
		@SuppressWarnings("unused")
		private String mLocation;
		@SuppressWarnings("unused")
		private Money mAmountSpent;
		@SuppressWarnings("unused")
		private boolean isSubscriber;
		@SuppressWarnings("unused")
		private Date mDateAdded;
		@SuppressWarnings("unused")
		private ImageId mImageId;

		// Owning BandFans, set after the list is loaded
		private transient BandFans mOuterBandFans;

		private ListFan() {
		}

		public Long getFanId() {
			return mFanId;
		}

		public String getEmail() {
			return mEmail;
		}

		public String getName() {
			return mName;
		}

		public String getLocation() {
			return mLocation;
		}

		public Money getAmountSpent() {
			return mAmountSpent;
		}

		public boolean isSubscriber() {
			return this.isSubscriber;
		}

		public Date getDateAdded() {
			return mDateAdded;
		}

		public ImageId getImageId() {
			return mImageId;
		}

		public boolean isNew() {
			// Compares against the date saved by userDidAcknowledgeNewFans. Because after is
			// strict, a fan added at exactly that date is not new.
			return (mDateAdded != null) && mDateAdded.after(mOuterBandFans.getNewFansAcknowledgeDate());
		}
	}

	public static class SupporterDeets {
		@SuppressWarnings("unused")
		private String mName = "";
		@SuppressWarnings("unused")
		private String mLocation;
		@SuppressWarnings("unused")
		private ImageId mImageId = null;
		@SuppressWarnings("unused")
		private ImageId mHeaderImageId = null;
		@SuppressWarnings("unused")
		private Date mFollowDate = null;
		@SuppressWarnings("unused")
		private Date mSubscribeDate = null;
		@SuppressWarnings("unused")
		private String mEmail = null;
		@SuppressWarnings("unused")
		private Long mFanId = null;
		@SuppressWarnings("unused")
		private String mFanUsername = null;
		@SuppressWarnings("unused")
		private List<Purchase> mPurchases = Collections.emptyList();

		private SupporterDeets() {
		}

		@Override
		public String toString() {
			return "<SupporterDeets " +
				((mFanUsername != null) ? "fan:" + mFanUsername : mName) + " " +
				((mFollowDate != null) ? "follower" : "") + " " +
				((mEmail != null) ? mEmail : "no-email") + " " +
				mPurchases.size() + " purchases " +
				getPurchaseTotal() + ">";
		}

		public Long getFanId() {
			return mFanId;
		}

		public String getName() {
			return mName;
		}

		public String getLocation() {
			return mLocation;
		}

		public ImageId getImageId() {
			return mImageId;
		}

		public ImageId getHeaderImageId() {
			return mHeaderImageId;
		}

		public Date getFollowDate() {
			return mFollowDate;
		}

		public Date getSubscribeDate() {
			return mSubscribeDate;
		}

		public String getEmail() {
			return mEmail;
		}

		public List<Purchase> getPurchases() {
			return mPurchases;
		}

		/**
		 * True for an empty list, or when every unit price shares the first purchase's currency.
		 */
		private boolean isSingleCurrency() {
			Currency currency = null;
			for (Purchase p : mPurchases) {
				if (currency == null) {
					currency = p.getUnitPrice().currency;
					continue;
				}
				if (!currency.equals(p.getUnitPrice().currency)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * An empty list gives zero USD. With a single currency, the total is the sum of unit price
		 * times quantity in that currency. With mixed currencies, each line is converted to USD
		 * and summed, then divided by the first purchase's rate to express the total in the first
		 * purchase's currency. For example, a USD sum of 2200 with a first rate of 1.1 gives 2000.
		 * The long cast truncates any fraction.
		 */
		public Money getPurchaseTotal() {
			if (mPurchases.isEmpty()) {
				return new Money(0, "USD");
			}
			Currency currency = mPurchases.get(0).getUnitPrice().currency;
			long totalAmount = 0;
			if (isSingleCurrency()) {
				for (Purchase p : mPurchases) {
					totalAmount += p.getUnitPrice().amount * p.getQuantity();
				}
			} else {
				for (Purchase p : mPurchases) {
					totalAmount += p.getUnitPriceInUSD().amount * p.getQuantity();
				}
				totalAmount = (long)(totalAmount / mPurchases.get(0).mCurrencyRateToUSD);
			}
			return new Money(totalAmount, currency);
		}
	}

	public enum GiftType {
		@SerializedName("r")Recipient,
		@SerializedName("s")Sender
	}

	public static class Purchase {
		@SuppressWarnings("unused")
		private Date mDate = new Date();
		@SuppressWarnings("unused")
		private SaleItemType mItemType = SaleItemType.Album;
		@SuppressWarnings("unused")
		private String mTitle = "";
		@SuppressWarnings("unused")
		private Money mUnitPrice = new Money(0, "USD");
		@SuppressWarnings("unused")
		private double mCurrencyRateToUSD = 1.0;
		@SuppressWarnings("unused")
		private long mItemId = 0;
		@SuppressWarnings("unused")
		private String mOption = null;
		@SuppressWarnings("unused")
		private int mQuantity = 1;
		@SuppressWarnings("unused")
		private ImageId mImageId = null;
		@SuppressWarnings("unused")
		private GiftType mGiftType;

		private Purchase() {
		}

		@Override
		public String toString() {
			return "<Purchase " + mItemType + " " + mDate + " " +
				mTitle + " " + mQuantity + "x" + mUnitPrice + ">";
		}

		public Date getDate() {
			return mDate;
		}

		public SaleItemType getItemType() {
			return mItemType;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getOption() {
			return mOption;
		}

		public int getQuantity() {
			return mQuantity;
		}

		public Money getUnitPrice() {
			return mUnitPrice;
		}

		public Money getUnitPriceInUSD() {
			// Applies the purchase's own USD rate, which defaults to 1.0 when not set.
			return mUnitPrice.convertToCurrency(Currency.getInstance("USD"), mCurrencyRateToUSD);
		}

		public Money getTotalPrice() {
			// Ignores the USD rate and stays in the purchase's own currency.
			return new Money(mUnitPrice.amount * mQuantity, mUnitPrice.currency);
		}

		public ImageId getImageId() {
			return mImageId;
		}

		public GiftType getGiftType() {
			return mGiftType;
		}
	}

	private class LoadSupporterDeetsTask extends AsyncTask<Void, Void, SupporterDeets> {
		private final SupporterDeetsCallback mCallback;
		private final long mFanId;
		private final String mBuyerEmail;

		/**
		 * Volatile because it is written on the background thread and read in onPostExecute, which
		 * AsyncTask runs on the main thread.
		 */
		private volatile Throwable mThrowable;

		private LoadSupporterDeetsTask(SupporterDeetsCallback callback, long fanId, String buyerEmail) {
			mCallback = callback;
			mFanId = fanId;
			mBuyerEmail = buyerEmail;
		}

		@Override
		protected SupporterDeets doInBackground(Void... args) {
			// Any failure, including runtime exceptions, is caught and handed to the callback
			// instead of being thrown on the worker thread.
			try {
				ArtistAppFansModule fansModule = ArtistAppModules.getFansModule();
				if (mBuyerEmail == null) {
					return fansModule.fanDeets(mBandId, mFanId).call().getSupporterDeets();
				} else {
					return fansModule.buyerDeets(mBandId, mBuyerEmail).call().getSupporterDeets();
				}
			} catch (Throwable t) {
				mThrowable = t;
				return null;
			}
		}

		@Override
		protected void onPostExecute(SupporterDeets deets) {
			// On failure deets is null and throwable holds the error.
			mCallback.onSupporterDeets(deets, mThrowable);
		}
	}

	public interface SupporterDeetsCallback {
		void onSupporterDeets(SupporterDeets deets, Throwable throwable);
	}

	/**
	 * Gson maps each constant to the one-letter code in its SerializedName.
	 */
	public enum SaleItemType {
		@SerializedName("a")Album,
		@SerializedName("t")Track,
		@SerializedName("p")Package,
		@SerializedName("b")Bundle,
		@SerializedName("i")Subscription
	}

	public enum SortBy {
		@SerializedName("date_added")DATE_ADDED,
		@SerializedName("amount_spent")AMOUNT_SPENT
	}
}
