/*
 * Shows an overview page with plays and sales stats boxes, a fans box, a merch-art alert and an
 * error line, all filled from the band selected for the logged-in user. onResume reads that band,
 * fills every view through refreshViews, and subscribes to the sync observable and the band's
 * fan-count observable; onPause removes both subscriptions. update then redraws either the fans
 * box alone or the whole page. A scroll listener records a metric when the merch alert comes into
 * view, and taps on the boxes record metrics and switch root tabs.
 */
package com.mivevex.artistapp.home;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.android.shared.NavigatorHost;
import com.mivevex.android.shared.TableBoxLayout;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.RootTabActivity;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.stats.StatsGraphView;
import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.Platform;

import java.util.Observable;
import java.util.Observer;

public class OverviewFragment extends TabPageFragment implements Observer {

    @Override
    public NavigatorHost getNavigatorHost() {
        // Delegates to getRootTabActivity, which calls super.getNavigatorHost, so this override
        // does not recurse into itself.
        return getRootTabActivity();
    }

    @BindView(R.id.error) TextView mError;
    @BindView(R.id.scroll_view) ScrollView mScrollView;
    @BindView(R.id.plays) StatsBox mPlayStatsBox;
    @BindView(R.id.sales) StatsBox mSalesStatsBox;
    @BindView(R.id.fans) FansBox mFansBox;
    @BindView(R.id.merch_art_alert) AlertBox mMerchArtAlert;
    /**
     * Band being shown, or null when none is selected; in that case refreshViews, update and
     * onFansClick do nothing.
     */
    private Band band;
    /**
     * Reused on every scroll event by updateMerchAlertVisibility, so no Rect is allocated per
     * event.
     */
    private final Rect visibleRect = new Rect();
    /**
     * True if the merch alert was on screen at the last scroll check; a metric fires only when
     * this changes from false to true.
     */
    private boolean merchAlertVisible = false;
    /**
     * Held in a field so the same instance can later be passed to removeOnScrollChangedListener.
     */
    private final ViewTreeObserver.OnScrollChangedListener mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            updateMerchAlertVisibility();
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview, container, false);
        // Fills the @BindView fields and attaches the click handlers; this must run before the
        // lines below touch the boxes' children.
        ButterKnife.bind(this, view);

        mPlayStatsBox.mTitle30Day.setText(R.string.plays_30_days_title);
        mPlayStatsBox.mTitleAllTime.setText(R.string.plays_all_time_title);
        mSalesStatsBox.mTitle30Day.setText(R.string.sales_30_days_title);
        mSalesStatsBox.mTitleAllTime.setText(R.string.sales_all_time_title);

        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
        return view;
    }

    @Override public void onDestroyView() {
        // The view may have left the window by now, so the listener is removed from the window's tree.
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        super.onDestroyView();
    }

    @Override public void onResume() {
        super.onResume();

        // The band is read once here. onPause() unsubscribes from this same band's fan observable, so if
        // the field changed in between, the old subscription would stay registered.
        band = User.getLoggedInSelectedBand();
        // Views are filled before subscribing, so the page is current even if no notification ever
        // arrives.
        refreshViews();

        SyncController.getInstance().getSyncObservable().addObserver(this);
        // With no band there is no fan observable to watch, so only sync results are observed.
        if (band != null) {
            band.getFans().getFanCountObservable().addObserver(this);
        }
    }

    @Override public void onPause() {
        super.onPause();

        // Removes exactly the observers that onResume() added.
        SyncController.getInstance().getSyncObservable().deleteObserver(this);
        if (band != null) {
            band.getFans().getFanCountObservable().deleteObserver(this);
        }
    }

    @Override public String getTitle() {
        return ArtistApp.getInstance().getString(R.string.overview_page_title);
    }

    @Override protected void scrollToTop(boolean animated) {
        ScrollView view = mScrollView;
        if (animated) {
            view.smoothScrollTo(0, 0);
        } else {
            view.scrollTo(0, 0);
        }
    }

    private void refreshViews() {
        // Returns without touching any view when no band is selected, so the page keeps whatever
        // it showed before.
        if (band == null) return;

        Graphs graphs = band.getStats().getGraphs();
        // With no graphs, both boxes show placeholders and cleared graphs instead of values.
        if (graphs == null) {
            mPlayStatsBox.showNoData();
            mSalesStatsBox.showNoData();
        } else {
            mPlayStatsBox.bindGraphs(graphs.getGraphPair(BandStats.StatsType.VISITOR_PLAYS));
            mSalesStatsBox.bindGraphs(graphs.getGraphPair(BandStats.StatsType.SALES));
        }

        mFansBox.bindFans(band.getFans());

        int missingArtCount = band.getMerchItems().countItemsWithoutArt();
        mMerchArtAlert.setVisibility(missingArtCount > 0 ? View.VISIBLE : View.GONE);
        // For example, 1 missing item selects the singular string, while 3 selects the plural
        // string formatted with 3. At 0 the plural text is still set, but the alert is already
        // GONE.
        mMerchArtAlert.mButton.setText(missingArtCount == 1 ? getString(R.string.merch_missing_art_alert_singular) :
                getString(R.string.merch_missing_art_alert_plural, missingArtCount));

        SyncController.SyncResult result = SyncController.getInstance().getLastSyncResult();
        // The error line shows the last sync's error message. It hides when there is no sync
        // result yet or when that result carries no error.
        if (result != null && result.error != null) {
            mError.setVisibility(View.VISIBLE);
            mError.setText(result.error.getLocalizedMessage());
        } else {
            mError.setVisibility(View.GONE);
        }
    }

    @Override public void update(Observable observable, Object data) {
        if (band == null) return;

        // A fan-count change only needs the fans box redrawn; any other notification, which here
        // comes from the sync observable, triggers a full refresh.
        if (observable == band.getFans().getFanCountObservable()) {
            mFansBox.bindFans(band.getFans());
        } else {
            refreshViews();
        }
    }

    // Records a metric each time the merch alert scrolls into view.
    private void updateMerchAlertVisibility() {
        mScrollView.getHitRect(visibleRect);

        // getLocalVisibleRect writes the alert's on-screen part into visibleRect and returns false
        // when none of it is visible.
        if (mMerchArtAlert.getLocalVisibleRect(visibleRect)) {
            // For example, scrolling the alert into view records one event, further scrolls while
            // it stays visible record nothing, and scrolling it out and back in records another.
            if (!merchAlertVisible) {
                Metrics.record(Metrics.EventType.OVERVIEW_MERCH_NEEDS_IMAGE_VISIBLE);
            }
            merchAlertVisible = true;
        } else {
            merchAlertVisible = false;
        }
    }

    @OnClick(R.id.plays) void onPlaysClick() {
        Metrics.record(Metrics.EventType.OVERVIEW_PLAYS_TAP);
        getRootTabActivity().selectStatsTab();
    }

    @OnClick(R.id.sales) void onSalesClick() {
        Metrics.record(Metrics.EventType.OVERVIEW_SALES_TAP);
        getRootTabActivity().focusStatsTab();
    }

    @OnClick(R.id.fans) void onFansClick() {
        // Without a band there are no messages to check, so the tap does nothing, not even the
        // metric.
        if (band == null) return;

        Metrics.record(Metrics.EventType.OVERVIEW_MESSAGE_TAP);

        // An empty message list sends the user to the messages tab; otherwise the compose screen
        // opens over the current activity.
        if (band.getMessages().getMessages().isEmpty()) {
            getRootTabActivity().selectMessagesTab();
        } else {
            ArtistApp.getInstance().showComposeMessage(requireActivity());
        }
    }

    @OnClick(R.id.merch_art_alert) void onMerchArtAlertClick() {
        Metrics.record(Metrics.EventType.OVERVIEW_MERCH_NEEDS_IMAGE_TAP);
        getRootTabActivity().focusProfileTab();
    }

    public RootTabActivity getRootTabActivity() {
        // Throws ClassCastException if the host is not a RootTabActivity; the click handlers and
        // getNavigatorHost all rely on this cast.
        return (RootTabActivity)super.getNavigatorHost();
    }

    /**
     * Box showing 30-day and all-time values for one stats type, plus a graph of the month range.
     */
    public static class StatsBox extends LinearLayout {

        @BindView(R.id.title_30_day) TextView mTitle30Day;
        @BindView(R.id.title_all_time) TextView mTitleAllTime;
        @BindView(R.id.value_30_day) TextView mValue30Day;
        @BindView(R.id.value_all_time) TextView mValueAllTime;
        @BindView(R.id.graph) StatsGraphView mGraph;

        public StatsBox(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Children exist only once inflation finishes, so binding happens here rather than in the
         * constructor.
         */
        @Override protected void onFinishInflate() {
            super.onFinishInflate();
            ButterKnife.bind(this);
            mGraph.setOverviewMode(true);
        }

        /**
         * Takes both totals from the pair, all-time and month, but plots only the month time
         * range.
         */
        private void bindGraphs(Graphs.GraphsPair pair) {
            String totalValueStr = pair.getLocalizedTotalValue(BandStats.SliceTimeRange.ALL_TIME);
            mValueAllTime.setText(totalValueStr);

            totalValueStr = pair.getLocalizedTotalValue(BandStats.SliceTimeRange.MONTH);
            mValue30Day.setText(totalValueStr);

            mGraph.setData(pair.getTimeRange(BandStats.SliceTimeRange.MONTH), BandStats.SliceTimeRange.MONTH);
        }

        private void showNoData() {
            mValueAllTime.setText("--");
            mValue30Day.setText("--");
            mGraph.clearData();
        }
    }

    /**
     * Box showing follower and subscriber counts and a row of recent-follower thumbnails.
     */
    public static class FansBox extends LinearLayout {

        @BindView(R.id.thumbs_row) View mThumbsRow;
        @BindView(R.id.followers_column) LinearLayout mFollowersColumn;
        @BindView(R.id.subscribers_column) LinearLayout mSubscribersColumn;
        @BindView(R.id.followers_horizontal_gap) View mFollowersHorizontalGap;
        @BindView(R.id.label_followers) TextView mFollowersLabel;
        @BindView(R.id.label_subscribers) TextView mSubscribersLabel;
        @BindView(R.id.value_followers) TextView mFollowers;
        @BindView(R.id.value_subscribers) TextView mSubscribers;
        @BindView(R.id.thumbs) FanThumbsViews mThumbs;

        public FansBox(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override protected void onFinishInflate() {
            super.onFinishInflate();
            ButterKnife.bind(this);
        }

        /**
         * There are three cases. With no overview, followers show "--" and subscribers are hidden.
         * An overview without a follower count shows thumbnails but the same placeholders.
         * Otherwise both counts are formatted through the platform localizer.
         */
        private void bindFans(BandFans bandFans) {
            BandFans.Overview fans = bandFans.getOverview();
            Integer followerCount = bandFans.getFollowerCount();
            Integer subscriberCount = bandFans.getSubscriberCount();

            if (fans == null) {
                mFollowers.setText("--");
                mSubscribersColumn.setVisibility(View.GONE);
            } else {
                mThumbs.setFans(fans.getRecentFollowers());

                if (followerCount == null) {
                    mFollowers.setText("--");
                    mSubscribersColumn.setVisibility(View.GONE);
                } else {
                    // Assumes that a known follower count implies a known subscriber count; a null
                    // here would throw NullPointerException at intValue below.
                    assert subscriberCount != null;

                    Localizer localizer = Platform.getLocalizer();

                    mFollowers.setText(localizer.formatNumber(followerCount.intValue()));
                    // Exactly 1 picks the singular label; 0 and every other count use the plural.
                    mFollowersLabel.setText(followerCount.intValue() == 1 ? R.string.follower : R.string.followers);

                    // For example, 0 subscribers hides the column, while 5 shows it with 5
                    // formatted for the locale.
                    mSubscribersColumn.setVisibility(subscriberCount.intValue() == 0 ? View.GONE : View.VISIBLE);
                    mSubscribers.setText(localizer.formatNumber(subscriberCount.intValue()));
                    mSubscribersLabel.setText(subscriberCount.intValue() == 1 ? R.string.subscriber : R.string.subscribers);
                }
            }

            // Followers column turns vertical when there are subscribers; the gap is then removed.
            int orientation = subscriberCount == null || subscriberCount.intValue() <= 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
            mFollowersColumn.setOrientation(orientation);
            // INVISIBLE keeps the gap's space, while GONE frees it. For example, 4 subscribers
            // gives VERTICAL with no gap; null or 0 gives HORIZONTAL with the gap's space kept.
            mFollowersHorizontalGap.setVisibility(orientation == LinearLayout.HORIZONTAL ? View.INVISIBLE : View.GONE);

            // The thumbnail row hides both when there is no overview and when the overview lists
            // no recent followers.
            mThumbsRow.setVisibility(fans == null || fans.getRecentFollowers().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Alert panel whose only bound child is the button carrying the missing-art text.
     */
    public static class AlertBox extends TableBoxLayout {

        @BindView(R.id.button) Button mButton;

        public AlertBox(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override protected void onFinishInflate() {
            super.onFinishInflate();
            ButterKnife.bind(this);
        }
    }
}
