/*
 * Turns the shared stats page into the sales page. After the base view is built it hides the
 * visitor/owner radio group, and it gives each slice a sales adapter. Each time the page is shown
 * with nonzero sales, it records a metric.
 */
package com.mivevex.artistapp.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Metrics;

/**
 * Sales stats fragment.
 */
public class SalesStatsFragment extends BaseStatsFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // This runs after super.onCreateView, so it acts on the view hierarchy the base has just
        // built.
        mVisitorOwnerRadioGroup.setVisibility(View.GONE);
        return fragmentView;
    }

    @Override
    protected SliceStatsAdapter createAdapter(final BandStats.Slice slice) {
        return new SalesStatsRecyclerAdapter(slice);
    }

    @Override
    protected BandStats.StatsType getStatsType() {
        return BandStats.StatsType.SALES;
    }

    @Override
    public String getTitle() {
        return ArtistApp.getInstance().getString(R.string.sales_stats_page_title);
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        // Stats can be null before any have loaded. The metric is recorded on every showing, and
        // only when some sales exist.
        if ((stats != null) && stats.hasAnySales()) {
            Metrics.record(Metrics.EventType.NONZERO_SALES_STATS_VIEW);
        }
    }
}
