/*
 * Play-count page of the stats screen, where the visitor/owner radio picks visitor or supporter
 * play stats and PlayStatsRecyclerAdapter fills the table; showing the page records a play stats
 * view and a visitor/owner metric.
 */
package com.mivevex.artistapp.stats;

import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.shared.util.BCLog;

public class PlayStatsFragment extends BaseStatsFragment {

    @Override
    public String getTitle() {
        return ArtistApp.getInstance().getString(com.mivevex.artistapp.R.string.play_stats_page_title);
    }

    @Override
    protected BandStats.StatsType getStatsType() {
        // Before the views are bound the radio group is null, so visitor plays is the default; an
        // unknown checked id is logged and also falls back to it.
        if (mVisitorOwnerRadioGroup == null) {
            return BandStats.StatsType.VISITOR_PLAYS;
        }

        switch (mVisitorOwnerRadioGroup.getCheckedRadioButtonId()) {
            case com.mivevex.artistapp.R.id.visitors_radio:
                return BandStats.StatsType.VISITOR_PLAYS;
            case com.mivevex.artistapp.R.id.owners_radio:
                return BandStats.StatsType.OWNER_PLAYS;
        }
        BCLog.UI.error("Invalid visitor/owner radio group checked id", mVisitorOwnerRadioGroup.getCheckedRadioButtonId());
        return BandStats.StatsType.VISITOR_PLAYS;
    }

    @Override
    protected SliceStatsAdapter createAdapter(BandStats.Slice slice) {
        return new PlayStatsRecyclerAdapter(slice);
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        Metrics.record(com.mivevex.artistapp.data.Metrics.EventType.PLAY_STATS_VIEW);
        // Records the visitor or supporter event too, matching the radio currently checked.
        recordVisitorOwnerMetrics();
    }
}
