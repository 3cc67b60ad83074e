package com.mivevex.artistapp.data;

import com.google.gson.annotations.SerializedName;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;

import java.net.URL;
import java.util.Currency;

/**
 * One row of a stats table, as read by Gson from stats_plays (Plays) and stats_sales (Sales).
 */
public abstract class ItemStats {

    public enum Type {
        @SerializedName("album") ALBUM,
        @SerializedName("track") TRACK,
        @SerializedName("package") PACKAGE,
        @SerializedName("bundle") BUNDLE
    }

    private String mArtist;
    private ImageId mArtID;

    public String getArtist() {
        return mArtist;
    }

    public ImageId getArtID() {
        return mArtID;
    }

    /** Plays of a release, or of one of its tracks. */
    public static class Plays extends ItemStats {
        private String mTitle;
        private int mListeners;
        private int mPlayComplete;
        private int mPlayPartials;
        private int mPlaySkips;
        private Plays[] mTracks;

        public String getTitle() {
            return mTitle;
        }

        public int getListeners() {
            return mListeners;
        }

        public int getPlayComplete() {
            return mPlayComplete;
        }

        public int getPlayPartials() {
            return mPlayPartials;
        }

        public int getPlaySkips() {
            return mPlaySkips;
        }

        /** Complete, partial and skipped plays together. */
        public int getPlayTotal() {
            return mPlayComplete + mPlayPartials + mPlaySkips;
        }

        /** Null for a single track. */
        public Plays[] getTracks() {
            return mTracks;
        }

        /** The track with the most plays, or null without tracks. */
        public Plays getMostPlayedTrack() {
            Plays most = null;
            if (mTracks != null) {
                for (Plays track : mTracks) {
                    if (most == null || track.getPlayTotal() > most.getPlayTotal()) {
                        most = track;
                    }
                }
            }
            return most;
        }
    }

    /** Sales of one item; amounts are in minor units of the currency. */
    public static class Sales extends ItemStats {
        private static final SalesReferer[] NO_REFERERS = new SalesReferer[0];

        private String mFullTitle;
        private Type mType;
        private int mQuantity;
        private long mSubtotal;
        private long mTax;
        private long mShipping;
        private Currency mCurrency;
        private SalesReferer[] mReferers;

        public String getFullTitle() {
            return mFullTitle;
        }

        public Type getType() {
            return mType;
        }

        public int getQuantity() {
            return mQuantity;
        }

        public Money getSubtotal() {
            return new Money(mSubtotal, mCurrency);
        }

        public Money getTax() {
            return new Money(mTax, mCurrency);
        }

        public Money getShipping() {
            return new Money(mShipping, mCurrency);
        }

        public Currency getCurrency() {
            return mCurrency;
        }

        public SalesReferer[] getReferers() {
            return mReferers == null ? NO_REFERERS : mReferers;
        }
    }

    /** Where the sales of an item came from; a null host means unknown. */
    public static class SalesReferer {
        private String mHost;
        private String mTerms;
        private long mSubtotal;
        private int mSales;
        private URL mUrl;

        public String getHost() {
            return mHost;
        }

        public String getTerms() {
            return mTerms;
        }

        public long getSubtotal() {
            return mSubtotal;
        }

        public int getSales() {
            return mSales;
        }

        public URL getURL() {
            return mUrl;
        }
    }
}
