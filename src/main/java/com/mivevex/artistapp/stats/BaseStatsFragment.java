/*
 * Shows one kind of band stats as a graph above a scrolling table of per-item figures, with radio
 * groups for the time range and, in subclasses, the stats type. onResume takes the logged-in
 * user's selected band, stores its BandStats in the shared stats field, redraws graph and table,
 * restores the radios from stats and subscribes to its graph and filter observables, and onPause
 * unsubscribes from that same object. Subclasses supply getStatsType and createAdapter, which the
 * refresh, metrics and hint code consult on every call. For label bands an artist filter, picked
 * in a list dialog, is written back into stats.
 */
package com.mivevex.artistapp.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.android.shared.widget.ListDialogFragment;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.widget.ArtistFilterButton;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

/**
 * App logic that is shared between play counts and gross sales stats.
 */
public abstract class BaseStatsFragment extends TabPageFragment implements ListDialogFragment.ControllerProvider {

    /**
     * Stats of the selected band, or null when no band is selected; set in onResume and checked
     * for null by every listener and refresh before use.
     */
    protected BandStats stats;

    /**
     * Set while the radio buttons are changed from code, so their listeners ignore the change.
     */
    private boolean suppressListeners = false;

    @BindView(R.id.graph_view_group) protected GraphViewGroup mGraphView;
    @BindView(R.id.coordinator_layout) protected CoordinatorLayout mCoordinatorLayout;
    @BindView(R.id.graph_app_bar_container) protected AppBarLayout mGraphAppBarLayout;
    @BindView(R.id.tralbums_list) protected RecyclerView mTableView;
    @BindView(R.id.visitor_owner_group) protected RadioGroup mVisitorOwnerRadioGroup;
    @BindView(R.id.artist_filter_button) protected ArtistFilterButton mArtistFilterButton;
    @BindView(R.id.time_range_group) protected RadioGroup mTimeRangeRadioGroup;

