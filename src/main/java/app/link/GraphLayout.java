package app.link;

import com.mivevex.artistapp.data.Graphs;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Layout for graph plotting.
public class GraphLayout {
  private static final SimpleDateFormat dayFormat;
  private static final SimpleDateFormat monthFormat;
  private static final SimpleDateFormat yearFormat;

  private final static int SIDE_PADDING_DP = 26;

  private final Graphs.GraphData data;
  private final boolean condensed;
  private final float density;
  private final float height;
  private final float bottomPadding;

  private final float stepX;
  private final float stepY;
  private final Point[] points;
  private final Point plotArea;
  private final int valueRange;
  private final int zeroOffset;
  private final int minOffset;

  static {
    TimeZone UTC = TimeZone.getTimeZone("UTC");

    Locale locale = Locale.getDefault();
    Localizer localizer = Platform.getLocalizer();

    String dayPattern = localizer.localize("dMMM");
    dayFormat = new SimpleDateFormat(dayPattern, locale);
    dayFormat.setTimeZone(UTC);

    String monthPattern = localizer.localize("MMMyyyy");
    monthFormat = new SimpleDateFormat(monthPattern, locale);
    monthFormat.setTimeZone(UTC);

    String yearPattern = localizer.localize("yyyy");
    yearFormat = new SimpleDateFormat(yearPattern, locale);
    yearFormat.setTimeZone(UTC);
  }

  public GraphLayout(float width, float height, float density, Graphs.GraphData data, boolean condensed) {
    this.height = height;
    this.data = data;
    this.condensed = condensed;
    this.density = density;

    Graphs.GraphPoint[] dataPoints = data.getPoints();

    // Padding between the plot and the bottom of the viewing area.
    bottomPadding = (condensed ? 22 : 30) * density;

    plotArea = new Point((SIDE_PADDING_DP + (condensed ? 0 : 7)) * density, height - bottomPadding);

    // How far (horizontally) between data-points on the graph.
    float plotWidth = width - plotArea.x - SIDE_PADDING_DP * density;
    // At least 2, so stepX never divides by zero; a single point sits at the left edge.
    int dataPointsLength = Math.max(2, dataPoints.length);
    stepX = plotWidth / (dataPointsLength - 1);

    float plotHeight = plotArea.y;

    // Number of currency units per discrete step.
    int units = (data.getCurrency() == null ? 1 : 100);

    // A zero maximum gets a fixed range of two steps, with the midline at one step.
    if (data.getMaximumValue() == 0) {
      // When no real data is available, supply an empty graph with dummy label values.
      stepY = 2 * units;
      minOffset = 0;
      valueRange = 2 * units;
      zeroOffset = units;
    }
    else {
      // Measure the needed height for all the data and round up to the next divider unit
      // (10, 100, ...)
      int rawValueRange = (int)Math.ceil((double)data.getMaximumValue() / units);
      int targetValueRange;
      if (condensed) {
        targetValueRange = rawValueRange;
      }
      else {
        // Snaps up to a power of ten near half the range. Raw 347 gives snap 100 and target 400;
        // raw 7 gives snap 1 and target 8.
        double snapSize = Math.pow(10, (int)Math.log10(rawValueRange * 0.5));
        targetValueRange = (int)(snapSize * Math.ceil(rawValueRange / snapSize));

        // Even value range to ensure there's a divider in the center.
        if ((targetValueRange % 2) != 0) {
          targetValueRange += 1;
        }
      }

      // Round up to the actual height of the graph area that's available for drawing.
      int dividerCount = (int)Math.ceil(plotHeight / (plotHeight / targetValueRange));

      // The actual height of the available drawing area could be slightly bigger than the
      // planned height (rounding errors!). To use all the available space we redistribute
      // the result of the rounding error over the different dividers.
      float dividerHeight = plotHeight / dividerCount;

      // Leave space for a bottom margin if the minimum value is larger than half the
      // distance between the x-axis and the top of the graph.
      int minimumDividerOffset = (int)Math.floor((double)data.getMinimumValue() / units);
      // Example: minimum 5000 with units 100 gives 50. With 60 dividers, 50 > 30, so it snaps to
      // 10 * (5 - 1) = 40, leaving 20 dividers above, which is even.
      if (minimumDividerOffset > dividerCount * 0.5) {
        double offsetSnapSize = Math.pow(10, (int)Math.log10(minimumDividerOffset));
        minimumDividerOffset = (int)(offsetSnapSize * (Math.floor(minimumDividerOffset / offsetSnapSize) - 1));

        // Force an even number of dividers above the offset.
        if (((dividerCount - minimumDividerOffset) % 2) != 0) {
          minimumDividerOffset--;
        }

        dividerHeight = plotHeight / (dividerCount - minimumDividerOffset);
        minOffset = units * minimumDividerOffset;

        // Additionally, redistribute rounding error caused by adding a bottom padding.
        dividerCount = (int)Math.ceil(plotHeight / dividerHeight);
        dividerHeight = plotHeight / dividerCount;
      }
      else {
        minOffset = 0;
      }

      stepY = dividerHeight / units;
      valueRange = minOffset + units * dividerCount;
      // Value drawn at the vertical middle; getGridLines labels it at zeroY.
      zeroOffset = (valueRange + minOffset) / 2;
    }

    points = new Point[dataPoints.length];
    for (int i=0; i<dataPoints.length; i++) {
      // Points are computed once, so later layout changes need a new GraphLayout.
      points[i] = new Point(indexToX(i), valueToY(dataPoints[i].value));
    }
  }

