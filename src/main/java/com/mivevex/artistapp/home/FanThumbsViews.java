/*
 * Fills a horizontal row of image views from a RandomThumbnailGallery built with MAX_VISIBLE and
 * SWAP_INTERVAL_MILLIS. setFans hands the followers to the gallery, grows the row to as many views
 * as the gallery displays, sets their images and schedules a swap. Each onSwap callback updates
 * one slot and schedules the next, and detaching from the window cancels the pending swap.
 */
package com.mivevex.artistapp.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.debounce.RandomThumbnailGallery;
import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.data.BandFans;

import java.util.List;

/**
 * Row of recent-follower thumbnails. With more followers than slots, one slot at a time swaps to
 * a follower not shown yet.
 */
public class FanThumbsViews extends LinearLayout implements RandomThumbnailGallery.GallerySwapListener {
    private static final int MAX_VISIBLE = 6;
    private static final int SWAP_INTERVAL_MILLIS = 3000;
    /**
     * These sizes are in dp; setFans multiplies them by the display density and rounds, so 40 dp
     * at density 2.75 gives 110 px and the 4 dp gap gives 11 px.
     */
    private static final int THUMB_DP = 40;
    private static final int GAP_DP = 4;

    private final RandomThumbnailGallery gallery = new RandomThumbnailGallery(MAX_VISIBLE, SWAP_INTERVAL_MILLIS);

    public FanThumbsViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        gallery.setListener(this);
    }

    public void setFans(List<BandFans.OverviewFan> fans) {
        gallery.addItems(fans);
        List<RandomThumbnailGallery.GalleryItem> displayed = gallery.getDisplayed();
        float density = getResources().getDisplayMetrics().density;
        // Adds views only up to the displayed count, so repeated calls reuse the views already in
        // the row.
        while (getChildCount() < displayed.size()) {
            LayoutParams params = new LayoutParams(Math.round(THUMB_DP * density), Math.round(THUMB_DP * density));
            params.rightMargin = Math.round(GAP_DP * density);
            addView(new BCImageView(getContext()), params);
        }
        for (int i = 0; i < displayed.size(); i++) {
            ((BCImageView) getChildAt(i)).setImageId(displayed.get(i).getImageId());
        }
        gallery.scheduleSwap();
    }

    @Override
    public void onSwap(int gridPosition, RandomThumbnailGallery.GalleryItem item) {
        ((BCImageView) getChildAt(gridPosition)).setImageId(item.getImageId());
        gallery.scheduleSwap();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the swap cycle so that no callback touches the row after it leaves the window.
        gallery.cancelSwap();
    }
}
