/*
 * Holds one band's list of feed stories and keeps it current from two sources: a sync hands in the
 * newest page through updateFromSync, which replaces the list outright, and loadOlderStories
 * fetches the page before the last held story in the background and appends it. Whenever the list
 * changes, the field is given a different list object rather than being edited in place, so a
 * finishing load can tell by reference whether a sync came in meanwhile. Observers of the feed's
 * observable get null on a change or the Throwable of a failed load, and mLoading keeps at most
 * one older-page load in flight.
 */
package com.mivevex.artistapp.data;

import android.os.AsyncTask;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.util.ObjectUtils;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The band's activity feed: the newest stories come with each sync, older ones page in on demand.
 */
public class ActivityFeed {
    static final WeakObservable mStoriesObservable = new WeakObservable("ActivityFeed.stories");

    private final long mBandID;
    private final WeakObservable mObservable = new WeakObservable("ActivityFeed.feed");
    /**
     * Starts as an empty list so that getStories and the emptiness check in loadOlderStories work
     * before the first sync; the shown code only reassigns it and never edits it in place.
     */
    private List<Story> mStories = Collections.emptyList();
    private boolean mHasMore;
    private boolean mLoading;

    ActivityFeed(long bandID) {
        mBandID = bandID;
    }

    /**
     * Returns whether the newest stories changed; observers are notified with null then.
     */
    boolean updateFromSync(SyncActivityFeed feed) {
        // A null story list from the sync counts as empty, so a sync without stories over an empty
        // feed reports no change.
        List<Story> stories = feed.mStories == null ? Collections.<Story>emptyList() : feed.mStories;
        // List equality goes through Story.equals, which compares only id and text, so a story
        // whose date or image alone changed is not seen as a change.
        if (stories.equals(mStories)) {
            return false;
        }
        mStories = stories;
        mHasMore = feed.mHasMore;
        mObservable.notifyObservers(null);
        return true;
    }

    public List<Story> getStories() {
        // Because the field is reassigned rather than edited, a view taken earlier keeps showing
        // the list that was current when it was taken.
        return Collections.unmodifiableList(mStories);
    }

    public boolean hasMore() {
        return mHasMore;
    }

    /**
     * Notified with null when the stories change, or with the Throwable of a failed load.
     */
    public WeakObservable getObservable() {
        return mObservable;
    }

    /**
     * Appends the stories older than the last one (activity_feed).
     */
    public void loadOlderStories() {
        // The page cursor is the last story's id, so an empty feed has nothing to page from.
        if (mLoading || !mHasMore || mStories.isEmpty()) {
            return;
        }
        mLoading = true;
        // For held ids [30, 29, 25], the request asks for stories before 25; the list reference is
        // kept so the result can detect a sync that replaced the list.
        final long beforeID = mStories.get(mStories.size() - 1).mId;
        final List<Story> baseStories = mStories;
        new SafeAsyncTask<SyncActivityFeed>() {
            @Override
            protected SyncActivityFeed doInBackground() throws Exception {
                return ArtistAppModules.getSyncModule().activityFeed(mBandID, beforeID).call().activityFeed;
            }

            @Override
            protected void onPostExecute(SyncActivityFeed feed) {
                mLoading = false;
                // On failure the list stays as it was and observers get the Throwable; mLoading
                // was already cleared, so a later call can retry.
                if (mThrowable != null) {
                    mObservable.notifyObservers(mThrowable);
                    return;
                }
                // A sync replaced the list while this page loaded, so the page may not follow the
                // new last story; it is dropped, and a new load starts from the new list if that
                // list still has more.
                if (mStories != baseStories) {
                    loadOlderStories();
                    return;
                }
                // A copy is appended to, so the previous list, and any view of it, stays
                // unchanged; stories from the page are not checked against those already held.
                List<Story> stories = new ArrayList<Story>(mStories);
                if (feed.mStories != null) {
                    stories.addAll(feed.mStories);
                }
                mStories = stories;
                mHasMore = feed.mHasMore;
                mObservable.notifyObservers(null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class SyncActivityFeed {
        private List<Story> mStories;
        private boolean mHasMore;
    }

    /**
     * One event of the feed.
     */
    public static class Story {
        private long mId;
        private Date mDate;
        private String mText;
        private ImageId mFanImageId;

        public Date getDate() {
            return mDate;
        }

        public String getText() {
            return mText;
        }

        public ImageId getImageId() {
            return mFanImageId;
        }

        @Override
        public boolean equals(Object o) {
            // Matches by id and text; hashCode uses only the id, which stays consistent because
            // equal stories share an id.
            return (o instanceof Story) && mId == ((Story)o).mId && ObjectUtils.areEqual(mText, ((Story)o).mText);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashCodeOf(Story.class, mId);
        }
    }

    /**
     * What an event (a push or a story) points at.
     */
    public static class EventData {
        private Long mBandId;
        private boolean mIsDm;
        private Long mFanId;
        private String mFanName;
        private ImageId mFanImageId;
        private String mToken;
        private String mEmail;
        private Long mPackageId;

        /**
         * Reads the push data keys (ArtistPushNotifications.DATA_KEYS); missing keys stay null.
         */
        public static EventData parse(Map<String, String> data) {
            EventData eventData = new EventData();
            eventData.mBandId = parseLong(data.get("band_id"));
            String isDm = data.get("is_dm");
            // True for "true" in any letter case or for "1"; any other value, or a missing key,
            // gives false.
            eventData.mIsDm = "true".equalsIgnoreCase(isDm) || "1".equals(isDm);
            eventData.mFanId = parseLong(data.get("fan_id"));
            eventData.mFanName = data.get("fan_name");
            eventData.mFanImageId = ImageId.parse(data.get("fan_image_id"));
            eventData.mToken = data.get("token");
            eventData.mEmail = data.get("email");
            eventData.mPackageId = parseLong(data.get("package_id"));
            return eventData;
        }

        /**
         * A missing or non-numeric value, such as "12a", gives null instead of throwing.
         */
        private static Long parseLong(String value) {
            try {
                return value == null ? null : Long.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public Long getBandId() {
            return mBandId;
        }

        public boolean isDm() {
            return mIsDm;
        }

        public Long getFanId() {
            return mFanId;
        }

        public String getFanName() {
            return mFanName;
        }

        public ImageId getFanImageId() {
            return mFanImageId;
        }

        public String getToken() {
            return mToken;
        }

        public String getEmail() {
            return mEmail;
        }

        public Long getPackageId() {
            return mPackageId;
        }

        @Override
        public String toString() {
            // Leaves out the fan name and image id.
            return "<EventData band:" + mBandId + " dm:" + mIsDm + " fan:" + mFanId + " token:" + mToken
                + " email:" + mEmail + " package:" + mPackageId + ">";
        }
    }
}
