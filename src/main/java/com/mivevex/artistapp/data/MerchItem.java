/*
 * Holds a band's merch item as summary fields read from the sync, and loads and edits its full
 * details. fetchDeets asks the merch module for the details on a background thread. It then
 * refreshes the known merch types and links the returned Deets back to this item before calling
 * back on the main thread. Each Deets setter runs an Update task: the server request runs in the
 * background, and on success the change is applied to the Deets and copied onto the item's
 * mirrored fields. The item's observable is then notified, and the caller's callback always
 * follows. Because every apply writes through that link, a Deets must come from fetchDeets before
 * any setter is used.
 */
package com.mivevex.artistapp.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.MerchItemsModule;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.io.ByteArrayOutputStream;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * A merch item of the band, as read by Gson from the sync's merch. Its details come from
 * merch_deets; each change made through them is sent to the server, and the item's observable is
 * notified when its own fields change.
 */
public class MerchItem {
    public static WeakObservable watcher = new WeakObservable("watcher");

    public enum Visibility {
        @SerializedName("public") PUBLIC,
        @SerializedName("private") PRIVATE,
        @SerializedName("subscriber_only") SUBSCRIBER_ONLY
    }

    public enum ShippingMode {
        @SerializedName("will_call") WILL_CALL,
        @SerializedName("no_shipping") NO_SHIPPING
    }

    public interface FetchDeetsCallback {
        void onFetchDeetsSuccess(Deets deets);
        void onFetchDeetsError(Throwable error);
    }

    /** Called on the main thread, with null on success. */
    public interface UpdateCallback {
        void onMerchItemUpdateCompleted(Throwable error);
    }

    private long mID;
    private String mFullTitle;
    private String mArtist;
    private long mTypeID;
    private ImageId mImageID;
    private Visibility mVisibility;
    /**
     * Transient, so Gson neither reads nor writes it; each item has its own observable that Deets
     * updates notify.
     */
    private final transient WeakObservable mObservable = new WeakObservable("merch item");

    /**
     * Private, so outside this class instances come from Gson reading the sync rather than from
     * callers.
     */
    private MerchItem() {
    }

    public long getID() { return mID; }
    public String getFullTitle() { return mFullTitle; }
    /**
     * Looked up on every call, so it follows changes to the known types and gives null for an ID
     * that is not among them.
     */
    public MerchType getType() { return findType(mTypeID); }
    public ImageId getImageID() { return mImageID; }
    public Visibility getVisibility() { return mVisibility; }
    public WeakObservable getObservable() { return mObservable; }

    /** The known type with that ID, or null. */
    static MerchType findType(long typeID) {
        // Searches the music types first, then the others, and returns the first match.
        for (boolean music : new boolean[] {true, false}) {
            for (MerchType type : MerchType.getTypes(music)) {
                if (type.getID() == typeID) {
                    return type;
                }
            }
        }
        return null;
    }

    public String getArtistAndTypeString() {
        MerchType merchType = getType();
        String type = merchType == null ? "" : merchType.getName();
        // E.g. artist "Echo" and type "Poster" give "Echo · Poster". With no artist the result is
        // just "Poster". With an unknown type the type part is an empty string.
        return mArtist == null || mArtist.isEmpty() ? type : mArtist + " \u00b7 " + type;
    }

    /** lowercaseTerms must already be lower case. */
    public boolean matchesSearchString(String lowercaseTerms) {
        // The combined string can also match terms that span the artist and the type, such as
        // "echo · poster".
        return contains(mFullTitle, lowercaseTerms) || contains(mArtist, lowercaseTerms)
            || contains(getArtistAndTypeString(), lowercaseTerms);
    }

