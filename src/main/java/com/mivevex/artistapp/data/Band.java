/*
 * Holds one band's or label's profile and lets the rest of the data layer keep it current.
 * mergeFrom copies fields from a freshly received Band with the same ID and reports whether
 * anything that counts as a change differs. setName and setPhotoId call User.saveToCache only when
 * the value really changes. The per-band collections (stats, orders, items, fans, feed, messages)
 * are transient and are built lazily, keyed by mID, under the object's lock. Equality and hashing
 * use the ID alone.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * Information about a particular band or label.
 */
public class Band  {

    private static final BCLog log = BCLog.DATA;

    private final long mID;
    private String mName;
    private String mSubdomain;

    private ImageId mPhotoID;
    private int mPhotoWidth, mPhotoHeight; // image dimensions

    /**
     * USD is only the starting value; the public constructor overwrites it, and mergeFrom falls
     * back to USD when the incoming currency is null.
     */
    private Currency mCurrency = Currency.getInstance("USD");
    private String mPaypalEmail;

    private ProInfo mProInfo = new ProInfo();
    private String mLocation;

    private boolean mIsImpersonated;

    // label info
    private boolean mIsLabel;
    private List<Band> mLabelMemberBands;

    // fan filter lists
    private boolean mSubscriptionEnabled;
    /**
     * getFanFilterSpendingOptions turns each amount into Money in mCurrency and keeps the null
     * entry as null, in the same position.
     */
    private List<Long> mFanFilterSpendingOptions = Arrays.asList(0L, null, 500L, 1000L, 2500L, 10000L);
    private FanFilter.DistanceUnit mPreferredDistanceUnit = FanFilter.DistanceUnit.KM;

    // nested objects
    private transient BandStats mStats;
    private transient BandMerchOrders mMerchOrders;
    private transient BandMerchItems mMerchItems;
    private transient BandFans mFans;
    private transient ActivityFeed mActivityFeed;
    private transient BandMessages mMessages;

    private Settings mSettings;


    /**
     * Leaves mID at 0 and creates fresh Settings; all other fields keep their initializers,
     * including the USD currency and default ProInfo.
     */
    private Band() {
        mID = 0;
        mSettings = new Settings();
    }

    /**
     * mergeFrom calls mCurrency.equals and setName calls mName.equals, so currency and name are
     * expected to be non-null here.
     */
    public Band(long bandId, String name, String subdomain, ImageId photoID, Currency currency) {
        mID = bandId;
        mName = name;
        mSubdomain = subdomain;
        mPhotoID = photoID;
        mCurrency = currency;
        mSettings = new Settings();
    }

    public long getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getSubdomain() {
        // A null subdomain is returned as "", while toString prints the raw field.
        return mSubdomain == null ? "" : mSubdomain;
    }

    public ImageId getPhotoID() {
        return mPhotoID;
    }

    /**
     * Returns the desired width/height aspect ratio for displaying the band photo.
     */
    public float getPhotoDisplayAspectRatio() {
        // With no photo, a wide banner ratio of 2.8 is used without looking at dimensions.
        if (mPhotoID == null) {
            return 2.8f;
        } else if (mPhotoHeight == 0) {
            // Dimensions unknown, fall back to roughly 4:3.
            log.warn("Server didn't tell us the dimensions for band photo", mPhotoID);
            return 1.333333f;
        }
        // Snap the actual aspect ratio to 16:9, 4:3 or square.
        final float actualAspectRatio = (float)mPhotoWidth / (float)mPhotoHeight;
        return (actualAspectRatio >= 1.75 ? 16f/9f : (actualAspectRatio > 1.02 ? 4f/3f : 1));
    }

