/*
 * A stats pager with a plays tab followed by a sales tab. It records a stats-view metric every
 * time it is shown, plus a has-sales metric when the logged-in user's selected band has any sales.
 */
package com.mivevex.artistapp.stats;

import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.artistapp.BasePagerFragment;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;

/**
 * Stats fragment.
 */
public class StatsPagerFragment extends BasePagerFragment {
    @Override
    protected TabPageFragment[] createPages() {
        return new TabPageFragment[]{
                new PlayStatsFragment(),
                new SalesStatsFragment()
        };
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();

        Metrics.record(Metrics.EventType.STATS_VIEW);

        // With no selected band, only the general view metric is recorded.
        Band band = User.getLoggedInSelectedBand();
        if (band != null) {
            BandStats stats = band.getStats();
            if (stats.hasAnySales()) {
                Metrics.record(Metrics.EventType.STATS_VIEW_HAS_SALES);
            }
        }
    }
}