  public Point getPlotArea() {
    return plotArea;
  }

  public YLabel[] getGridLines() {
    // Half the plot height, matching zeroOffset as the midline value.
    float zeroY = (height - bottomPadding) / 2;
    // Labels are hidden when condensed, and for an empty graph whose values are dummies.
    boolean showLabels = !condensed && data.getMaximumValue() != 0;
    return new YLabel[] { new YLabel(valueRange, 0, showLabels), new YLabel(zeroOffset, zeroY, showLabels) };
  }

  public XLabel[] getXLabels() {
    int pointCount = data.getPoints().length;
    if (condensed) {
      Localizer localizer = Platform.getLocalizer();

      // First data point.
      XLabel first = new XLabel(data.getPoints()[0].date, indexToX(0), String.format(localizer.getDaysAgo(), 30));

      // Last data point.
      XLabel last = new XLabel(data.getPoints()[pointCount - 1].date, indexToX(pointCount - 1), localizer.getToday());

      return new XLabel[] {
        first,
        last,
      };
    }
    else {
      // Number of labels to attempt to draw
      int labelCount = (pointCount <= 4 ? pointCount : (pointCount < 10 ? 3 : 4));

      XLabel[] labels = new XLabel[labelCount];
      for (int i=0; i<labels.length; i++) {
        // Figure out the point index which corresponds with the current label to draw.
        int pointIndex = Math.round((float)i * ((float)pointCount - 1) / ((float)labelCount - 1));

        Graphs.GraphPoint dataPoint = data.getPoints()[pointIndex];
        labels[i] = new XLabel(dataPoint.date, indexToX(pointIndex));
      }

      return labels;
    }
  }

  public Point[] getPoints() {
    return points;
  }

  public boolean hasData() {
    return data.getMaximumValue() > 0;
  }

  public float getMaxBarWidth() {
    // Caps the bar width at 40, and keeps it one density unit narrower than the step so that
    // neighbouring bars don't touch.
    return Math.min(40, stepX - 1 * density);
  }

  private float valueToY(int value) {
    // Screen y grows downward, so larger values get smaller y, and minOffset sits on the baseline.
    return plotArea.y - stepY * (value - minOffset);
  }

  public float indexToX(int pointIndex) {
    return plotArea.x + stepX * pointIndex;
  }

  public int xToIndex(float x) {
    // Clamped to a valid index and rounded to the nearest point. With no points this returns -1,
    // and getPointAt then throws.
    return Math.min(data.getPoints().length - 1, Math.max(0, Math.round((x - plotArea.x) / stepX)));
  }

  public Graphs.GraphPoint getPointAt(float x) {
    return data.getPoints()[xToIndex(x)];
  }

  // Formatting of the data points depends on the bin size.
  public String formatLabel(Date date) {
    switch (data.getBinSize()) {
      case DAY :
        return formatDay(date);
      case QUARTER :
        return Platform.getLocalizer().formatRelativeRange(date, data.getBinSize().makeEndDate(date));
      case WEEK :
        return Platform.getLocalizer().formatDateRange(date, data.getBinSize().makeEndDate(date));
      case MONTH :
        return formatDay(date);
      case YEAR :
        return yearFormat.format(date);
      default :
        // Every GraphBinSize needs a case here, or formatting throws.
        throw new AssertionError("Unknown bin size");
    }
  }

  private String formatDay(Date date) {
    if (data.getBinSize() == Graphs.GraphBinSize.DAY) {
      return isToday(date)
        ? Platform.getLocalizer().getToday()
        : dayFormat.format(date);
    }
    else {
      return monthFormat.format(date);
    }
  }

  public String formatValue(long value) {
    Currency currency = data.getCurrency();
    // Values without a currency are formatted as durations.
    return currency == null ? Platform.getLocalizer().formatCount(value) : Money.formatShort(value, currency);
  }

  private static boolean isToday(Date date) {
    Calendar today = DateUtils.startOfTodayUtc();
    // Any instant at or after UTC midnight today counts, including future dates.
    return (date.getTime() >= today.getTimeInMillis());
  }

  public class XLabel {
    private final String text;
    private final Date date;
    private final Point tickStart;
    private final Point tickMid;
    private final Point tickEnd;

    private XLabel(Date date, float x) {
      this(date, x, formatDay(date));
    }

    private XLabel(Date date, float x, String text) {
      this.date = date;
      this.text = text;
      // Ticks start on the plot baseline and reach 5 and 8 density units down into the bottom
      // padding.
      tickStart = new Point(x, height - bottomPadding);
      tickMid = new Point(x, height - (bottomPadding - 5 * density));
      tickEnd = new Point(x, height - (bottomPadding - 8 * density));
    }

    public Point getTickStart() {
      return tickStart;
    }

    public Point getTickMid() {
      return tickMid;
    }

    public Point getTickEnd() {
      return tickEnd;
    }

    public String getText() {
      return text;
    }
  }

  public class YLabel {
    private final String text;
    private final float y;
    private final Point tick;

    private YLabel(int value, float y, boolean showLabel) {
      this.y = y;
      tick = new Point(7, y + 5);
      // Null when labels are hidden, so callers must handle a null text.
      text = showLabel ? formatValue(value) : null;
    }

    public String getText() {
      return text;
    }

    public float getY() {
      return y;
    }

    public Point getTick() {
      return tick;
    }
  }

  public static class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
      this.x = x;
      this.y = y;
    }

    public float getX() {
      return x;
    }

    public float getY() {
      return y;
    }
  }
}
