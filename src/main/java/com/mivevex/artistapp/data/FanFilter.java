/*
 * Keeps the criteria for a bulk message's recipients in a Spec and keeps a server-side count of
 * how many fans match them. Each setter first checks whether the band allows that change and
 * otherwise does nothing. When the change is allowed, it updates the Spec and calls
 * updateRecipientCount. That method resets the count to -1, notifies observers, and queries the
 * messages module on a background thread. A generation number makes sure only the newest query's
 * result (a count or a Throwable) reaches observers. Recent locations live in a static list shared
 * by every instance.
 */
package com.mivevex.artistapp.data;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The recipients of a bulk message. Each change re-queries fan_filter_count; while that runs the
 * count is -1, and the observable is notified with the new count (or the Throwable) when it ends.
 * Location and spending need a pro band; the type needs fan subscriptions.
 */
public class FanFilter {
    public static WeakObservable filters = new WeakObservable("filters");

    /**
     * Radius choices in the spec's distance unit; a new Spec starts at index 1, so its default
     * radius is 25.
     */
    public static final int[] LOCATION_RADIUS_OPTIONS = {10, 25, 50, 100, 250};

    /**
     * Shared by all FanFilter instances. setLocation removes a location before reinserting it at
     * the front, so the list holds no duplicates.
     */
    private static final List<String> sRecentLocations = new ArrayList<>();

    public enum Type {
        @SerializedName("all_fans") ALL_FANS,
        @SerializedName("followers_only") FOLLOWERS_ONLY,
        @SerializedName("subscribers_only") SUBSCRIBERS_ONLY
    }

    public enum DistanceUnit {
        @SerializedName("km") KM,
        @SerializedName("miles") MILES
    }

    /**
     * What is sent as fan_filter. A null location means anywhere; a null amount means no minimum,
     * and an amount of 0 any purchase.
     */
    public static class Spec {
        private Type mType = Type.ALL_FANS;
        private String mLocation;
        private int mLocationRadius = LOCATION_RADIUS_OPTIONS[1];
        /**
         * Null until the constructor copies in the band's preferred unit; getDescription treats
         * any value other than KM as miles.
         */
        private DistanceUnit mDistanceUnit;
        private Money mMinimumSpentAmount;

        public Type getType() { return mType; }
        public String getLocation() { return mLocation; }
        public int getLocationRadius() { return mLocationRadius; }
        public DistanceUnit getDistanceUnit() { return mDistanceUnit; }
        public Money getMinimumSpentAmount() { return mMinimumSpentAmount; }

        /** For example "Followers within 25 km of Leeds who spent at least £5". */
        public String getDescription() {
            StringBuilder text = new StringBuilder(mType == Type.FOLLOWERS_ONLY ? "Followers"
                : mType == Type.SUBSCRIBERS_ONLY ? "Subscribers" : "All fans");
            if (mLocation != null) {
                text.append(" within ").append(mLocationRadius)
                    .append(mDistanceUnit == DistanceUnit.KM ? " km" : " miles").append(" of ").append(mLocation);
            }
            // An amount of 0 reads " who bought anything"; any other amount uses its short string,
            // e.g. " who spent at least £5".
            if (mMinimumSpentAmount != null) {
                text.append(mMinimumSpentAmount.amount == 0 ? " who bought anything"
                    : " who spent at least " + mMinimumSpentAmount.toShortString());
            }
            return text.toString();
        }
    }

    private final Band mBand;
    private final Spec mSpec = new Spec();
    private final WeakObservable mRecipientCountObservable = new WeakObservable("recipient count");
    /**
     * -1 while a query is running; it stays -1 if that query fails, because only a successful
     * result overwrites it.
     */
    private int mRecipientCount = -1;
    /**
     * Incremented on every query, so an older task can tell that a newer query has started since
     * it began.
     */
    private int mGeneration;

    public FanFilter(Band band) {
        mBand = band;
        // Set before the first query so that the count is asked for with the band's unit.
        mSpec.mDistanceUnit = band.getPreferredDistanceUnit();
        updateRecipientCount();
    }

    /** Locations picked before, most recent first. */
    public static Collection<String> getRecentLocations() {
        // Returns a copy, so callers can't reorder or change the shared list.
        return new ArrayList<>(sRecentLocations);
    }

    public WeakObservable getRecipientCountObservable() { return mRecipientCountObservable; }
    public int getRecipientCount() { return mRecipientCount; }
    public Spec getSpec() { return mSpec; }

    /** Six options: [0] any purchase (0), [1] no minimum (null), then amounts in the band's currency. */
    public List<Money> getSpendingOptions() {
        return mBand.getFanFilterSpendingOptions();
    }

    public boolean isPro() {
        return mBand.getProInfo().isPro();
    }

    public boolean canChangeType() {
        return mBand.isSubscriptionEnabled();
    }

    public boolean canSetLocation() {
        return isPro();
    }

    public boolean canSetMinimumSpentAmount() {
        return isPro();
    }

    public void setType(Type type) {
        if (canChangeType()) {
            mSpec.mType = type;
            updateRecipientCount();
        }
    }

    /** Null is anywhere. */
    public void setLocation(String location) {
        if (canSetLocation()) {
            mSpec.mLocation = location;
            // Moves the location to the front. E.g. [York, Leeds] with Leeds picked becomes
            // [Leeds, York]. Null clears the spec's location but is never recorded.
            if (location != null) {
                sRecentLocations.remove(location);
                sRecentLocations.add(0, location);
            }
            updateRecipientCount();
        }
    }

    public void setLocationRadius(int radius) {
        if (canSetLocation()) {
            mSpec.mLocationRadius = radius;
            updateRecipientCount();
        }
    }

    /** Null is no minimum. */
    public void setMinimumSpentAmount(Money amount) {
        if (canSetMinimumSpentAmount()) {
            mSpec.mMinimumSpentAmount = amount;
            updateRecipientCount();
        }
    }

    private void updateRecipientCount() {
        final int generation = ++mGeneration;
        mRecipientCount = -1;
        // Observers receive -1 right away and can show the count as pending until the result
        // arrives.
        mRecipientCountObservable.notifyObservers(mRecipientCount);
        // Read on the calling thread; the task below reads mSpec only when it actually runs, so it
        // sends whatever the spec holds at that moment.
        final long bandID = mBand.getID();
        new SafeAsyncTask<Integer>() {
            @Override
            protected Integer doInBackground() throws Exception {
                return ArtistAppModules.getMessagesModule().fanFilterCount(bandID, mSpec).call().getRecipientCount();
            }

            @Override
            protected void onPostExecute(Integer count) {
                // A result from a superseded query is dropped. E.g. two quick changes give
                // generations 3 and 4, and task 3 returns nothing even if it finishes last.
                if (generation != mGeneration) {
                    return;
                }
                // Observers get the Throwable in place of a count, and mRecipientCount stays at
                // -1.
                if (mThrowable != null) {
                    mRecipientCountObservable.notifyObservers(mThrowable);
                    return;
                }
                mRecipientCount = count;
                mRecipientCountObservable.notifyObservers(count);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
