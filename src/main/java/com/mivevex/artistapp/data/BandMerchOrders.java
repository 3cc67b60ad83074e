package com.mivevex.artistapp.data;

import android.os.AsyncTask;

import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.MerchOrdersModule;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A band's merch orders: the unshipped and the shipped list, each paged from merch_orders with the
 * current search terms and artist filter, and the order counts. Runs on the main thread.
 */
public class BandMerchOrders {

    /** The outcome of a list's last fetch: its exception, or null after a success. */
    public static class UpdateInfo {
        private final Exception mException;

        UpdateInfo(Exception exception) {
            mException = exception;
        }

        public Exception getException() {
            return mException;
        }
    }

    public class Orders {
        private final boolean mShipped;
        private final WeakObservable mObservable = new WeakObservable("merch orders");
        private List<MerchOrder> mOrders;
        private boolean mHasMore;
        private boolean mStale = true;
        private boolean mRefreshing;
        private boolean mFetchingMore;
        private UpdateInfo mLastUpdateInfo;
        private int mGeneration;

        Orders(boolean shipped) {
            mShipped = shipped;
        }

        /** Null until the first page arrives. */
        public List<MerchOrder> getOrders() { return mOrders; }
        public boolean isShipped() { return mShipped; }
        public boolean isStale() { return mStale; }
        public boolean isRefreshing() { return mRefreshing; }
        public boolean isFetchingMore() { return mFetchingMore; }
        public boolean hasMore() { return mHasMore; }
        public UpdateInfo getLastUpdateInfo() { return mLastUpdateInfo; }
        public WeakObservable getObservable() { return mObservable; }

        public MerchOrder findOrderByPaymentID(long paymentID) {
            if (mOrders != null) {
                for (MerchOrder order : mOrders) {
                    if (order.getPaymentID() == paymentID) {
                        return order;
                    }
                }
            }
            return null;
        }

        /** Fetches the first page again; a running fetch is dropped. */
        public void refresh() {
            mRefreshing = true;
            mFetchingMore = false;
            fetch(null);
            mObservable.notifyObservers(this);
        }

        /** Fetches the page before the oldest order held. Notifies only when it arrives. */
        public void fetchMore() {
            if (mRefreshing || mFetchingMore || !mHasMore || mOrders == null || mOrders.isEmpty()) {
                return;
            }
            mFetchingMore = true;
            fetch(mOrders.get(mOrders.size() - 1).getSoldDate());
        }

