package com.mivevex.artistapp.data;

import com.mivevex.shared.data.Money;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Holds three stat series: visitor plays, owner plays and sales. Each is a GraphsPair, and every
 * sync rebuilds all three.
 */
public class Graphs {

    private static final BCLog log = BCLog.DATA;

    /**
     * calendarField is a java.util.Calendar field constant: 5 is DAY_OF_MONTH, 4 WEEK_OF_MONTH, 2
     * MONTH and 1 YEAR. calendarIncrement is how many of that field one bin spans, so a quarter is
     * 3 months.
     */
    public enum GraphBinSize {
        @SerializedName("day") DAY(5, 1),
        @SerializedName("week") WEEK(4, 1),
        @SerializedName("month") MONTH(2, 1),
        @SerializedName("quarter") QUARTER(2, 3),
        @SerializedName("year") YEAR(1, 1);

        public final int calendarField;
        public final int calendarIncrement;

        private GraphBinSize(int calField, int calIncr) {
            calendarField = calField;
            calendarIncrement = calIncr;
        }

        /**
         * Returns the last millisecond of the bin that starts at beginDate, in UTC, so the end is
         * inclusive. A DAY bin starting at 00:00:00.000 ends at 23:59:59.999 the same day.
         */
        public Date makeEndDate(Date beginDate) {
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            cal.setTime(beginDate);
            cal.add(calendarField, calendarIncrement);
            cal.add(Calendar.MILLISECOND, -1);
            return cal.getTime();
        }
    }

    public static class GraphPoint {
        public final Date date;
        public final int value;

        public GraphPoint(Date date, int value) {
            this.date = date;
            this.value = value;
        }

