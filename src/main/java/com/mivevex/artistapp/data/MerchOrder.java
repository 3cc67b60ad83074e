/*
 * Holds one merch order and its nested item, address and fan types. Shipping state lives on each
 * item: items() splits mItems by whether mShipDate is null, getLatestShipDate picks the newest of
 * those dates, and the package-private setShipDate sets or clears dates by sale item ID. The
 * address used for shipping comes from getMergedAddress, which prefers the override over the
 * buyer's original. Equality and hashing depend on mPaymentID alone, so two snapshots of one
 * payment compare equal.
 */
package com.mivevex.artistapp.data;

import com.google.gson.annotations.SerializedName;
import com.mivevex.shared.data.Country;
import com.mivevex.shared.image.ImageId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One payment with merch to ship, as read by Gson from merch_orders. An item is shipped once it
 * has a ship date. Equal orders have the same payment ID.
 */
public class MerchOrder {
    private long mPaymentID;
    private Date mSoldDate;
    /**
     * Each item's own mShipDate, not a field of the order, decides whether that item counts as
     * shipped.
     */
    private List<Item> mItems;
    private Address mOriginalAddress;
    /**
     * Stays null until the band overrides the address; getMergedAddress falls back to
     * mOriginalAddress while it is null.
     */
    private Address mOverrideAddress;
    private Fan mFan;
    private String mEmail;
    private String mLoveNote;
    private String mPaypalNote;
    private boolean mIsPaymentPending;

    public static class Item {
        private long mSaleItemID;
        private ImageId mImageID;
        private ImageId mAlbumArtID;
        private int mQuantity;
        private String mFullTitle;
        private String mArtist;
        private String mOption;
        private boolean mIsPreorder;
        private Date mReleaseDate;
        /**
         * Null while unshipped; only the outer class reads or writes it, through items(),
         * getLatestShipDate and setShipDate, since Item has no getter for it.
         */
        private Date mShipDate;
        private String mShipNotes;

        public long getSaleItemID() { return mSaleItemID; }
        public ImageId getImageID() { return mImageID; }
        public ImageId getAlbumArtID() { return mAlbumArtID; }
        public int getQuantity() { return mQuantity; }
        public String getFullTitle() { return mFullTitle; }
        public String getArtist() { return mArtist; }
        public String getOption() { return mOption; }
        public boolean isPreorder() { return mIsPreorder; }
        public Date getReleaseDate() { return mReleaseDate; }
    }

    /** A ship-to address; the country is held as its code. */
    public static class Address implements Country.Address {
        protected String mName;
        @SerializedName("street1") protected String mStreet1;
        @SerializedName("street2") protected String mStreet2;
        protected String mCity;
        protected String mState;
        protected String mZip;
        /**
         * Holds a country code; getCountry turns it into a Country and falls back to Country.US
         * whenever Country.get returns null for it.
         */
        protected String mCountry;
        protected String mPhone;

        /**
         * Leaves every field null; MutableAddress calls it implicitly before copying fields in.
         */
        Address() {
        }

        public String getName() {
            return mName;
        }

        public String getPhone() {
            return mPhone;
        }

        public Country getCountry() {
            Country country = Country.get(mCountry);
            return country == null ? Country.US : country;
        }

        /** The lines below the name, in the country's format. */
        public String getFormattedAddress() {
            // Goes through getCountry, so an address whose code Country.get does not resolve is
            // formatted with the US format.
            return getCountry().getAddressFormat().formatAddress(this);
        }

        @Override
        public String getTokenValue(Country.AddressFormat.Token token) {
            switch (token) {
                case NAME: return mName;
                case STREET1: return mStreet1;
                case STREET2: return mStreet2;
                case CITY: return mCity;
                case STATE: return mState;
                case ZIP: return mZip;
                // Any token without its own case returns the country code; the phone has no token
                // case and is reached only through getPhone.
                default: return mCountry;
            }
        }
    }

    /** A copy of an address that the address editor changes token by token. */
    public static class MutableAddress extends Address {
        /**
         * Copies all eight fields, phone included, so edits through setTokenValue change the copy
         * and leave the source address as it was.
         */
        public MutableAddress(Address address) {
            mName = address.mName;
            mStreet1 = address.mStreet1;
            mStreet2 = address.mStreet2;
            mCity = address.mCity;
            mState = address.mState;
            mZip = address.mZip;
            mCountry = address.mCountry;
            mPhone = address.mPhone;
        }

