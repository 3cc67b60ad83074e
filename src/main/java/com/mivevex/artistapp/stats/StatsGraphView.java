/*
 * Renders Graphs.GraphData as cached Path objects, rebuilt only when the data, the selected bin or
 * the view size changes; onDraw just paints those paths over grid lines and axis labels. The
 * geometry comes from a GraphLayout created in rebuildPaths. Data without a currency becomes a
 * line chart: a solid part up to the selected bin, a middle part with a clipped glow, and a dashed
 * final segment. Data with a currency becomes bars: those before the selected bin are light, the
 * rest solid, and the last has gaps cut in. While loading, or when there is no layout, onDraw
 * shows a centered message instead.
 */
package com.mivevex.artistapp.stats;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import app.link.GraphLayout;

/**
 * Draws graph data either as a line chart (data without a currency) or as a bar chart
 * (data with a currency), together with its grid lines and axis labels.
 */
public class StatsGraphView extends View {
    // offsets (dp) of the gaps cut into the last bar, as start/end pairs
    private static final int[] LABEL_STEPS_DP = {1, 3, 5, 7, 10, 12};

    /**
     * Grid lines are 1px wide, deliberately not scaled by density, so they stay hairlines.
     */
    private final Paint gridPaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A semi-transparent white stroke of the label text, drawn under each y label as a halo.
     */
    private final Paint highlightLabelPaint;
    private final Paint centerLabelPaint;

    private final Paint selectedLinePaint;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint dashPaint;
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint barFillPaint = new Paint();
    private final Paint overviewPaint = new Paint();

    /**
     * The gap offsets converted to pixels once, in the constructor.
     */
    private final float[] stepPx = new float[LABEL_STEPS_DP.length];

    private Graphs.GraphData graphData;
    private GraphLayout graphLayout;
    /**
     * The paths stay null until rebuildPaths, and only the set for the current chart kind is
     * created.
     */
    private Path selectedAreaPath;
    private Path gridBarPath;
    private Path selectedBarPath;
    private Path barPath;
    private Path rightLinePath;
    private Path leftLinePath;
    private Path dimmedLinePath;

    private boolean loading = false;
    /**
     * The index of the first point inside the selected slice, as reported by
     * graphData.firstSelectedBin.
     */
    private int selectedBin = 0;
    /**
     * This is passed to GraphLayout and also hides the bottom baseline. The setter does not
     * rebuild, so the new mode takes effect at the next data or size change.
     */
    private boolean overviewMode = false;

    /* View constructor. */
    public StatsGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float density = metrics.density;
        final float scaledDensity = metrics.scaledDensity;

        // Software rendering is needed because BlurMaskFilter, used for the glow, is not supported
        // under hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        gridPaint.setColor(0xFFCCCCCC);
        gridPaint.setStrokeWidth(1f);

        labelPaint.setColor(0xFF999999);
        labelPaint.setTextSize(11f * scaledDensity);

        // This copies labelPaint's size and antialiasing before switching to a stroke style.
        highlightLabelPaint = new Paint(labelPaint);
        highlightLabelPaint.setColor(0x7FFFFFFF);
        highlightLabelPaint.setStrokeWidth(1f * density);
        highlightLabelPaint.setStyle(Paint.Style.STROKE);

        centerLabelPaint = new Paint(labelPaint);
        centerLabelPaint.setTextAlign(Paint.Align.CENTER);

        linePaint.setColor(0xFF83C460);
        linePaint.setStrokeWidth(2f * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);

        selectedLinePaint = new Paint(linePaint);
        selectedLinePaint.setStrokeWidth(1f * density);

        dashPaint = new Paint(linePaint);
        // The dash pattern is 3dp on and 3dp off, used for the final line segment.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{3f * density, 3f * density}, 0f));

        glowPaint.setColor(0xFF83C460);
        glowPaint.setAlpha(0x50);
        // The glow is ten times the line width, blurred by 10dp, and half transparent.
        glowPaint.setStrokeWidth(linePaint.getStrokeWidth() * 10);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setMaskFilter(new BlurMaskFilter(10f * density, BlurMaskFilter.Blur.NORMAL));

        barFillPaint.setColor(0xFF83C460);
        barFillPaint.setStyle(Paint.Style.FILL);