    public boolean isSubscriptionEnabled() {
        return mSubscriptionEnabled;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public String getPaypalEmail() {
        return mPaypalEmail;
    }

    public ProInfo getProInfo() {
        return mProInfo;
    }

    public boolean isLabel() {
        return mIsLabel;
    }

    public List<Band> getLabelMemberBands() {
        return mLabelMemberBands;
    }

    /**
     * Spending range options in the fan filter screen, in the band's currency.
     * Null entries stay null.
     */
    List<Money> getFanFilterSpendingOptions() {
        // The list is presized to the option count, and the order of the options is preserved.
        List<Money> options = new ArrayList<Money>(mFanFilterSpendingOptions.size());
        for (Long option : mFanFilterSpendingOptions) {
            options.add(option == null ? null :
                new Money(option, mCurrency));
        }
        return options;
    }

    FanFilter.DistanceUnit getPreferredDistanceUnit() {
        return mPreferredDistanceUnit;
    }

    void setImpersonated(boolean enable) {
        mIsImpersonated = enable;
    }

    /**
     * The order is always PUBLIC then PRIVATE; SUBSCRIBER_ONLY is appended only when subscriptions
     * are enabled.
     */
    public List<MerchItem.Visibility> getValidMerchItemVisibility() {
        List<MerchItem.Visibility> vis = new ArrayList<MerchItem.Visibility>(3);
        vis.add(MerchItem.Visibility.PUBLIC);
        vis.add(MerchItem.Visibility.PRIVATE);
        if (isSubscriptionEnabled()) {
            vis.add(MerchItem.Visibility.SUBSCRIBER_ONLY);
        }
        return vis;
    }

    public Settings getSettings() {
        return mSettings;
    }

    /**
     * Each lazy getter is synchronized so that concurrent callers get the same single instance for
     * this band.
     */
    public synchronized BandStats getStats() {
        if (mStats == null) mStats = new BandStats(mID);
        return mStats;
    }

    public synchronized BandMerchOrders getMerchOrders() {
        if (mMerchOrders == null) mMerchOrders = new BandMerchOrders(mID);
        return mMerchOrders;
    }

    public synchronized BandMerchItems getMerchItems() {
        if (mMerchItems == null) mMerchItems = new BandMerchItems(mID);
        return mMerchItems;
    }

    public synchronized BandFans getFans() {
        if (mFans == null) mFans = new BandFans(mID);
        return mFans;
    }

    public synchronized ActivityFeed getActivityFeed() {
        if (mActivityFeed == null) mActivityFeed = new ActivityFeed(mID);
        return mActivityFeed;
    }

    public synchronized BandMessages getMessages() {
        if (mMessages == null) mMessages = new BandMessages(mID);
        return mMessages;
    }

    @Override
    public String toString() {
        return "#<Band " + mID + " " + mSubdomain + ">";
    }

    /**
     * Returns true if data was changed.
     */
    boolean mergeFrom(Band other) {
        boolean changed = false;
        // On an ID mismatch nothing is copied and false is returned, so callers see no change.
        if (other.mID != mID) {
            log.warn("id mismatch in Band.mergeFrom:", this, other);
            return false;
        }

        if (!mName.equals(other.mName)) {
            mName = other.mName;
            changed = true;
        }
        if (!ObjectUtils.areEqual(mSubdomain, other.mSubdomain)) {
            mSubdomain = other.mSubdomain;
            changed = true;
        }
        if (!ObjectUtils.areEqual(mPhotoID, other.mPhotoID)) {
            mPhotoID = other.mPhotoID;
            changed = true;
        }
        // Dimensions are copied unconditionally but never set changed, so an update that only
        // alters photo size returns false.
        mPhotoWidth = other.mPhotoWidth;
        mPhotoHeight = other.mPhotoHeight;

        if (!mCurrency.equals(other.mCurrency)) {
            // mCurrency is reassigned only when it differs from the incoming value; a null
            // incoming currency becomes USD rather than null.
            mCurrency = other.mCurrency == null ? Currency.getInstance("USD") : other.mCurrency;
            changed = true;
        }
        if (!ObjectUtils.areEqual(mPaypalEmail, other.mPaypalEmail)) {
            mPaypalEmail = other.mPaypalEmail;
            changed = true;
        }
        if (!mProInfo.equals(other.mProInfo)) {
            // The incoming ProInfo object is taken by reference, not copied field by field;
            // ProInfo.equals decides whether it differs.
            mProInfo = other.mProInfo;
            changed = true;
        }
        if (!ObjectUtils.areEqual(mLocation, other.mLocation)) {
            mLocation = other.mLocation;
            changed = true;
        }

        if (mIsLabel != other.mIsLabel) {
            mIsLabel = other.mIsLabel;
            changed = true;
        }
        // The member list is replaced wholesale by the other Band's list when the two are not
        // equal.
        if (!ObjectUtils.areEqual(mLabelMemberBands, other.mLabelMemberBands)) {
            mLabelMemberBands = other.mLabelMemberBands;
            changed = true;
        }
        if (mSubscriptionEnabled != other.mSubscriptionEnabled) {
            mSubscriptionEnabled = other.mSubscriptionEnabled;
            changed = true;
        }
        if (mPreferredDistanceUnit != other.mPreferredDistanceUnit) {
            mPreferredDistanceUnit = other.mPreferredDistanceUnit;
            changed = true;
        }
        // Spending options are copied but don't count as a change.
        mFanFilterSpendingOptions = other.mFanFilterSpendingOptions;

        // Settings is likewise swapped by reference when the two are unequal.
        if (!ObjectUtils.areEqual(mSettings, other.mSettings)) {
            mSettings = other.mSettings;
            changed = true;
        }

        return changed;
    }


    /**
     * The cache is written only on an actual change, so setting the same name again does no I/O.
     */
    public void setName(String bandName) {
        if (!mName.equals(bandName)) {
            mName = bandName;
            User.saveToCache();
        }
    }

    /**
     * The width and height are applied only together with a new photo ID; calling again with the
     * same ID and new dimensions leaves the old sizes in place.
     */
    public void setPhotoId(ImageId photoId, int width, int height) {
        if (!ObjectUtils.areEqual(mPhotoID, photoId)) {
            mPhotoID = photoId;
            mPhotoWidth = width;
            mPhotoHeight = height;
            User.saveToCache();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two Band objects with the same ID are equal even if their names, photos or settings
        // differ; this is what lets mergeFrom pair them.
        return (o instanceof Band) && (mID == ((Band)o).mID);
    }

    @Override
    public int hashCode() {
        // Hashes only the ID, matching equals.
        return (int)(mID ^ (mID >>> 32));
    }


    /**
     * Subscription status and pricing, compared as a whole by mergeFrom through equals.
     */
    public static class ProInfo {
        /**
         * These defaults apply only until real data replaces the object; the constructor is
         * private, so outside code cannot create one.
         */
        private long mServiceId = 201L;
        private Money mMonthlyPrice = new Money(1000L, "USD");
        private Money mMonthlyPriceAfterDiscount;
        private boolean mIsPro;
        private Date mSinceDate;
        private Date mNextBillingDate;
        private Date mExpirationDate;
        private boolean mResubscribeRequiresCheckout;

        private ProInfo() {
        }

        public long getServiceId() {
            return mServiceId;
        }

        public Money getMonthlyPrice() {
            return mMonthlyPrice;
        }

        public Money getMonthlyPriceAfterDiscount() {
            return mMonthlyPriceAfterDiscount;
        }

        public boolean isPro() {
            return mIsPro;
        }

        public Date getSinceDate() {
            return mSinceDate;
        }

        public Date getNextBillingDate() {
            return mNextBillingDate;
        }

        public Date getExpirationDate() {
            return mExpirationDate;
        }

        public boolean resubscribeRequiresCheckout() {
            return mResubscribeRequiresCheckout;
        }

        @Override
        public boolean equals(Object o) {
            // All eight fields take part; mMonthlyPrice is compared with a direct equals, so it is
            // expected to be non-null.
            if (!(o instanceof ProInfo)) return false;
            ProInfo other = (ProInfo)o;
            return this.mServiceId == other.mServiceId  &&
                   this.mMonthlyPrice.equals(other.mMonthlyPrice)  &&
                   ObjectUtils.areEqual(this.mMonthlyPriceAfterDiscount, other.mMonthlyPriceAfterDiscount)  &&
                   this.mIsPro == other.mIsPro  &&
                   ObjectUtils.areEqual(this.mSinceDate, other.mSinceDate)  &&
                   ObjectUtils.areEqual(this.mNextBillingDate, other.mNextBillingDate) &&
                   ObjectUtils.areEqual(this.mExpirationDate, other.mExpirationDate) &&
                   this.mResubscribeRequiresCheckout == other.mResubscribeRequiresCheckout ;
        }

        @Override
        public int hashCode() {
            // Only mIsPro and mNextBillingDate are hashed. Both are also compared in equals, so
            // equal objects still hash alike, and objects differing only in other fields collide.
            return ObjectUtils.hashCodeOf(ProInfo.class, mIsPro, mNextBillingDate);
        }
    }

}