    @BindView(R.id.header_view) protected View mHeaderView;
    @BindView(R.id.supporters_hint_text) protected View mSupportersHintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stats, container, false);
        // Binding must come before the listener setup below, since the bound fields are null until
        // this call.
        ButterKnife.bind(this, view);

        mVisitorOwnerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Changes made by restoreRadioSelection, changes before stats is loaded, and
                // changes while isReady() is false are all ignored.
                if (suppressListeners) {
                    return;
                }
                if (stats == null) {
                    return;
                }
                if (!isReady()) {
                    return;
                }
                // getStatsType reads the newly checked button, so both refreshes switch to the
                // other slice, and the metrics event names the type now shown.
                refreshGraphs();
                refreshTable();
                recordVisitorOwnerMetrics();
            }
        });

        mTimeRangeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (suppressListeners) {
                    return;
                }
                if (stats == null) {
                    return;
                }
                if (!isReady()) {
                    return;
                }
                // Only the selected range inside stats is updated here; this listener does not
                // redraw the graph or the table itself.
                stats.setSelectedTimeRange(getSelectedTimeRangeFromRadio());
                recordTimeSliceTap();
            }
        });

        // We initially set the text to gone, we will make it visible when we slide to this page
        mSupportersHintText.setVisibility(View.GONE);

        mTableView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        return view;
    }

    /**
     * Decides which graph and slice are shown, which metrics events are recorded and whether the
     * supporters hint appears; it is called anew on each refresh.
     */
    abstract protected BandStats.StatsType getStatsType();

    /**
     * Called by refreshTable whenever the slice's item stats differ from those held by the current
     * adapter.
     */
    abstract protected SliceStatsAdapter createAdapter(BandStats.Slice slice);

    /**
     * Defined only for the two play types; calling it on a SALES page throws AssertionError.
     */
    protected void recordVisitorOwnerMetrics() {
        switch (getStatsType()) {
            case VISITOR_PLAYS:
                Metrics.record(Metrics.EventType.VISITOR_PLAY_STATS_VIEW);
                break;
            case OWNER_PLAYS:
                Metrics.record(Metrics.EventType.SUPPORTER_PLAY_STATS_VIEW);
                break;
            case SALES:
                throw new AssertionError("can't record visitor owner metrics for sales stats");
        }
    }

    private void recordTimeSliceTap() {
        switch (getStatsType()) {
            case VISITOR_PLAYS:
            case OWNER_PLAYS:
                Metrics.record(Metrics.EventType.PLAY_STATS_TIME_SLICE_TAP);
                break;
            case SALES:
                Metrics.record(Metrics.EventType.SALES_STATS_TIME_SLICE_TAP);
                break;
        }
    }

    @Override
    protected void onPageSelected(boolean newSelection) {
        if (newSelection) {
            mTableView.smoothScrollToPosition(0);
        } else {
            mTableView.scrollToPosition(0);
        }
        updateSupportersHint();
    }

    /**
     * The hint shows only on the owner plays page. The stored flag is read before it is set, so
     * the first showing keeps the app bar at offset 0, fully open; on later showings hide is true
     * and the bar is shifted up by the hint's height, e.g. -48 for a 48 px hint. On any other page
     * the hint is gone and the offset is reset to 0.
     */
    private void updateSupportersHint() {
        // Make supporters_hint_text visible in the header
        boolean showSupporterText = getStatsType() == BandStats.StatsType.OWNER_PLAYS;
        mSupportersHintText.setVisibility(showSupporterText ? View.VISIBLE : View.GONE);
        boolean alreadyShown = Platform.getStorage().getBoolean("com.mivevex.PlayStatsViewController.didShowSupportersHint", false);
        if (showSupporterText) {
            Platform.getStorage().putBoolean("com.mivevex.PlayStatsViewController.didShowSupportersHint", true);
        }
        // Retract the supporters message after we've shown it once
        final boolean hide = showSupporterText && alreadyShown;

        int measuredHeight = mSupportersHintText.getMeasuredHeight();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) mGraphAppBarLayout.getLayoutParams()).getBehavior();
        if (behavior == null) {
            return;
        }
        // A zero height means the hint has not been measured yet, so the offset is applied after
        // the next layout of the app bar instead.
        if (measuredHeight > 0) {
            behavior.setTopAndBottomOffset(hide ? -measuredHeight : 0);
        } else {
            // If the hint view is not yet laid out, we register a listener for layout events.
            // When layout is known, we can retract or show the supporter hint screen
            mGraphAppBarLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // Runs once: it reads the height now that layout is done, then removes itself so
                // later layouts do not move the bar again.
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int measuredHeight = mSupportersHintText.getMeasuredHeight();
                    behavior.setTopAndBottomOffset(hide ? -measuredHeight : 0);
                    mGraphAppBarLayout.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // stats is fetched again on every resume, so a band selected elsewhere is picked up here;
        // the graph uses the range stored in stats, so it does not depend on the radios being
        // restored first.
        Band band = User.getLoggedInSelectedBand();
        stats = band == null ? null : band.getStats();
        refreshGraphs();
        refreshTable();
        restoreRadioSelection();
        // Observers are added only when stats exists; onPause removes them from the same object.
        if (stats != null) {
            stats.getGraphsObservable().addObserver(graphsObserver);
            stats.getFilterObservable().addObserver(filterObserver);
        }

        // If the selected band is a label then they should see the artist filter button, otherwise
        // they should not see it.
        mArtistFilterButton.setVisibility(band != null && band.isLabel() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        Band band = User.getLoggedInSelectedBand();
        if (band != null && band.isLabel()) {
            Metrics.record(Metrics.EventType.LABEL_ARTIST_FILTER_VIEW);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches from the object onResume subscribed to, so updates stop reaching a paused page.
        if (stats != null) {
            stats.getGraphsObservable().deleteObserver(graphsObserver);
            stats.getFilterObservable().deleteObserver(filterObserver);
        }
    }

    /**
     * Three states: no stats clears the graph, stats without graphs yet shows loading, otherwise
     * the graph for the current type and the selected range in stats is drawn.
     */
    protected void refreshGraphs() {
        if (stats == null) {
            mGraphView.clearGraph();
            return;
        }

        Graphs graphs = stats.getGraphs();
        if (graphs == null) {
            BCLog.UI.debug("Waiting on graphs for", stats);
            mGraphView.showGraphLoading();
        } else {
            BCLog.UI.debug("Got immediate graphs for", stats);
            mGraphView.setGraphData(graphs.getGraph(getStatsType(), stats.getSelectedTimeRange()), stats.getSelectedTimeRange());
        }
    }

    private void refreshTable() {
        if (stats == null) {
            mTableView.setAdapter(null);
            return;
        }

        BandStats.Slice slice = stats.getSlice(getStatsType());
        // The adapter is replaced only when the slice's item stats are a different object from the
        // adapter's, compared by reference, so an unchanged slice keeps its adapter and scroll
        // position.
        SliceStatsAdapter current = (SliceStatsAdapter) mTableView.getAdapter();
        // If the table is empty, or if the table has data from a different slice, then we set
        // table data.
        if (current == null || slice.getItemStats() != current.getItemStats()) {
            // The onPageSelected call below also re-runs updateSupportersHint, since the stats
            // type may have changed.
            SliceStatsAdapter adapter = createAdapter(slice);
            mTableView.setAdapter(adapter);
            // a fresh adapter starts at the top of the list
            this.onPageSelected(false);
        }
    }

    /**
     * Maps the checked time range button to a range; an unknown id, including -1 when none is
     * checked, is logged and falls back to MONTH.
     */
    private BandStats.SliceTimeRange getSelectedTimeRangeFromRadio() {
        switch (mTimeRangeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.all_time_radio:
                return BandStats.SliceTimeRange.ALL_TIME;
            case R.id.today_radio:
                return BandStats.SliceTimeRange.TODAY;
            case R.id.one_month_radio:
                return BandStats.SliceTimeRange.MONTH;
            case R.id.one_week_radio:
                return BandStats.SliceTimeRange.WEEK;
            case R.id.two_months_radio:
                return BandStats.SliceTimeRange.TWO_MONTHS;
        }
        LOG.error("Unknown checked time range radio button id", mTimeRangeRadioGroup.getCheckedRadioButtonId());
        return BandStats.SliceTimeRange.MONTH;
    }

    /**
     * Inverse of getSelectedTimeRangeFromRadio; requires non-null stats, which
     * restoreRadioSelection ensures before calling.
     */
    private int getTimeRangeRadioId() {
        assert stats != null;
        switch (stats.getSelectedTimeRange()) {
            case ALL_TIME:
                return R.id.all_time_radio;
            case TODAY:
                return R.id.today_radio;
            case MONTH:
                return R.id.one_month_radio;
            case WEEK:
                return R.id.one_week_radio;
            case TWO_MONTHS:
                return R.id.two_months_radio;
        }
        throw new AssertionError("unknown stats time range " + stats.getSelectedTimeRange());
    }

    private void restoreRadioSelection() {
        if (stats == null) {
            return;
        }
        Band band = User.getLoggedInSelectedBand();
        if (band == null) {
            return;
        }
        // With the flag set, check() below still fires the time range listener, but it returns at
        // once, so restoring writes no range back into stats and records no tap metric.
        suppressListeners = true;

        mTimeRangeRadioGroup.check(getTimeRangeRadioId());

        // Only labels have an artist filter, so only they get its selection restored.
        if (band.isLabel()) {
            mArtistFilterButton.setSelectedArtistBandID(stats.getArtistFilterBandID());
        }

        suppressListeners = false;
    }

    /**
     * Notified through the graphs observable of stats; a Throwable argument marks a failed update
     * and shows an error snackbar, any other argument redraws the graph.
     */
    private final Observer graphsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (o instanceof Throwable) {
                LOG.debug("Graphs update error", o);
                Snackbar.make(mGraphView, "Error updating graphs", Snackbar.LENGTH_LONG).show();
            } else {
                BCLog.UI.debug("Received fresh graphs");
                refreshGraphs();
            }
        }
    };

    /**
     * A filter change can alter the graph, the table and the stored selections, so all three are
     * redone.
     */
    private final Observer filterObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            refreshGraphs();
            refreshTable();
            restoreRadioSelection();;
        }
    };

    /**
     * This fragment is passed as the controller provider, so the dialog's controller comes from
     * createController below.
     */
    @OnClick void onArtistFilterClick() {
        mArtistFilterButton.showArtistFilterDialog(this, 1);
    }

    /**
     * ListDialogFragment.ControllerProvider method
     */
    @Override
    public ListDialogFragment.Controller createController(ListDialogFragment dialog) {
        return new ListDialogFragment.Controller(dialog) {
            @Override
            protected void save() {
                // An id of 0 is stored as a null filter band id, any other id as the chosen artist
                // band; nothing is stored when stats is null.
                long selected = getSelectedId();
                if (stats != null) {
                    stats.setArtistFilterBandID(selected == 0L ? null : selected);
                }
                cancel();
            }
        };
    }
}
