/*
 * Draws a horizontal bar of up to three contiguous parts, with optional label rows above and
 * below. Setters store the arrays and request a new layout or redraw. onMeasure sizes the height
 * from the label rows that are present. On each onDraw the code lays out the bar parts from the
 * current width, computes a bound for each label, checks adjacent bounds for overlap, and draws
 * either positioned labels or joined text. The Segment arrays are shared and reused between draws.
 */
package com.mivevex.artistapp.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.mivevex.shared.util.StringUtils;

import java.util.Arrays;

/**
 * A compact stacked bar graph. You can give it up to three proportions, a list of top labels,
 * a list of bottom labels, and a list of colors. It draws the bar and places each label at its
 * part of the bar; if the labels of a row would overlap, all labels of that row are joined into
 * a single line instead.
 */
public class StackedBarGraph extends View {
    /**
     * Bar height and padding are in pixels, converted from dp in the constructor.
     */
    private int barHeight;
    private int padding;
    private final Paint fillPaint;
    private final Paint outlinePaint;
    private final Paint labelPaint;

    /**
     * Proportions are fractions of the view width. Labels and colors are indexed in parallel with
     * proportions, so they need at least as many entries.
     */
    private float[] proportions;
    private String[] topLabels;
    private String[] bottomLabels;
    private int[] colors;

    /**
     * These three arrays hold 3 segments, matching the limit enforced in setProportions. The label
     * arrays are not final because layoutLabels replaces their entries.
     */
    private final Segment[] barBounds = new Segment[3];
    private Segment[] topLabelBounds = new Segment[3];
    private Segment[] bottomLabelBounds = new Segment[3];
    /**
     * One path is reused for every part's outline to avoid allocating during draw.
     */
    private final Path outlinePath = new Path();

    /* Initialize a stacked bar graph. */
    public StackedBarGraph(final Context context, final AttributeSet attrs, final int defStyleAttr,
                           final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        labelPaint = new Paint();
        // Using scaledDensity makes the labels follow the user's font-size setting.
        labelPaint.setTextSize(11f * metrics.scaledDensity);
        labelPaint.setColor(0xFF777777);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setAntiAlias(true);

        barHeight = (int) (5f * metrics.density);
        padding = (int) (2f * metrics.density);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        // The outline is a faint, mostly transparent black edge, one dp wide.
        outlinePaint.setColor(0x0C000000);
        outlinePaint.setStrokeWidth(metrics.density);

        // The segments are preallocated so that indexes 0 to 2 are valid before the first layout.
        for (int i = 0; i < 3; ++i) {
            barBounds[i] = new Segment(0, 0);
            topLabelBounds[i] = new Segment(0, 0);
            bottomLabelBounds[i] = new Segment(0, 0);
        }
    }

