/*
 * Lays out a fixed set of image views at positions taken from a BarChart, one view per bar.
 * onMeasure derives the height from the given width and the chart's ratio. onLayout scales the
 * chart to the laid-out width and places view i at bar i. setFanImages assigns fan images to the
 * views in order and hides the whole group when there are too few images.
 */
package com.mivevex.artistapp.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.link.BarChart;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.shared.image.ImageId;

import java.util.ArrayList;
import java.util.List;

public class FanBubblesView extends ViewGroup {

    private final BarChart bubbleLayout = new BarChart();
    /**
     * Sized from the bar count, so views and bars always pair by index in every loop.
     */
    private final BCImageView[] bubbleViews = new BCImageView[bubbleLayout.getBars().length];
    
    public FanBubblesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setup(context);
    }

    private void setup(Context context) {
        for (int i = 0; i < bubbleViews.length; i++) {
            bubbleViews[i] = new BCImageView(context);
            addView(bubbleViews[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored. For example, width 600 with ratio 2.0 gives height 300.
        int height = Math.round(width / bubbleLayout.getRatio());
        setMeasuredDimension(width, height);
    }

    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The scale is set before the bars are read, so their positions follow the current width.
        bubbleLayout.setScale(r - l);
        
        for (int i = 0; i < bubbleViews.length; i++) {
            BCImageView bubbleView = bubbleViews[i];
            BarChart.Bar bar = bubbleLayout.getBars()[i];
            bubbleView.setCornerRadius(bar.getHalfHeight());
            int x = Math.round(bar.getX());
            int y = Math.round(bar.getY());
            // The child's width comes from the bar's height, its height from the bar's extent, and
            // its corner radius is half the bar's height.
            int right = x + Math.round(bar.getHeight());
            int bottom = y + Math.round(bar.getExtent());
            bubbleView.layout(x, y, right, bottom);
        }
    }
    
    public void setFanImages(List<BandFans.OverviewFan> fans) {
        // Fans without an image id are skipped, and collection stops once every view has an image.
        List<ImageId> images = new ArrayList<>(bubbleViews.length);
        for (BandFans.OverviewFan fan : fans) {
            if (fan.getImageId() != null) {
                images.add(fan.getImageId());
            }
            if (images.size() == bubbleViews.length) {
                break;
            }
        }

        // only show the bubbles when there is a fan image for every one of them
        if (images.size() < bubbleViews.length) {
            setVisibility(GONE);
            return;
        }
        
        // Images go to the views in the same order the fans were given.
        setVisibility(VISIBLE);
        for (int i = 0; i < bubbleViews.length; i++) {
            bubbleViews[i].setImageId(images.get(i));
        }
    }
}
