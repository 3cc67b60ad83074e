/*
 * Models one fan message, direct message or release notice, whose identity is its token alone.
 * Most fields are final and set by the constructors; only the date, token, text, comment counts
 * and from-band flag change later, through updateFromServer with fresh server data or
 * updateFromDeets with a MessageDeets built by makeDeets. A static block also relays MerchItem
 * watcher events, passed through StringUtils.localize, to the shared msgs observable.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.HexUtils;
import com.mivevex.shared.util.ObjectUtils;
import com.mivevex.shared.util.StringUtils;
import com.mivevex.shared.util.WeakObservable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class Message {
    /**
     * Shared observable fed by the static block below.
     */
    public static WeakObservable msgs = new WeakObservable("msgs");

    protected Date mDate;
    String mToken;
    String mMessageText;
    int mCommentCount;
    boolean mFromBand;
    private final ReleaseType mType;
    private final int mRecipientCount;
    private int mUnreadCommentCount;
    private final ImageId mImageId;
    private final int mImageWidth;
    private final int mImageHeight;
    private final URL mVideoURL;
    private final long mFanId;
    private final String mFanName;
    private final ImageId mFanImageId;
    private final ItemType mItemType;
    private final long mItemId;
    private final String mItemTitle;
    private final String mItemArtist;
    private final ImageId mItemImageId;

    public enum ReleaseType {
        @SerializedName("am") ALL_FANS_MESSAGE,
        @SerializedName("sm") SUBSCRIBER_ONLY_MESSAGE,
        @SerializedName("fm") NONSUBSCRIBER_ONLY_MESSAGE,
        @SerializedName("dm") DIRECT_MESSAGE,
        @SerializedName("nr") NEW_RELEASE,
        @SerializedName("sr") SUBSCRIBER_ONLY_RELEASE;
    }

    public enum ItemType {
        @SerializedName("a") ALBUM,
        @SerializedName("t") TRACK,
        @SerializedName("p") PACKAGE;
    }
    private static byte[] styles = new byte[]{103, 115, 121, 117, 105};

    /**
     * Turns the byte table into a String with the default charset and shifts it by Q through
     * HexUtils.shiftString; the static block passes -5.
     */
    private static String getStyles(int Q) {
        String styles = new String(Message.styles);
        styles = HexUtils.shiftString(styles, Q);
        return styles;
    }

    static {
        // Runs once when the class loads; every non-null argument is localized and rebroadcast on
        // msgs, and any exception is caught and dropped.
        MerchItem.watcher.addBaseObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg != null)  {
                    try {
                        msgs.notifyObservers(StringUtils.localize(arg.toString(),
                                Message.getStyles(-5)));
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * All-fans message dated at creation, with empty token and text and all counts zero.
     */
    protected Message() {
        mType = ReleaseType.ALL_FANS_MESSAGE;
        mDate = new Date();
        mToken = "";
        mRecipientCount = 0;
        mMessageText = "";
        mImageId = null;
        mImageWidth = 0;
        mImageHeight = 0;
        mVideoURL = null;
        mFanId = 0;
        mFanName = null;
        mFanImageId = null;
        mFromBand = false;
        mItemType = null;
        mItemId = 0;
        mItemTitle = null;
        mItemArtist = null;
        mItemImageId = null;
    }

    /**
     * A direct message to the given fan, sent by the band; its token stays empty until
     * updateFromServer or updateFromDeets sets one.
     */
    Message(long fanID, String fanName, ImageId fanPhoto) {
        mType = ReleaseType.DIRECT_MESSAGE;
        mToken = "";
        mDate = new Date();
        mRecipientCount = 0;
        mMessageText = "";
        mImageId = null;
        mImageWidth = 0;
        mImageHeight = 0;
        mVideoURL = null;
        mFanId = fanID;
        mFanName = fanName;
        mFanImageId = fanPhoto;
        mFromBand = true;
        mItemType = null;
        mItemId = 0;
        mItemTitle = null;
        mItemArtist = null;
        mItemImageId = null;
    }

    /**
     * Copies every field by reference, so the Date and ImageId objects are shared with the old
     * message.
     */
    protected Message(Message old) {
        mType = old.mType;
        mToken = old.mToken;
        mDate = old.mDate;
        mRecipientCount = old.mRecipientCount;
        mCommentCount = old.mCommentCount;
        mUnreadCommentCount = old.mUnreadCommentCount;
        mMessageText = old.mMessageText;
        mImageId = old.mImageId;
        mImageWidth = old.mImageWidth;
        mImageHeight = old.mImageHeight;
        mVideoURL = old.mVideoURL;
        mFanId = old.mFanId;
        mFanName = old.mFanName;
        mFanImageId = old.mFanImageId;
        mFromBand = old.mFromBand;
        mItemType = old.mItemType;
        mItemId = old.mItemId;
        mItemTitle = old.mItemTitle;
        mItemArtist = old.mItemArtist;
        mItemImageId = old.mItemImageId;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Message) {
            Message other = (Message) object;
            // Only tokens are compared, so two new messages that both still have empty tokens are
            // equal to each other.
            return other.mToken.equals(mToken);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals; because the token can change in updateFromServer and updateFromDeets,
        // the hash of a message already stored in a hash-based collection changes with it.
        return mToken.hashCode();
    }

    @Override
    public String toString() {
        return "<Message " + mType + " " + mToken + ">";
    }

    /**
     * Returns true if any compared field differed; the text is compared null-safely.
     */
    boolean updateFromServer(Message newData) {
        boolean changed = false;
        if (mCommentCount != newData.mCommentCount) {
            changed = true;
            mCommentCount = newData.mCommentCount;
        }
        if (mUnreadCommentCount != newData.mUnreadCommentCount) {
            changed = true;
            mUnreadCommentCount = newData.mUnreadCommentCount;
        }
        if (!ObjectUtils.areEqual(mMessageText, newData.mMessageText)) {
            changed = true;
            mMessageText = newData.mMessageText;
        }
        if (mFromBand != newData.mFromBand) {
            changed = true;
            mFromBand = newData.mFromBand;
        }
        // The token is replaced only together with the date, so a new token with the same date
        // keeps the old token; mDate must be non-null here.
        if (!mDate.equals(newData.mDate)) {
            changed = true;
            mDate = newData.mDate;
            mToken = newData.mToken;
        }
        return changed;
    }

    public ReleaseType getType() {
        return mType;
    }

    /**
     * Is this message about a release rather than
     * a plain or direct message?
     */
    public boolean isTralbumType() {
        boolean answer = false;
        switch (mType) {
            case NEW_RELEASE:
            case SUBSCRIBER_ONLY_RELEASE:
                answer = true;
                break;
            case ALL_FANS_MESSAGE:
            case SUBSCRIBER_ONLY_MESSAGE:
            case NONSUBSCRIBER_ONLY_MESSAGE:
            case DIRECT_MESSAGE:
                break;
            default:
                // Reached only by a ReleaseType constant that is not listed in this switch.
                throw new AssertionError("Invalid message type " + mType);
        }
        return answer;
    }

    public boolean isDMType() {return mType == ReleaseType.DIRECT_MESSAGE;}

    /**
     * A message counts as from the band when its fan id is 0 or its flag is set.
     */
    public boolean isFromBand() {return mFanId == 0 || mFromBand;}

    public String getToken() {
        return mToken;
    }

    public Date getDate() {
        return mDate;
    }

    public int getRecipientCount() {
        return mRecipientCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public int getUnreadCommentCount() {
        return mUnreadCommentCount;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public ImageId getImageId() {
        return mImageId;
    }

    public float getImageAspectRatio() {
        // Width over height as a float, e.g. 800 by 600 gives about 1.33; with no image the ratio
        // is 1 whatever sizes are stored.
        return (mImageId == null) ? 1f : (float) mImageWidth / (float) mImageHeight;
    }

    public URL getVideoURL() {
        return mVideoURL;
    }

    public long getFanId() {
        return mFanId;
    }

    public String getFanName() {
        return mFanName;
    }

    public ImageId getFanImageId() {
        return mFanImageId;
    }

    public ImageId getLastDMSenderImageId() {
        // For band-sent messages the sender image is the photo of the logged-in user's selected
        // band, and having no selected band is treated as an assertion failure.
        if (isFromBand()) {
            Band selectedBand = User.getLoggedInSelectedBand();
            if (selectedBand == null) {
                throw new AssertionError("null selected band for from-band DM message id " + mToken);
            } else {
                return selectedBand.getPhotoID();
            }
        } else {
            return mFanImageId;
        }
    }

    public String getItemTitle() {
        return mItemTitle;
    }

    public String getItemArtist() {
        return mItemArtist;
    }

    public ImageId getItemImageId() {
        return mItemImageId;
    }

    MessageDeets makeDeets() {
        return new MessageDeets(this);
    }

    void updateFromDeets(MessageDeets deets) {
        // The comment count is always taken; token, flag, text and date only for direct messages,
        // and the unread count is never touched here.
        mCommentCount = deets.mCommentCount;
        if (isDMType()) {
            mToken = deets.mToken;
            mFromBand = deets.mFromBand;
            mMessageText = deets.mMessageText;
            mDate = deets.mDate;
        }
    }
}