    private static boolean contains(String text, String lowercaseTerms) {
        return text != null && text.toLowerCase().contains(lowercaseTerms);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MerchItem)) {
            return false;
        }
        MerchItem other = (MerchItem) o;
        // Compares only the summary fields that Deets updates can change, so a changed copy of an
        // item is not equal to its old one.
        return mID == other.mID && equal(mFullTitle, other.mFullTitle) && equal(mArtist, other.mArtist)
            && equal(mImageID, other.mImageID) && mVisibility == other.mVisibility && mTypeID == other.mTypeID;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into an int. Equal items share mID, so they also share a hash code.
        return (int) (mID ^ (mID >>> 32));
    }

    /** Calls back on the main thread. */
    public void fetchDeets(final FetchDeetsCallback callback) {
        // The band is read on the calling thread when the fetch starts, not when the request runs.
        final long bandID = User.getLoggedInSelectedBand().getID();
        new SafeAsyncTask<MerchItemsModule.MerchDeetsResponse>() {
            @Override
            protected MerchItemsModule.MerchDeetsResponse doInBackground() throws Exception {
                return ArtistAppModules.getMerchItemsModule().merchDeets(bandID, mID).call();
            }

            @Override
            protected void onPostExecute(MerchItemsModule.MerchDeetsResponse response) {
                // On failure only the error callback runs, and the known types are left as they
                // were.
                if (mThrowable != null) {
                    callback.onFetchDeetsError(mThrowable);
                    return;
                }
                // The types are refreshed before the details are handed over, so getType on the
                // new Deets can resolve types that came with this response.
                MerchType.updateTypes(response.getTypes());
                Deets deets = response.getDeets();
                // The only place the back-reference is set; every setter's apply and setImageIDs
                // write through it.
                deets.mItem = MerchItem.this;
                callback.onFetchDeetsSuccess(deets);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Stock of the item at one shipping origin; a null quantity is unlimited. */
    public static class InventoryRegion {
        private String mOrigin;
        private String mOriginName;
        private Integer mQuantityAvailable;
        private int mQuantitySold;

        public String getOrigin() { return mOrigin; }
        public String getOriginName() { return mOriginName; }
        public Integer getQuantityAvailable() { return mQuantityAvailable; }
        public int getQuantitySold() { return mQuantitySold; }
    }

    /** A shipping destination with its prices in minor units of the item's currency. */
    public static class ShippingRegion {
        /**
         * These fields have no getters here; the regions travel as a whole list through
         * setShipping.
         */
        private String mRegion;
        private long mPrice;
        private long mAdditionalPrice;
    }

    /** The editable details of the item; amounts are in minor units of its currency. */
    public static class Deets {
        private long mBandID;
        private long mID;
        private String mTitle;
        private String mDescription;
        private String mAlbumTitle;
        private Currency mCurrency;
        private long mPrice;
        private long mMinPrice;
        private long mMaxPrice;
        private boolean mIsNYP;
        private long mTypeID;
        private Visibility mVisibility;
        private boolean mCanSetQuantityAvailable;
        private List<InventoryRegion> mInventoryRegions;
        private ShippingMode mShippingMode;
        private long mMinShippingPrice;
        private long mMaxShippingPrice;
        private List<ShippingRegion> mShippingRegions;
        private int mFulfillmentDays;
        private Date mReleaseDate;
        private boolean mShippingException;
        private List<ImageId> mImageIDs;
        /**
         * Transient back-reference to the summary item, so the summary item's fields can be
         * updated alongside these details.
         */
        private transient MerchItem mItem;

        public long getBandID() { return mBandID; }
        public long getID() { return mID; }
        public String getTitle() { return mTitle; }
        public String getDescription() { return mDescription; }
        public String getAlbumTitle() { return mAlbumTitle; }
        public Currency getCurrency() { return mCurrency; }
        public Money getPriceMoney() { return new Money(mPrice, mCurrency); }
        public long getMinPrice() { return mMinPrice; }
        public long getMaxPrice() { return mMaxPrice; }
        public boolean isNYP() { return mIsNYP; }
        public MerchType getType() { return findType(mTypeID); }
        public Visibility getVisibility() { return mVisibility; }
        public boolean canSetQuantityAvailable() { return mCanSetQuantityAvailable; }
        public List<InventoryRegion> getInventoryRegions() { return mInventoryRegions; }
        /** Null when the item ships at its regions' prices. */
        public ShippingMode getShippingMode() { return mShippingMode; }
        public List<ShippingRegion> getShippingRegions() { return mShippingRegions; }
        public int getFulfillmentDays() { return mFulfillmentDays; }
        public Date getReleaseDate() { return mReleaseDate; }
        public boolean isShippingException() { return mShippingException; }
        public List<ImageId> getImageIDs() { return mImageIDs; }

        /** Visibility can change once the item has an image. */
        public boolean canEditVisibility() {
            // Expects mImageIDs to be present; an empty list means the item has no image, so its
            // visibility stays fixed.
            return !mImageIDs.isEmpty();
        }

        /** The primary image, or null. */
        public ImageId getImageID() {
            return mImageIDs.isEmpty() ? null : mImageIDs.get(0);
        }

        public InventoryRegion findInventoryRegion(String origin) {
            for (InventoryRegion region : mInventoryRegions) {
                // Returns the first region whose origin equals the given one, or null when none
                // does.
                if (region.mOrigin.equals(origin)) {
                    return region;
                }
            }
            return null;
        }

        public Money getMinShippingPrice() {
            return new Money(mMinShippingPrice, mCurrency);
        }

        public Money getMaxShippingPrice() {
            return new Money(mMaxShippingPrice, mCurrency);
        }

        public void setTitle(final String title, UpdateCallback callback) {
            // The local fields change only inside apply, after the server has accepted the title.
            // A failed request leaves both the Deets and the item unchanged.
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchTitle(Deets.this, title).call();
                }

                void apply(Object response) {
                    mTitle = title;
                    // Also copied onto the summary item so that lists and searches show the new
                    // title.
                    mItem.mFullTitle = title;
                }
            }.start();
        }

        public void setDescription(final String description, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchDescription(Deets.this, description).call();
                }

                void apply(Object response) {
                    mDescription = description;
                }
            }.start();
        }

        public void setPrice(final Money price, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchPrice(Deets.this, price).call();
                }

                void apply(Object response) {
                    // Only the amount is stored; the currency stays mCurrency, so the price is
                    // expected in the item's own currency.
                    mPrice = price.amount;
                }
            }.start();
        }

        public void setNYP(final boolean nyp, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchNYP(Deets.this, nyp).call();
                }

                void apply(Object response) {
                    mIsNYP = nyp;
                }
            }.start();
        }

        /** A null quantity is unlimited. */
        public void setQuantityAvailable(final InventoryRegion region, final Integer quantity, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchQuantityAvailable(Deets.this, region, quantity).call();
                }

                void apply(Object response) {
                    // Changes the given region object in place, so it is expected to be one of
                    // this item's inventory regions.
                    region.mQuantityAvailable = quantity;
                }
            }.start();
        }

        /** typeID is one of the types of the item's group (music or not). */
        public void setTypeID(final long typeID, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchType(Deets.this, typeID).call();
                }

                void apply(Object response) {
                    mTypeID = typeID;
                    // Mirrored onto the item so that its getType and its string of artist and type
                    // follow the change.
                    mItem.mTypeID = typeID;
                }
            }.start();
        }

        public void setVisibility(final Visibility visibility, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchVisibility(Deets.this, visibility).call();
                }

                void apply(Object response) {
                    mVisibility = visibility;
                    mItem.mVisibility = visibility;
                }
            }.start();
        }

        public void setShipping(final int fulfillmentDays, final Date releaseDate, final boolean shippingException,
                                final List<ShippingRegion> regions, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.setMerchShipping(Deets.this, fulfillmentDays, releaseDate, shippingException, regions).call();
                }

                void apply(Object response) {
                    mFulfillmentDays = fulfillmentDays;
                    mReleaseDate = releaseDate;
                    mShippingException = shippingException;
                    // Stores the caller's list itself, so later changes to that list show up in
                    // these details.
                    mShippingRegions = regions;
                }
            }.start();
        }

        public void deleteImageId(final ImageId imageId, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    return module.deleteMerchItemImage(Deets.this, imageId).call();
                }

                void apply(Object response) {
                    // The server answers with the item's full image list after the delete, and
                    // that list replaces the local one.
                    setImageIDs(((MerchItemsModule.UpdateMerchImageResponse) response).getImageIds());
                }
            }.start();
        }

        /** Uploads the image, then adds it, or puts it in the place of replaceId when not null. */
        public void uploadImage(final Bitmap image, final ImageId replaceId, UpdateCallback callback) {
            new Update(callback) {
                Object request(MerchItemsModule module) throws Exception {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    // Compressed to JPEG at quality 90 in memory; this runs in the background,
                    // because request is called from doInBackground.
                    image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    UploadModule.UploadResponse upload = API.getInstance().upload
                        .uploadFile("file", "merch.jpg", "image/jpeg", jpeg.toByteArray()).call();
                    // The image is attached only after the upload succeeds. If the upload throws,
                    // addMerchImage never runs and the callback gets the error.
                    return module.addMerchImage(Deets.this, upload, replaceId).call();
                }

                void apply(Object response) {
                    setImageIDs(((MerchItemsModule.UpdateMerchImageResponse) response).getImageIds());
                }
            }.start();
        }

        private void setImageIDs(List<ImageId> imageIDs) {
            mImageIDs = imageIDs;
            // The item's image follows the first entry of the list and becomes null when the list
            // is empty.
            mItem.mImageID = getImageID();
        }

        /** Sends one change; on success applies it and notifies the item, then calls back. */
        private abstract class Update extends SafeAsyncTask<Object> {
            private final UpdateCallback mCallback;

            Update(UpdateCallback callback) {
                mCallback = callback;
            }

            abstract Object request(MerchItemsModule module) throws Exception;

            abstract void apply(Object response);

            /**
             * Runs on the shared thread pool, so several updates can be in flight at once and may
             * finish in any order.
             */
            void start() {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            protected Object doInBackground() throws Exception {
                // Runs on a background thread; the subclass's request does the network work here.
                return request(ArtistAppModules.getMerchItemsModule());
            }

            @Override
            protected void onPostExecute(Object response) {
                // The change is applied and observers notified only on success. The callback runs
                // in every case after that, with null or the error.
                if (mThrowable == null) {
                    apply(response);
                    mItem.mObservable.notifyObservers(mItem);
                }
                mCallback.onMerchItemUpdateCompleted(mThrowable);
            }
        }
    }
}