        overviewPaint.setColor(0xFFC3F4B0);
        overviewPaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < LABEL_STEPS_DP.length; ++i) {
            stepPx[i] = (LABEL_STEPS_DP[i] * density);
        }
    }

    public GraphLayout getGraphLayout() {
        return graphLayout;
    }

    /**
     * The current data and paths are kept. Only setData or clearData resets the flag and ends the
     * loading message.
     */
    public void showLoading() {
        this.loading = true;
        invalidate();
    }

    public Graphs.GraphData getData() {
        return graphData;
    }

    public void clearData() {
        this.loading = false;
        this.graphData = null;
        rebuildPaths();
    }

    public void setData(final Graphs.GraphData graphData, final BandStats.SliceTimeRange selectedSlice) {
        // graphData must be non-null here.
        int selectedBin = graphData.firstSelectedBin(selectedSlice);
        // The comparison is by identity, so passing the same object again with the same bin skips
        // the rebuild, even if its contents changed.
        if ((graphData != this.graphData) || (selectedBin != this.selectedBin)) {
            this.loading = false;
            this.graphData = graphData;
            this.selectedBin = selectedBin;
            rebuildPaths();
        }
    }

    public void setOverviewMode(final boolean mode) {
        this.overviewMode = mode;
    }

    @Override
    protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // All geometry depends on the view size, so every size change rebuilds the paths.
        rebuildPaths();
    }

    /* When our view size or data changes, rebuild our bar and line path geometry. */
    private void rebuildPaths() {
        // Every path is reset so the unused chart kind's paths never linger from earlier data.
        gridBarPath = null;
        selectedBarPath = null;
        barPath = null;
        selectedAreaPath = null;
        rightLinePath = null;
        leftLinePath = null;
        dimmedLinePath = null;
        if (graphData == null) {
            graphLayout = null;
        }
        else {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The layout uses the current size, so a call made before layout may see a width and
            // height of 0.
            graphLayout = new GraphLayout(getWidth(), getHeight(), metrics.density, graphData, overviewMode);
            GraphLayout.Point[] points = graphLayout.getPoints();
            // The plot area's y is the baseline for both the bars and the bottom of the selected
            // area.
            float barBottom = graphLayout.getPlotArea().getY();
            if (graphData.getCurrency() == null) {
                // line chart
                dimmedLinePath = new Path();
                leftLinePath = new Path();
                rightLinePath = new Path();
                selectedAreaPath = new Path();

                // For example, with 6 points and selectedBin 2: the left path runs 0 to 2; the
                // dimmed path moves to 2 and runs to 4; the right path runs 4 to 5. Point 0 also
                // starts the dimmed path, which is then restarted at the selected bin.
                int index = 0;
                for (final GraphLayout.Point point : points) {
                    if (index == 0) {
                        leftLinePath.moveTo(point.x, point.y);
                        dimmedLinePath.moveTo(point.x, point.y);
                    }
                    else if (index < selectedBin) {
                        leftLinePath.lineTo(point.x, point.y);
                    }
                    else if (index == selectedBin) {
                        leftLinePath.lineTo(point.x, point.y);
                        dimmedLinePath.moveTo(point.x, point.y);
                    }
                    else if (index < points.length - 2) {
                        dimmedLinePath.lineTo(point.x, point.y);
                    }
                    else if (index == points.length - 2) {
                        dimmedLinePath.lineTo(point.x, point.y);
                        rightLinePath.moveTo(point.x, point.y);
                    }
                    else {
                        rightLinePath.lineTo(point.x, point.y);
                    }

                    // This builds a closed area from the baseline at the selected bin, up along
                    // points through the second-to-last, and back down. It is used only as the
                    // clip for the glow.
                    if (index == selectedBin) {
                        selectedAreaPath.moveTo(point.x, barBottom);
                        selectedAreaPath.lineTo(point.x, point.y);
                    }
                    else if ((index > selectedBin) && (index <= points.length - 2)) {
                        selectedAreaPath.lineTo(point.x, point.y);
                        if (index == points.length - 2) {
                            selectedAreaPath.lineTo(point.x, barBottom);
                            selectedAreaPath.close();
                        }
                    }
                    index++;
                }
            }
            else {
                // bar chart
                float barWidth = graphLayout.getMaxBarWidth() * 0.5f;

                barPath = new Path();
                selectedBarPath = new Path();
                gridBarPath = new Path();
                int index = 0;
                for (final GraphLayout.Point point : points) {
                    float left = point.getX() - barWidth;
                    float right = point.getX() + barWidth;
                    float barTop = point.getY();
                    // Bars before the selected bin are collected here and painted with the lighter
                    // overview color.
                    if (index < selectedBin) {
                        selectedBarPath.addRect(left, barTop, right, barBottom, Path.Direction.CW);
                    }
                    else {
                        if ((index >= points.length - 1)) { // the last bar gets horizontal gaps cut out
                            gridBarPath.addRect(left, barTop, right, barBottom, Path.Direction.CW);
                            // The offsets pair up as 1–3, 5–7 and 10–12 dp below the bar top. Each
                            // counter-wound rectangle inside the clockwise bar cancels out under
                            // the default winding fill and leaves a gap. A gap is cut only if the
                            // bar is at least as tall as its lower edge, so an 8dp bar gets the
                            // first two gaps only.
                            for (int i = 0; i < stepPx.length; i += 2) {
                                if (barBottom - barTop >= stepPx[i + 1]) {
                                    gridBarPath.addRect(left, barTop + stepPx[i], right, barTop + stepPx[i + 1], Path.Direction.CCW);
                                }
                            }
                        }
                        else {
                            barPath.addRect(left, barTop, right, barBottom, Path.Direction.CW);
                        }
                    }
                    index++;
                }
            }
        }
        invalidate();
    }

    /* On paint. */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // The baseline sits half a pixel up, so a 1px line lands on the last pixel row.
        if (!this.overviewMode) {
            canvas.drawLine(0, height - 0.5f, width, height - 0.5f, gridPaint);
        }

        // The loading state takes priority over any data that is present.
        if (loading) {
            canvas.drawText(getContext().getString(R.string.stats_graph_loading), getWidth() / 2, getHeight() / 2, centerLabelPaint);
            return;
        }

        // graphLayout is null exactly when there is no data.
        if (graphLayout == null) {
            canvas.drawText(getContext().getString(R.string.stats_graph_no_data), getWidth() / 2, getHeight() / 2, centerLabelPaint);
            return;
        }
        GraphLayout.YLabel[] gridLines = graphLayout.getGridLines();
        for (GraphLayout.YLabel gridLine : gridLines) {
            float pixel = toPixelY(gridLine.getY());
            canvas.drawLine(0f, pixel, width, pixel, gridPaint);
        }

        float pixel = toPixelY(graphLayout.getPlotArea().y);
        canvas.drawLine(0f, pixel, width, pixel, gridPaint);

        // Without data, only the grid lines and axis labels are drawn.
        if (graphLayout.hasData()) {
            if (graphData.getCurrency() == null) {
                // line chart
                canvas.save();
                // The glow is clipped to the selected area. save and restore keep the clip from
                // affecting later drawing.
                canvas.clipPath(selectedAreaPath);
                canvas.drawPath(dimmedLinePath, glowPaint);
                canvas.restore();
                // The lines are drawn after the glow so they sit on top of it.
                canvas.drawPath(leftLinePath, selectedLinePaint);
                canvas.drawPath(dimmedLinePath, linePaint);
                canvas.drawPath(rightLinePath, dashPaint);
            }
            else {
                // bar chart
                canvas.drawPath(selectedBarPath, overviewPaint);
                canvas.drawPath(barPath, barFillPaint);
                canvas.drawPath(gridBarPath, barFillPaint);
            }
        }
        // X axis ticks and labels

        for (GraphLayout.XLabel xLabel : graphLayout.getXLabels()) {
            canvas.drawLine(xLabel.getTickStart().x, xLabel.getTickStart().y, xLabel.getTickMid().x, xLabel.getTickMid().y, gridPaint);
            float xPos = xLabel.getTickEnd().x;
            // Centered labels are shifted right so they never start left of 0. For example, a 40px
            // label at x = 10 is moved to x = 20.
            double offset = xPos - (0.5 * centerLabelPaint.measureText(xLabel.getText()));
            if (offset < 0.0) {
                xPos = (float) (0.5 * centerLabelPaint.measureText(xLabel.getText()));
            }
            // Subtracting the negative ascent puts the top of the text at the tick end.
            canvas.drawText(xLabel.getText(), xPos, xLabel.getTickEnd().y - centerLabelPaint.ascent(), centerLabelPaint);
        }

        for (GraphLayout.YLabel yLabelAndTick : graphLayout.getGridLines()) {
            final String yLabel = yLabelAndTick.getText();
            if (null != yLabel) {
                // The halo stroke is drawn first, then the normal fill at the same spot.
                canvas.drawText(yLabel, yLabelAndTick.getTick().x, yLabelAndTick.getTick().y - highlightLabelPaint.ascent(), highlightLabelPaint);
                canvas.drawText(yLabel, yLabelAndTick.getTick().x, yLabelAndTick.getTick().y - labelPaint.ascent(), labelPaint);
            }
        }
    }

    /**
     * The value is rounded up to a whole pixel, then moved back half a pixel to center a 1px line:
     * 100.2 becomes 100.5. A y of 0 is nudged so it becomes 0.5, keeping the line inside the view
     * instead of at -0.5.
     */
    private float toPixelY(final float y) {
        return (float) Math.ceil((y != 0.0 ? y : 0.0001f)) - 0.5f;
    }
}