    public StackedBarGraph(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StackedBarGraph(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /* The requested height is ignored: the view is as tall as the bar plus one padded text row
     * for each set of labels that has been given. */
    @Override
    protected void onMeasure(final int width, final int height) {
        // ascent() is negative, so descent minus ascent is the full line height.
        final int textHeight = (int) Math.ceil(labelPaint.descent() - labelPaint.ascent());
        // For example, with both label rows set, the height is barHeight + 2 * (padding +
        // textHeight).
        int measuredHeight = barHeight;

        if (topLabels != null) {
            measuredHeight += padding + textHeight;
        }

        if (bottomLabels != null) {
            measuredHeight += padding + textHeight;
        }

        setMeasuredDimension(width, measuredHeight);
    }

    public void setProportions(final float... proportions) {
        // Any more than 3 parts would run past the three-slot bounds arrays.
        if (proportions.length > 3) {
            throw new AssertionError("can't have more than 3 parts in StackedBarGraph");
        }

        this.proportions = proportions;
        requestLayout();
        invalidate();
    }

    public void setTopLabels(final String... topLabels) {
        this.topLabels = topLabels;
        requestLayout();
        invalidate();
    }

    public void setBottomLabels(final String... bottomLabels) {
        this.bottomLabels = bottomLabels;
        requestLayout();
        invalidate();
    }

    /**
     * Colors do not affect the size, so only a redraw is requested here, not a new layout.
     */
    public void setColors(final int... colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing is drawn until proportions are set. Colors must be set by then too, since
        // colors[i] is read for every nonzero part.
        if (proportions == null) {
            return;
        }

        final int textHeight = (int) Math.ceil(labelPaint.descent() - labelPaint.ascent());
        // labelPaint.ascent() is a negative number suitable for MOVING down from a point, which is
        // *backwards* for drawText(), so negate it.
        final int textTop = -Math.round(labelPaint.ascent());

        // Bars are laid out again on every draw, so a width change needs no separate hook.
        layoutBars();

        final float outlineInset = outlinePaint.getStrokeWidth() / 2;
        for (int i = 0; i < proportions.length; i++) {
            final Segment b = barBounds[i];
            // Zero-width parts draw nothing, and their labels are skipped later as well.
            if (b.isPoint()) {
                continue;
            }

            fillPaint.setColor(colors[i]);
            // The bar sits below one text row plus padding, where the top labels go.
            final float top = textHeight + padding;
            final float bottom = padding + textHeight + barHeight;
            canvas.drawRect(b.start, top, b.end, bottom, fillPaint);
            // outline only the bottom and right edges, so this path is left open
            outlinePath.reset();
            // Insetting by half the stroke keeps the outline inside the filled rectangle.
            outlinePath.moveTo(b.start, bottom - outlineInset);
            outlinePath.lineTo(b.end - outlineInset, bottom - outlineInset);
            outlinePath.lineTo(b.end - outlineInset, top);
            canvas.drawPath(outlinePath, outlinePaint);
        }

        if (topLabels != null) {
            layoutLabels(topLabels, topLabelBounds);
        }
        if (bottomLabels != null) {
            layoutLabels(bottomLabels, bottomLabelBounds);
        }

        // If either row overlaps, both rows switch to joined text at the left edge.
        final boolean overlappingTopLabels = topLabels != null && labelsOverlap(topLabelBounds);
        final boolean overlappingBottomLabels =
                bottomLabels != null && labelsOverlap(bottomLabelBounds);
        if (overlappingTopLabels || overlappingBottomLabels) {
            if (topLabels != null) {
                // For example, the labels "A" and "B" become "A / B". Joined text also includes
                // labels of zero-width parts.
                canvas.drawText(StringUtils.join(" / ", Arrays.asList(topLabels)), padding, textTop, labelPaint);
            }
            if (bottomLabels != null) {
                // This baseline places the text one padding below the bar, the same as the
                // per-label bottom row.
                canvas.drawText(StringUtils.join(" / ", Arrays.asList(bottomLabels)), padding, textHeight + barHeight + 2 * padding + textTop, labelPaint);
            }
        }
        else {
            if (topLabels != null) {
                for (int i = 0; i < proportions.length; i++) {
                    if (!topLabelBounds[i].isPoint()) {
                        // The text starts one padding inside its bound, matching the 2 * padding
                        // that layoutLabels adds to each width.
                        canvas.drawText(topLabels[i], topLabelBounds[i].start + padding, textTop, labelPaint);
                    }
                }
            }

            if (bottomLabels != null) {
                float y = textTop + padding + textHeight + padding + barHeight;
                for (int i = 0; i < proportions.length; i++) {
                    if (!bottomLabelBounds[i].isPoint()) {
                        canvas.drawText(bottomLabels[i], bottomLabelBounds[i].start + padding, y, labelPaint);
                    }
                }
            }
        }
    }

    /**
     * Each part starts where the previous one ends. The rounding error is carried forward so the
     * rounded widths add up to the full width. For example, at 100px with three parts of 0.333,
     * the widths are 33, then round(33.6) = 34, then round(32.9) = 33.
     */
    private void layoutBars() {
        final int width = getWidth();
        float fractionalPixels = 0f;

        for (int i = 0; i < proportions.length; i++) {
            final float barStartX = i == 0 ? 0 : barBounds[i - 1].end;
            final float barWidthExact = proportions[i] * width;
            final float barWidth = Math.round(fractionalPixels + barWidthExact);
            fractionalPixels += barWidthExact - barWidth;

            barBounds[i].start = barStartX;
            barBounds[i].end = barStartX + barWidth;
        }
    }

    /**
     * The first label is left-aligned to its part, the last is right-aligned, and a middle one is
     * centered. Each bound is padded on both sides. With a single part, the left-aligned branch
     * applies.
     */
    private void layoutLabels(final String[] labels, final Segment[] bounds) {
        for (int i = 0; i < proportions.length; i++) {
            final Segment b = barBounds[i];
            if (b.isPoint()) {
                // A zero-width part gets a point bound at its position, so drawing skips its
                // label.
                bounds[i].start = bounds[i].end = b.start;
                continue;
            }

            final String label = labels[i];
            final float width = labelPaint.measureText(label);

            if (i == 0) {
                // A fresh Segment replaces the preallocated one in this slot.
                bounds[i] = new Segment(b.start, b.start + width + padding * 2);
            }
            else if (i == proportions.length - 1) {
                bounds[i] = new Segment(b.end - width - padding * 2, b.end);
            }
            else {
                final float center = (b.start + b.end) / 2f;
                bounds[i] = new Segment(center - 0.5f * width - padding, center + 0.5f * width + padding);
            }
        }
    }

    /**
     * Only neighbouring bounds are compared, in order. For example, [0, 40] and [35, 80] overlap
     * because 35 < 40. Bounds that just touch, such as [0, 40] and [40, 80], do not overlap.
     */
    private boolean labelsOverlap(final Segment[] bounds) {
        for (int i = 1; i < proportions.length; i++) {
            if (bounds[i].start < bounds[i - 1].end) {
                return true;
            }
        }
        return false;
    }

    /**
     * A mutable horizontal pixel range. It counts as a point when start equals end.
     */
    private static final class Segment {
        float start;
        float end;

        private Segment(final float start, final float end) {
            this.start = start;
            this.end = end;
        }

        private boolean isPoint() {
            return start == end;
        }

        @Override
        public String toString() {
            return "[" + start + ", " + end + "]";
        }
    }
}
