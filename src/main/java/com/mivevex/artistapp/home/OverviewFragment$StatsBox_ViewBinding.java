/*
 * Fills a StatsBox's two titles, two values and graph from the child views of the given view,
 * throwing if any id is missing or has the wrong class. unbind nulls the same five fields and
 * succeeds only once per binding.
 */
package com.mivevex.artistapp.home;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.stats.StatsGraphView;

public class OverviewFragment$StatsBox_ViewBinding implements Unbinder {
    private OverviewFragment.StatsBox target;

    public OverviewFragment$StatsBox_ViewBinding(OverviewFragment.StatsBox statsBox, View view) {
        this.target = statsBox;
        statsBox.mTitle30Day = Utils.findRequiredViewAsType(view, R.id.title_30_day, "field 'mTitle30Day'", TextView.class);
        statsBox.mTitleAllTime = Utils.findRequiredViewAsType(view, R.id.title_all_time, "field 'mTitleAllTime'", TextView.class);
        statsBox.mValue30Day = Utils.findRequiredViewAsType(view, R.id.value_30_day, "field 'mValue30Day'", TextView.class);
        statsBox.mValueAllTime = Utils.findRequiredViewAsType(view, R.id.value_all_time, "field 'mValueAllTime'", TextView.class);
        // The graph has to be a StatsGraphView, because StatsBox calls setOverviewMode, setData
        // and clearData on it.
        statsBox.mGraph = Utils.findRequiredViewAsType(view, R.id.graph, "field 'mGraph'", StatsGraphView.class);
    }

    @Override
    public void unbind() {
        OverviewFragment.StatsBox target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the reference lets the box be collected even if this binding object is still
        // held somewhere.
        this.target = null;

        target.mTitle30Day = null;
        target.mTitleAllTime = null;
        target.mValue30Day = null;
        target.mValueAllTime = null;
        target.mGraph = null;
    }
}
