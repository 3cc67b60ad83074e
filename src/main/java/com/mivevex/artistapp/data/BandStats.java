package com.mivevex.artistapp.data;

import android.os.AsyncTask;

import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.StatsModule;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A band's stats: the graphs from the sync (or, for a label's artist filter, from stats_graphs)
 * and one table slice per StatsType for the selected time range. Runs on the main thread.
 */
public class BandStats {

    public enum StatsType {
        VISITOR_PLAYS("visitor_plays"), OWNER_PLAYS("owner_plays"), SALES("sales");

        public final String apiParam;

        StatsType(String apiParam) {
            this.apiParam = apiParam;
        }
    }

    public enum SliceTimeRange {
        TODAY(1), WEEK(7), MONTH(30), TWO_MONTHS(60), ALL_TIME(0);

        private final int mDays;

        SliceTimeRange(int days) {
            mDays = days;
        }

        /** Days (daily bins) back from the end date; 0 for all time. */
        public int getDays() {
            return mDays;
        }
    }

    /** The table of one StatsType; its observable is notified with the new list when it loads. */
    public static class Slice {
        private final WeakObservable mObservable = new WeakObservable("stats slice");
        private List<? extends ItemStats> mItemStats;
        private int mGeneration;

        /** Null until loaded. */
        public List<? extends ItemStats> getItemStats() {
            return mItemStats;
        }

        public WeakObservable getObservable() {
            return mObservable;
        }
    }

    private final long mBandID;
    private final WeakObservable mGraphsObservable = new WeakObservable("band stats graphs");
    private final WeakObservable mFilterObservable = new WeakObservable("band stats filter");
    private final Map<StatsType, Slice> mSlices = new EnumMap<>(StatsType.class);
    private Graphs mGraphs;
    private Graphs mFilteredGraphs;
    private Date mEndDate;
    private SliceTimeRange mSelectedTimeRange = SliceTimeRange.MONTH;
    private Long mArtistFilterBandID;

    BandStats(long bandID) {
        mBandID = bandID;
    }

    /** The band's graphs, or the artist's while an artist filter is set; null until known. */
    public Graphs getGraphs() {
        return mArtistFilterBandID == null ? mGraphs : mFilteredGraphs;
    }

    public WeakObservable getGraphsObservable() {
        return mGraphsObservable;
    }

    public WeakObservable getFilterObservable() {
        return mFilterObservable;
    }

    public SliceTimeRange getSelectedTimeRange() {
        return mSelectedTimeRange;
    }

    public void setSelectedTimeRange(SliceTimeRange range) {
        if (range != mSelectedTimeRange) {
            mSelectedTimeRange = range;
            reloadSlices();
        }
    }

    public Long getArtistFilterBandID() {
        return mArtistFilterBandID;
    }

    public void setArtistFilterBandID(Long artistBandID) {
        if (artistBandID == null ? mArtistFilterBandID == null : artistBandID.equals(mArtistFilterBandID)) {
            return;
        }
        mArtistFilterBandID = artistBandID;
        mFilteredGraphs = null;
        if (artistBandID != null) {
            fetchFilteredGraphs(artistBandID);
        }
        reloadSlices();
    }

    public boolean hasAnySales() {
        return mGraphs != null && mGraphs.getGraph(StatsType.SALES, SliceTimeRange.ALL_TIME)
            .getTotalValue(SliceTimeRange.ALL_TIME) > 0;
    }

    /** Never null; starts loading the slice for the selected range when it has not been loaded. */
    public Slice getSlice(StatsType type) {
        Slice slice = mSlices.get(type);
        if (slice == null) {
            slice = new Slice();
            mSlices.put(type, slice);
            load(type, slice);
        }
        return slice;
    }

    /** Returns true when the graphs changed; loaded slices are then fetched again. */
    boolean setGraphsFromSync(Date syncDate, Graphs.GsonSerialization data) {
        mEndDate = syncDate;
        if (mGraphs == null) {
            mGraphs = new Graphs();
        }
        boolean changed = mGraphs.updateFromSync(data);
        if (changed) {
            mGraphsObservable.notifyObservers(mGraphs);
            reloadSlices();
        }
        return changed;
    }

    private Date getEndDate() {
        return mEndDate == null ? new Date() : mEndDate;
    }

    /** Clears every slice, loads it again for the current range and filter, and notifies. */
    private void reloadSlices() {
        for (Map.Entry<StatsType, Slice> entry : mSlices.entrySet()) {
            entry.getValue().mItemStats = null;
            load(entry.getKey(), entry.getValue());
        }
        mFilterObservable.notifyObservers(mSelectedTimeRange);
    }

    private void load(final StatsType type, final Slice slice) {
        final int generation = ++slice.mGeneration;
        final long bandID = mArtistFilterBandID == null ? mBandID : mArtistFilterBandID;
        final Date end = getEndDate();
        // The range starts where the graph's daily (UTC) bins for it start, so both give one total.
        final Date start = mSelectedTimeRange == SliceTimeRange.ALL_TIME ? null
            : new Date(end.getTime() - end.getTime() % 86400000L - (mSelectedTimeRange.getDays() - 1) * 86400000L);
        new SafeAsyncTask<List<? extends ItemStats>>() {
            @Override
            protected List<? extends ItemStats> doInBackground() throws Exception {
                StatsModule module = ArtistAppModules.getStatsModule();
                if (type == StatsType.SALES) {
                    return module.sales(bandID, start, end).call().getItems();
                }
                return module.plays(bandID, start, end, type).call().getTralbums();
            }

            @Override
            protected void onPostExecute(List<? extends ItemStats> result) {
                // A later range or filter change has started a newer load.
                if (generation != slice.mGeneration) {
                    return;
                }
                if (mThrowable != null) {
                    mGraphsObservable.notifyObservers(mThrowable);
                    return;
                }
                slice.mItemStats = result;
                slice.mObservable.notifyObservers(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fetchFilteredGraphs(final long artistBandID) {
        final Date end = getEndDate();
        new SafeAsyncTask<StatsModule.GraphsResponse>() {
            @Override
            protected StatsModule.GraphsResponse doInBackground() throws Exception {
                return ArtistAppModules.getStatsModule().filteredGraphs(mBandID, artistBandID, end).call();
            }

            @Override
            protected void onPostExecute(StatsModule.GraphsResponse response) {
                if (!Long.valueOf(artistBandID).equals(mArtistFilterBandID)) {
                    return;
                }
                if (mThrowable != null) {
                    mGraphsObservable.notifyObservers(mThrowable);
                    return;
                }
                Graphs graphs = new Graphs();
                graphs.updateFromSync(response.getGraphs());
                mFilteredGraphs = graphs;
                mGraphsObservable.notifyObservers(graphs);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String toString() {
        return "#<BandStats " + mBandID + ">";
    }
}
