/*
 * Wraps a StatsGraphView with a running total and a tooltip that follows a held finger. A touch
 * down schedules showTooltip after 50 ms; moves then update the tooltip, or cancel the pending one
 * if the finger travels more than 5 px first; up or cancel hides it. onTouchEvent stores touchX,
 * updateTooltip turns it into the nearest point and popupCenterX, and onLayout places the popup
 * from that value. While the tooltip shows, the total is faded out and the parent may not
 * intercept touches.
 */
package com.mivevex.artistapp.stats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.link.GraphLayout;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.Metrics;

public class GraphViewGroup extends RelativeLayout {
    @BindView(R.id.graph) StatsGraphView mGraphView;

    @BindView(R.id.total_container) View mTotalContainer;
    @BindView(R.id.total) TextView mTotalValue;
    @BindView(R.id.play_total_label) TextView mPlayTotalLabel;

    @BindView(R.id.popup) View mPopupView;
    @BindView(R.id.popup_text) TextView mPopupText;
    @BindView(R.id.popup_label) TextView mPopupLabel;
    @BindView(R.id.popup_date) TextView mPopupDate;
    @BindView(R.id.popup_line) View mPopupLine;

    /**
     * Last touch x, written on every touch event and read by updateTooltip.
     */
    private float touchX;

    /**
     * Center x of the snapped graph point; set by updateTooltip and applied in onLayout.
     */
    private int popupCenterX;

    public GraphViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Popup and line start transparent; alpha alone toggles them, so they keep their place in
        // the layout.
        mPopupView.setAlpha(0f);
        mPopupLine.setAlpha(0f);
    }

    public void showGraphLoading() {
        mGraphView.showLoading();
    }

    public Graphs.GraphData getData() {
        return mGraphView.getData();
    }

    public void clearGraph() {
        mGraphView.clearData();
    }

    public void setGraphData(Graphs.GraphData data, BandStats.SliceTimeRange timeSlice) {

        mGraphView.setData(data, timeSlice);

        GraphLayout layout = mGraphView.getGraphLayout();
        // Total and label are set only once the graph has a layout; without a currency the data
        // counts plays, so a play word follows the total, singular only for exactly 1.
        if (layout != null) {
            long total = data.getTotalValue(timeSlice);
            mTotalValue.setText(layout.formatValue(total));
            if (data.getCurrency() == null) {
                mPlayTotalLabel.setVisibility(VISIBLE);
                mPlayTotalLabel.setText(total == 1 ? R.string.play_singular : R.string.play_plural);
            } else {
                mPlayTotalLabel.setVisibility(GONE);
            }
        }
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The popup is centered on popupCenterX but clamped inside this view; e.g. width 300 and
        // popup 100 give raw -30 at center 20, clamped to 0, and raw 230 at center 280, clamped to
        // 200. The line stays at the unclamped center.
        if (tooltipShown) {
            int tooltipWidth = mPopupView.getWidth();
            int rawPopupX = popupCenterX - tooltipWidth / 2;
            int popupWithinX = Math.max(0, Math.min(rawPopupX, getWidth() - tooltipWidth));

            mPopupView.setX(popupWithinX);
            mPopupLine.setX(popupCenterX);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (tooltipShown) {
                    updateTooltip();
                } else {
                    // Before the tooltip appears, a squared distance over 25 between the last
                    // historical sample and the current point cancels it: a 3 by 4 move is exactly
                    // 5 px and keeps it, a 4 by 4 move cancels.
                    int hc = event.getHistorySize();
                    if (hc > 0) {
                        int _hc = hc - 1;
                        float deltaX = event.getHistoricalX(_hc) - event.getX();
                        float deltaY = event.getHistoricalY(_hc) - event.getY();
                        if (deltaX * deltaX + deltaY * deltaY > 25) {
                            hideTooltip();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The tooltip needs a 50 ms hold; hideTooltip removes this pending runnable.
                postDelayed(showTooltipRunnable, 50);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hideTooltip();
        }
        // Returning true on every event, down included, keeps the later move and up events coming
        // to this view.
        return true;
    }

    private boolean tooltipShown = false;
    private final Runnable showTooltipRunnable = new Runnable() {
        @Override
        public void run() {
            showTooltip();
        }
    };

    private void showTooltip() {

        tooltipShown = true;
        mPopupView.bringToFront();

        // Arm visibility
        mPopupView.setAlpha(1f);
        mPopupLine.setAlpha(1f);
        mTotalContainer.setAlpha(0f);

        updateTooltip();
        // Keeps the parent from taking over the gesture while the tooltip tracks the finger;
        // hideTooltip allows it again.
        getParent().requestDisallowInterceptTouchEvent(true);

        Metrics.record(Metrics.EventType.STATS_TOOLTIP_VIEW);
    }

    private void updateTooltip() {
        GraphLayout layout = mGraphView.getGraphLayout();
        if (layout == null) {
            return;
        }

        // The popup snaps to the nearest point's x rather than the raw touch x, while value and
        // date come from getPointAt at the touch x.
        int nearestIndex = layout.xToIndex(touchX);
        Graphs.GraphPoint point = layout.getPointAt(touchX);
        int newX = Math.round(layout.indexToX(nearestIndex));
        if (popupCenterX != newX) {
            popupCenterX = newX;
        }

        mPopupText.setText(layout.formatValue((long) point.getValue()));
        mPopupDate.setText(layout.formatLabel(point.getDate()));

        boolean currency = mGraphView.getData().getCurrency() != null;
        mPopupLabel.setVisibility(currency ? GONE : VISIBLE);
        // The text follows the point's value even while the label is hidden for currency data.
        mPopupLabel.setText(point.getValue() == 1 ? R.string.play_singular : R.string.play_plural);

        // Layout is requested so onLayout moves the popup and line to the new popupCenterX.
        requestLayout();
    }

    private void hideTooltip() {
        tooltipShown = false;

        // Disarm tooltip
        mPopupView.setAlpha(0f);
        mPopupLine.setAlpha(0f);
        mTotalContainer.setAlpha(1f);

        // Cancels a tooltip still waiting on its 50 ms delay.
        removeCallbacks(showTooltipRunnable);

        getParent().requestDisallowInterceptTouchEvent(false);
    }
}