        public void setTokenValue(Country.AddressFormat.Token token, String value) {
            switch (token) {
                case NAME: mName = value; break;
                case STREET1: mStreet1 = value; break;
                case STREET2: mStreet2 = value; break;
                case CITY: mCity = value; break;
                case STATE: mState = value; break;
                case ZIP: mZip = value; break;
                // Mirrors getTokenValue: any other token writes the country code, so getCountry
                // and getFormattedAddress follow the new value.
                default: mCountry = value; break;
            }
        }
    }

    public static class Fan {
        private long mID;
        private String mName;
        private ImageId mImageID;

        public long getID() { return mID; }
        public String getName() { return mName; }
        public ImageId getImageID() { return mImageID; }
    }

    public long getPaymentID() { return mPaymentID; }
    public Date getSoldDate() { return mSoldDate; }
    public Fan getFan() { return mFan; }
    public String getEmail() { return mEmail; }
    public String getLoveNote() { return mLoveNote; }
    public String getPaypalNote() { return mPaypalNote; }
    public boolean isPaymentPending() { return mIsPaymentPending; }
    public Address getOriginalAddress() { return mOriginalAddress; }

    /** Null unless the band has overridden the buyer's address. */
    public Address getOverrideAddress() {
        return mOverrideAddress;
    }

    /** Null goes back to the original address. */
    public void setOverrideAddress(Address address) {
        mOverrideAddress = address;
    }

    /**
     * Override first, original otherwise; with both null the result is null.
     */
    public Address getMergedAddress() {
        return mOverrideAddress != null ? mOverrideAddress : mOriginalAddress;
    }

    public Item[] getShippedItems() {
        return items(true);
    }

    public Item[] getUnshippedItems() {
        return items(false);
    }

    /**
     * Keeps the order of mItems, and each item lands in exactly one of the two arrays because the
     * only test is whether mShipDate is null; with no match the result is an empty array, not
     * null.
     */
    private Item[] items(boolean shipped) {
        List<Item> items = new ArrayList<>();
        for (Item item : mItems) {
            if ((item.mShipDate != null) == shipped) {
                items.add(item);
            }
        }
        return items.toArray(new Item[0]);
    }

    /** The ship date of the most recently shipped item, or null. */
    public Date getLatestShipDate() {
        Date latest = null;
        for (Item item : mItems) {
            // The strict after() keeps the first of equal dates; items shipped at times t1 and t3
            // plus one unshipped item give t3, and no shipped item leaves null.
            if (item.mShipDate != null && (latest == null || item.mShipDate.after(latest))) {
                latest = item.mShipDate;
            }
        }
        return latest;
    }

    /** The items' ship notes, one paragraph each. */
    public String getCombinedShipNotes() {
        StringBuilder notes = new StringBuilder();
        for (Item item : mItems) {
            if (item.mShipNotes != null && !item.mShipNotes.isEmpty()) {
                // The separator is added only once text exists, so notes "a", null, "" and "b"
                // join as "a", a blank line, then "b", and no notes give an empty string.
                notes.append(notes.length() > 0 ? "\n\n" : "").append(item.mShipNotes);
            }
        }
        return notes.toString();
    }

    /** Sets (or, with null, clears) the ship date of the given items. */
    void setShipDate(long[] saleItemIDs, Date shipDate) {
        // Every item is checked against every ID, so duplicate IDs are harmless, an ID matching no
        // item is ignored, and several items with the same sale item ID all change.
        for (Item item : mItems) {
            for (long id : saleItemIDs) {
                if (item.mSaleItemID == id) {
                    item.mShipDate = shipDate;
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Ship dates, items and addresses are not compared, so an order before and after shipping
        // still counts as the same order.
        return o instanceof MerchOrder && ((MerchOrder) o).mPaymentID == mPaymentID;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same value Long.hashCode gives, so it
        // agrees with equals.
        return (int) (mPaymentID ^ (mPaymentID >>> 32));
    }

    @Override
    public String toString() {
        return "#<MerchOrder " + mPaymentID + ">";
    }
}
