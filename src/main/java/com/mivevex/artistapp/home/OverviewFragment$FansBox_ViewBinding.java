package com.mivevex.artistapp.home;

import binding.ViewFinder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

/**
 * Binds every FansBox child by id. The fields are assigned from here, so they must stay
 * non-private in FansBox.
 */
public class OverviewFragment$FansBox_ViewBinding implements Unbinder {
    private OverviewFragment.FansBox target;

    public OverviewFragment$FansBox_ViewBinding(OverviewFragment.FansBox fansBox, View view) {
        this.target = fansBox;
        fansBox.mFollowersColumn = ViewFinder.findRequiredViewAsType(view, R.id.followers_column, "field 'mFollowersColumn'", LinearLayout.class);
        fansBox.mSubscribersColumn = ViewFinder.findRequiredViewAsType(view, R.id.subscribers_column, "field 'mSubscribersColumn'", LinearLayout.class);
        // The gap and thumbs row are bound as plain View because only their visibility changes.
        fansBox.mFollowersHorizontalGap = ViewFinder.findRequiredView(view, R.id.followers_horizontal_gap, "field 'mFollowersHorizontalGap'");
        fansBox.mFollowersLabel = ViewFinder.findRequiredViewAsType(view, R.id.label_followers, "field 'mFollowersLabel'", TextView.class);
        fansBox.mSubscribersLabel = ViewFinder.findRequiredViewAsType(view, R.id.label_subscribers, "field 'mSubscribersLabel'", TextView.class);
        fansBox.mFollowers = ViewFinder.findRequiredViewAsType(view, R.id.value_followers, "field 'mFollowers'", TextView.class);
        fansBox.mSubscribers = ViewFinder.findRequiredViewAsType(view, R.id.value_subscribers, "field 'mSubscribers'", TextView.class);
        fansBox.mThumbsRow = ViewFinder.findRequiredView(view, R.id.thumbs_row, "field 'mThumbsRow'");
        fansBox.mThumbs = ViewFinder.findRequiredViewAsType(view, R.id.thumbs, "field 'mThumbs'", FanThumbsViews.class);
    }
}
