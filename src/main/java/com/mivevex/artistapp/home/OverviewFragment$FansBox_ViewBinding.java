/*
 * Wires a FansBox to its child views. The constructor finds each required child by id in the given
 * view, checks its class where one is given, and stores it in the matching field; unbind reverses
 * this by nulling every field.
 */
package com.mivevex.artistapp.home;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class OverviewFragment$FansBox_ViewBinding implements Unbinder {
    private OverviewFragment.FansBox target;

    public OverviewFragment$FansBox_ViewBinding(OverviewFragment.FansBox fansBox, View view) {
        this.target = fansBox;
        // findRequiredViewAsType throws an exception naming the quoted field if the id is absent
        // or the view has the wrong class, so a layout mismatch shows up at bind time rather than
        // later.
        fansBox.mFollowersColumn = Utils.findRequiredViewAsType(view, R.id.followers_column, "field 'mFollowersColumn'", LinearLayout.class);
        fansBox.mSubscribersColumn = Utils.findRequiredViewAsType(view, R.id.subscribers_column, "field 'mSubscribersColumn'", LinearLayout.class);
        // The gap and the thumbs row are held as plain Views, so no class check is made for them.
        fansBox.mFollowersHorizontalGap = Utils.findRequiredView(view, R.id.followers_horizontal_gap, "field 'mFollowersHorizontalGap'");
        fansBox.mFollowersLabel = Utils.findRequiredViewAsType(view, R.id.label_followers, "field 'mFollowersLabel'", TextView.class);
        fansBox.mSubscribersLabel = Utils.findRequiredViewAsType(view, R.id.label_subscribers, "field 'mSubscribersLabel'", TextView.class);
        fansBox.mFollowers = Utils.findRequiredViewAsType(view, R.id.value_followers, "field 'mFollowers'", TextView.class);
        fansBox.mSubscribers = Utils.findRequiredViewAsType(view, R.id.value_subscribers, "field 'mSubscribers'", TextView.class);
        fansBox.mThumbsRow = Utils.findRequiredView(view, R.id.thumbs_row, "field 'mThumbsRow'");
        fansBox.mThumbs = Utils.findRequiredViewAsType(view, R.id.thumbs, "field 'mThumbs'", FanThumbsViews.class);
    }

    @Override
    public void unbind() {
        OverviewFragment.FansBox target = this.target;
        // Clearing target before the fields makes any later unbind call throw instead of running
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mFollowersColumn = null;
        target.mSubscribersColumn = null;
        target.mFollowersHorizontalGap = null;
        target.mFollowersLabel = null;
        target.mSubscribersLabel = null;
        target.mFollowers = null;
        target.mSubscribers = null;
        target.mThumbsRow = null;
        target.mThumbs = null;
    }
}