        public Date getDate() {
            return date;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A series of evenly spaced points whose minimum, maximum and total are computed once, at
     * construction. With zero points the minimum stays Integer.MAX_VALUE and the maximum
     * Integer.MIN_VALUE.
     */
    public static class GraphData {
        private final GraphBinSize mBinSize;
        private final GraphPoint[] mPoints;
        private final int mMinimumValue;
        private final int mMaximumValue;
        private final int mTotalValue;
        private final Currency mCurrency;  // nullable

        public String toString() {
            String currStr = (mCurrency == null ? "" : mCurrency.getCurrencyCode() + " ");
            return "<GraphData " + currStr + mPoints.length + " " + mBinSize + ">";
        }

        /**
         * Point i is dated mStartDate plus i bins, in UTC, and a missing bin size means DAY.
         * mStartDate and mValues must be non-null. Values arrive as long but are narrowed to int,
         * and the total is an int sum, so anything past the int range wraps.
         */
        public GraphData(GsonSerialization.Data data) {
            mBinSize = (data.mBinSize == null ? GraphBinSize.DAY : data.mBinSize);
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(data.mStartDate.getTime());
            mPoints = new GraphPoint[data.mValues.length];
            int minValue = Integer.MAX_VALUE;
            int maxValue = Integer.MIN_VALUE;
            int totalValue = 0;
            for (int i = 0; i < mPoints.length; i++) {
                long val = data.mValues[i];
                if (val < minValue) {
                    minValue = (int) val;
                }
                if (val > maxValue) {
                    maxValue = (int) val;
                }
                totalValue += (int) val;
                Date date = cal.getTime();
                mPoints[i] = new GraphPoint(date, (int) val);
                // The calendar advances only after the date is read, so the first point falls
                // exactly on the start date.
                cal.add(mBinSize.calendarField, mBinSize.calendarIncrement);
            }
            mMinimumValue = minValue;
            mMaximumValue = maxValue;
            mTotalValue = totalValue;
            mCurrency = data.mCurrency;
        }

        // Create a copy of a GraphData but limit it to the given length -- editing the points
        // as necessary to create fewer datapoints with zeroes if source GraphData is short, or with
        // truncation if source GraphData is long.
        public GraphData(GraphData source, final int fixedLength) {
            if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
                log.verbose("Copying", source, "with", source.mPoints.length, "points for fixedLength =", fixedLength);
            }
            // Whatever the lengths, the points kept from the source are always its newest ones.
            mBinSize = source.mBinSize;
            mCurrency = source.mCurrency;
            GraphPoint[] sourcePoints = source.mPoints;
            final int lengthDelta = fixedLength - sourcePoints.length;
            GregorianCalendar cal = null;
            if (lengthDelta == 0) {
                // Both objects then hand out this same array from getPoints, so a write through
                // either one shows in both.
                mPoints = sourcePoints;  // exact same size -- share the source points
            } else if (lengthDelta < 0) {
                // Keeps the last fixedLength points. With 45 source points and fixedLength 30,
                // indices 15 to 44 are kept.
                mPoints = Arrays.copyOfRange(sourcePoints, sourcePoints.length - fixedLength, sourcePoints.length);
            } else {
                // We need to expand the array of points, so make it the requested size and take points from
                // the source where applicable, and where inapplicable start with zero at a back-dated date
                // based on the earliest date (or current date if no points)
                mPoints = new GraphPoint[fixedLength];
                cal = new GregorianCalendar();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (sourcePoints.length == 0) {
                    // No datapoints in the source: back-date from the current time.
                    log.debug("Copy source has no data; using current time as 30-day origin");
                    cal.setTimeInMillis((new Date()).getTime());
                } else {
                    // Back-date from the earliest source point by lengthDelta bins to get the start date.
                    cal.setTimeInMillis(sourcePoints[0].date.getTime());
                }
                // This steps back lengthDelta bins. With one DAY source point and fixedLength 30,
                // lengthDelta is 29. The zero points are then dated 29 down to 1 bin before that
                // point, and the source point sits at index 29.
                cal.add(mBinSize.calendarField, -lengthDelta * mBinSize.calendarIncrement);
            }
            int minValue = Integer.MAX_VALUE;
            int maxValue = Integer.MIN_VALUE;
            int totalValue = 0;
            for (int i = 0; i < mPoints.length; i++) {
                // i < lengthDelta can only hold when lengthDelta > 0, and then cal is set.
                // Otherwise mPoints is already filled and the loop only recomputes min, max and
                // total.
                if (i < lengthDelta) {  // fill out with zero points up to alignment day
                    mPoints[i] = new GraphPoint(cal.getTime(), 0);
                    cal.add(mBinSize.calendarField, mBinSize.calendarIncrement);
                } else if (lengthDelta > 0) {  // grab points from the source data if past alignment with fewer source data points than requested
                    // Offsetting by lengthDelta puts the last source point in the last slot.
                    mPoints[i] = source.mPoints[i - lengthDelta];
                }
                long v = mPoints[i].value;
                if (v < minValue) {
                    minValue = (int) v;
                }
                if (v > maxValue) {
                    maxValue = (int) v;
                }
                totalValue += (int) v;
            }
            mMinimumValue = minValue;
            mMaximumValue = maxValue;
            mTotalValue = totalValue;
        }

        public GraphBinSize getBinSize() {
            return mBinSize;
        }

        public int getMinimumValue() {
            return mMinimumValue;
        }

        public int getMaximumValue() {
            return mMaximumValue;
        }

        /**
         * Sums only the bins from firstSelectedBin onward. The cached int total is reused only
         * when that index is 0.
         */
        public long getTotalValue(BandStats.SliceTimeRange timeRange) {
            int selectedStartingIndex = firstSelectedBin(timeRange);
            if (selectedStartingIndex == 0) {
                return mTotalValue;
            } else {
                long val = 0;
                for (int i = selectedStartingIndex; i < mPoints.length; i++) {
                    val += mPoints[i].value;
                }
                return val;
            }
        }

        public GraphPoint[] getPoints() {
            return mPoints;
        }

        public Currency getCurrency() {
            return mCurrency;
        }

        // Return the index of the first bin in the dataset that is included in the given time range.
        public int firstSelectedBin(BandStats.SliceTimeRange timeRange) {
            // If there are too few bins available as requested, we select all the bins we have.
            int startingIndex = 0;
            // Non-ALL_TIME ranges take getDays() bins from the end, counting one bin per day. With
            // 30 points and a 7-day range the start index is 23.
            switch (timeRange) {
                case ALL_TIME:
                    startingIndex = 0;
                    break;
                default:
                    // Index is a simple function of the days back in the TimeRange (week, month)
                    startingIndex = mPoints.length - timeRange.getDays();
                    break;
            }
            if (startingIndex < 0) {
                log.debug("selected time range predates the points in the graph data", timeRange, this);
                startingIndex = 0;
            }
            return startingIndex;
        }
    }

    /**
     * Per stat, this holds the recent series, the all-time series, and the recent series fitted to
     * 30 points. The fields are null until the first updateFromSync, so getTimeRange and
     * getLocalizedTotalValue before then throw NullPointerException.
     */
    public static class GraphsPair {
        private GraphData mRecent;
        private GraphData mAllTime;  // could be month-by-month
        private GraphData m30Days;  // recent data fitted to exactly 30 points