        private void fetch(final Date beforeTime) {
            final int generation = ++mGeneration;
            final Long artist = mArtistFilterBandID;
            final String terms = mSearchTerms;
            new SafeAsyncTask<MerchOrdersModule.MerchOrdersResponse>() {
                @Override
                protected MerchOrdersModule.MerchOrdersResponse doInBackground() throws Exception {
                    return ArtistAppModules.getMerchOrdersModule()
                        .merchOrders(mBandID, artist, beforeTime, terms, mShipped).call();
                }

                @Override
                protected void onPostExecute(MerchOrdersModule.MerchOrdersResponse response) {
                    if (generation != mGeneration) {
                        return;
                    }
                    mRefreshing = false;
                    mFetchingMore = false;
                    mStale = false;
                    mLastUpdateInfo = new UpdateInfo(mThrowable instanceof Exception ? (Exception) mThrowable : null);
                    if (mThrowable == null) {
                        List<MerchOrder> orders = beforeTime == null || mOrders == null ? new ArrayList<MerchOrder>() : mOrders;
                        for (MerchOrder order : response.getOrders()) {
                            if (!orders.contains(order)) {
                                orders.add(order);
                            }
                        }
                        mOrders = orders;
                        mHasMore = response.hasMore();
                        if (artist == null && terms == null) {
                            setCounts(response.getOrderCounts());
                        }
                    }
                    mObservable.notifyObservers(Orders.this);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private final long mBandID;
    private final Orders mUnshippedOrders = new Orders(false);
    private final Orders mShippedOrders = new Orders(true);
    private final WeakObservable mTotalUnshippedOrdersObservable = new WeakObservable("unshipped orders count");
    private String mSearchTerms;
    private Long mArtistFilterBandID;
    private boolean mCountsKnown;
    private int mTotalUnshippedOrders;
    private int mTotalShippedOrders;

    BandMerchOrders(long bandID) {
        mBandID = bandID;
    }

    public long getBandID() { return mBandID; }
    public Orders getUnshippedOrders() { return mUnshippedOrders; }
    public Orders getShippedOrders() { return mShippedOrders; }
    public Long getArtistFilterBandID() { return mArtistFilterBandID; }
    public int getTotalUnshippedOrders() { return mTotalUnshippedOrders; }

    /** Notified with the new count when the band's total of unshipped orders changes. */
    public WeakObservable getTotalUnshippedOrdersObservable() {
        return mTotalUnshippedOrdersObservable;
    }

    /** True once the counts are known and the band has no order at all. */
    public boolean hasZeroOrders() {
        return mCountsKnown && mTotalUnshippedOrders == 0 && mTotalShippedOrders == 0;
    }

    /** Returns true when the terms changed; both lists are then stale. Empty means none. */
    public boolean setSearchTerms(String searchTerms) {
        if (searchTerms != null && searchTerms.trim().isEmpty()) {
            searchTerms = null;
        }
        if (searchTerms == null ? mSearchTerms == null : searchTerms.equals(mSearchTerms)) {
            return false;
        }
        mSearchTerms = searchTerms;
        markStale();
        return true;
    }

    /** Returns true when the filter changed; both lists are then stale. */
    public boolean setArtistFilterBandID(Long artistBandID) {
        if (artistBandID == null ? mArtistFilterBandID == null : artistBandID.equals(mArtistFilterBandID)) {
            return false;
        }
        mArtistFilterBandID = artistBandID;
        markStale();
        return true;
    }

    private void markStale() {
        for (Orders orders : new Orders[] { mUnshippedOrders, mShippedOrders }) {
            orders.mGeneration++;
            orders.mRefreshing = false;
            orders.mFetchingMore = false;
        }
        mUnshippedOrders.mStale = true;
        mShippedOrders.mStale = true;
    }

    private void setCounts(MerchOrdersModule.OrderCounts counts) {
        if (counts == null) {
            return;
        }
        mCountsKnown = true;
        mTotalShippedOrders = counts.getShipped();
        setTotalUnshippedOrders(counts.getUnshipped());
    }

    private void setTotalUnshippedOrders(int count) {
        if (count != mTotalUnshippedOrders) {
            mTotalUnshippedOrders = count;
            mTotalUnshippedOrdersObservable.notifyObservers(count);
        }
    }

    /**
     * Takes the sync's first page of unshipped orders and the counts. With a search or an artist
     * filter set, the lists are only marked stale. Returns true when anything changed.
     */
    boolean updateUnshippedOrdersWithSyncResponse(Date syncDate, MerchOrdersModule.MerchOrdersResponse response) {
        int oldCount = mTotalUnshippedOrders;
        boolean oldKnown = mCountsKnown;
        setCounts(response.getOrderCounts());
        mShippedOrders.mStale = true;
        if (mSearchTerms != null || mArtistFilterBandID != null) {
            mUnshippedOrders.mStale = true;
            return oldCount != mTotalUnshippedOrders || !oldKnown;
        }
        Orders unshipped = mUnshippedOrders;
        boolean changed = unshipped.mOrders == null || !unshipped.mOrders.equals(response.getOrders())
            || oldCount != mTotalUnshippedOrders || !oldKnown;
        unshipped.mGeneration++;
        unshipped.mRefreshing = false;
        unshipped.mFetchingMore = false;
        unshipped.mStale = false;
        unshipped.mLastUpdateInfo = new UpdateInfo(null);
        unshipped.mOrders = new ArrayList<>(response.getOrders());
        unshipped.mHasMore = response.hasMore();
        unshipped.mObservable.notifyObservers(unshipped);
        return changed;
    }

    /**
     * Ships the given items of an unshipped order on shipDate, or with a null date unships items of
     * a shipped order. An order left with nothing in its list leaves it; the other list becomes
     * stale. The lists' observers are not notified: the screen removes the rows itself.
     */
    public void updateShippedStatus(long paymentID, long[] saleItemIDs, Date shipDate) {
        boolean ship = shipDate != null;
        Orders from = ship ? mUnshippedOrders : mShippedOrders;
        Orders to = ship ? mShippedOrders : mUnshippedOrders;
        MerchOrder order = from.findOrderByPaymentID(paymentID);
        if (order == null) {
            return;
        }
        boolean hadNone = (ship ? order.getShippedItems() : order.getUnshippedItems()).length == 0;
        order.setShipDate(saleItemIDs, shipDate);
        boolean leftNone = (ship ? order.getUnshippedItems() : order.getShippedItems()).length == 0;
        if (leftNone) {
            from.mOrders.remove(order);
        }
        to.mStale = true;
        int unshippedChange = ship ? (leftNone ? -1 : 0) : (hadNone ? 1 : 0);
        mTotalShippedOrders += ship ? (hadNone ? 1 : 0) : (leftNone ? -1 : 0);
        setTotalUnshippedOrders(mTotalUnshippedOrders + unshippedChange);
    }
}