        public GraphData getTimeRange(BandStats.SliceTimeRange timeRange) {
            GraphData data;
            switch (timeRange) {
                case TODAY:
                case WEEK:
                case MONTH:
                    data = m30Days;
                    break;
                case TWO_MONTHS:
                    data = mRecent;
                    break;
                case ALL_TIME:
                    data = mAllTime;
                    break;
                default:
                    throw new AssertionError("Unexpected timeRange");
            }
            // Day-binned data shorter than 30 points is replaced by the 30-day graph.
            if (data.getBinSize() == GraphBinSize.DAY && data.getPoints().length < 30) {
                data = m30Days;
            }
            return data;
        }

        // Returns true if old data is not equal to new data
        private boolean updateFromSync(GsonSerialization.Pair syncData) {
            // A change is reported on the first sync, or when the point count, first date or last
            // value differs. If only interior values change, the result is false. syncData.mRecent
            // and its values must be non-null.
            boolean seemsDifferent = (mRecent == null);
            if (!seemsDifferent) {
                seemsDifferent = (mRecent.mPoints.length != syncData.mRecent.mValues.length);
            }
            if (!seemsDifferent && mRecent.mPoints.length > 0) {
                Graphs.GraphPoint firstRecentPoint = mRecent.mPoints[0];
                Graphs.GraphPoint lastRecentPoint = mRecent.mPoints[mRecent.mPoints.length - 1];
                // The value of the last bin, compared with the last stored point's value.
                long newLastValue = syncData.mRecent.mValues[syncData.mRecent.mValues.length - 1];
                seemsDifferent = ! firstRecentPoint.date.equals(syncData.mRecent.mStartDate)
                        || lastRecentPoint.value != (int) newLastValue;
            }
            mRecent = new GraphData(syncData.mRecent);
            mAllTime = new GraphData(syncData.mAllTime);
            // Must run after mRecent is rebuilt, because m30Days is derived from it.
            m30Days = new GraphData(mRecent, 30);  // this operates on recent data
            return seemsDifferent;
        }

        public String getLocalizedTotalValue(BandStats.SliceTimeRange timeRange) {
            GraphData data = getTimeRange(timeRange);
            long totalValue = data.getTotalValue(timeRange);
            // The currency is always taken from the all-time data.
            Currency localCurrency = mAllTime.getCurrency();
            if (localCurrency != null) {
                // The currency comes from the all-time series even when the total comes from the
                // recent or 30-day data.
                return Money.format(totalValue, localCurrency);
            } else {
                // when no currency, the total is formatted as a plain number
                return Platform.getLocalizer().formatNumber(totalValue);
            }
        }
    }

    // Sync data as read by Gson
    public static class GsonSerialization {
        private Pair mVisitorPlays;
        private Pair mOwnerPlays;
        private Pair mSales;

        public static class Data {
            private GraphBinSize mBinSize;
            private Date mStartDate;
            private long[] mValues;
            private Currency mCurrency;
        }
        public static class Pair {
            private Data mRecent;
            private Data mAllTime;
        }
    }

    /**
     * One static observable shared by all instances. FanFilter string events are re-sent
     * upper-cased under Locale.US, so the result does not depend on the device's default locale.
     */
    public static WeakObservable obs = new WeakObservable("graphs");
    private final GraphsPair mVisitorPlays = new GraphsPair();
    private final GraphsPair mOwnerPlays = new GraphsPair();
    private final GraphsPair mSales = new GraphsPair();

    static {
        FanFilter.filters.addBaseObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (o instanceof String) {
                    obs.notifyObservers(o.toString().toUpperCase(Locale.US));
                }
            }
        });
    }

    public boolean updateFromSync(Graphs.GsonSerialization data) {
        boolean visitorChanged = mVisitorPlays.updateFromSync(data.mVisitorPlays);
        boolean ownerChanged = mOwnerPlays.updateFromSync(data.mOwnerPlays);
        boolean salesChanged = mSales.updateFromSync(data.mSales);
        // The non-short-circuit | ensures all three pairs are always updated, even after one has
        // already reported a change.
        return visitorChanged | ownerChanged | salesChanged;
    }

    public GraphsPair getGraphPair(BandStats.StatsType dataType) {
        GraphsPair graphsPair;
        switch (dataType) {
            case VISITOR_PLAYS:
                graphsPair = mVisitorPlays;
                break;
            case OWNER_PLAYS:
                graphsPair = mOwnerPlays;
                break;
            case SALES:
                graphsPair = mSales;
                break;
            default:
                throw new AssertionError("Invalid stats type " + dataType);
        }
        return graphsPair;
    }

    public GraphData getGraph(BandStats.StatsType dataType, BandStats.SliceTimeRange timeRange) {
        return getGraphPair(dataType).getTimeRange(timeRange);
    }
}
