/*
 * Keeps one band's messages, newest first, in a single list that is edited in place and handed out
 * directly by getMessages. updateFromSync merges the sync's newest page into it, loadOlderMessages
 * appends older pages, and posting, deleting and opening threads change it from the results of
 * background tasks, which are applied in their onPostExecute. indexOf decides identity and treats
 * every DM of one fan as one thread. Most changes reach observers as an UpdateInfo, either a full
 * reset or the changed indices, but loadOlderMessages and deleteMessage report only through their
 * callbacks.
 */
package com.mivevex.artistapp.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.ArtistAppMessagesModule;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The band's messages, newest first: the first page comes with the sync, older pages from
 * list_messages. The observable is notified on the main thread, always with an UpdateInfo.
 */
public class BandMessages {

    /** The messages part of a sync or list_messages answer. */
    public static class SyncMessages {
        private List<Message> mMessages;
        private boolean mHasMore;
    }

    /** A full reset, or the indices of messages that changed in place (may be null). */
    public static class UpdateInfo {
        private final boolean mFullReset;
        /**
         * Indices are positions in the list after the change; null with a full reset.
         */
        private final List<Integer> mUpdatedIndices;

        private UpdateInfo(boolean fullReset, List<Integer> updatedIndices) {
            mFullReset = fullReset;
            mUpdatedIndices = updatedIndices;
        }

        public boolean isFullReset() {
            return mFullReset;
        }

        public List<Integer> getUpdatedIndices() {
            return mUpdatedIndices;
        }
    }

    public interface LoadOlderCallback {
        void onLoadedOlderMessages(int addedCount, Throwable error);
    }

    public interface GetMessageDeetsCallback {
        void onMessageDeets(MessageDeets deets, Throwable t);
    }

    public interface DeleteMessageCallback {
        void onDeletedMessage(String token, Throwable t);
    }

    public interface PostMessageCallback {
        void onPostedMessage(Throwable error);
    }

    private final long mBandID;
    private final WeakObservable mObservable = new WeakObservable("band messages");
    /**
     * The same instance for the object's whole life, so a snapshot meant for deletedMessageIndices
     * has to be a copy.
     */
    private final List<Message> mMessages = new ArrayList<>();
    private boolean mHasMore;
    private boolean mLoadingOlder;

    BandMessages(long bandID) {
        mBandID = bandID;
    }

    public List<Message> getMessages() {
        return mMessages;
    }

    public WeakObservable getObservable() {
        return mObservable;
    }

    public boolean hasMore() {
        return mHasMore;
    }

    /** Indices, ascending, of the messages of oldSnapshot that are no longer held. */
    public List<Integer> deletedMessageIndices(List<Message> oldSnapshot) {
        List<Integer> deleted = new ArrayList<>();
        for (int i = 0; i < oldSnapshot.size(); i++) {
            // Uses Message.equals, not the DM thread matching of indexOf; for snapshot [A, B, C]
            // and held [A, C] the result is [1].
            if (!mMessages.contains(oldSnapshot.get(i))) {
                deleted.add(i);
            }
        }
        return deleted;
    }

    /** A DM thread is one message per fan, whose token follows its latest comment. */
    private int indexOf(Message message) {
        for (int i = 0; i < mMessages.size(); i++) {
            Message m = mMessages.get(i);
            // A DM matches any held DM of the same fan even if its token differs; other messages
            // match by equals, and a DM never matches a non-DM.
            if (message.isDMType() ? m.isDMType() && m.getFanId() == message.getFanId() : m.equals(message)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Merges the sync's newest page: known messages are updated in place, new ones taken, and
     * loaded older messages kept behind the page. Returns true when anything changed.
     */
    boolean updateFromSync(SyncMessages sync) {
        List<Message> merged = new ArrayList<>();
        List<Integer> updated = new ArrayList<>();
        for (Message incoming : sync.mMessages) {
            int index = indexOf(incoming);
            // A known message keeps its held instance, updated from the incoming one, so screens
            // holding that object see the change.
            Message message = index < 0 ? incoming : mMessages.get(index);
            if (index >= 0 && message.updateFromServer(incoming)) {
                // The index recorded is the message's position in the merged list, which is
                // merged.size() before it is added.
                updated.add(merged.size());
            }
            merged.add(message);
        }
        boolean keptOlder = false;
        // Held messages outside the page and dated before its oldest message are kept after it in
        // their held order, so older pages survive a sync; held messages not older than that date
        // are dropped, and an empty page drops everything.
        if (!merged.isEmpty()) {
            Date oldest = merged.get(merged.size() - 1).getDate();
            for (Message message : mMessages) {
                if (!merged.contains(message) && message.getDate().before(oldest)) {
                    merged.add(message);
                    keptOlder = true;
                }
            }
        }
        // sameInstances only runs when the lists are equal, so both have the same size and its
        // indexing stays in range.
        boolean reset = !merged.equals(mMessages) || !sameInstances(merged);
        mMessages.clear();
        mMessages.addAll(merged);
        // Once older pages were kept, the sync's flag no longer describes what follows the end of
        // the list, so the earlier flag stands.
        mHasMore = keptOlder ? mHasMore : sync.mHasMore;
        if (reset) {
            mObservable.notifyObservers(new UpdateInfo(true, null));
        } else if (!updated.isEmpty()) {
            mObservable.notifyObservers(new UpdateInfo(false, updated));
        }
        return reset || !updated.isEmpty();
    }

    private boolean sameInstances(List<Message> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != mMessages.get(i)) {
                return false;
            }
        }
        return true;
    }

    /** Loads the page before the last held message; does nothing while loading or at the end. */
    public void loadOlderMessages(final LoadOlderCallback callback) {
        // mHasMore is false until a sync sets it, and the callback is not called at all when the
        // load is skipped.
        if (mLoadingOlder || !mHasMore) {
            return;
        }
        mLoadingOlder = true;
        // The token of the last held message is the page cursor; an empty list sends null.
        final String beforeToken = mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1).getToken();
        new SafeAsyncTask<SyncMessages>() {
            @Override
            protected SyncMessages doInBackground() throws Exception {
                return ArtistAppModules.getMessagesModule().listMessages(mBandID, beforeToken).call().messages;
            }

            @Override
            protected void onPostExecute(SyncMessages older) {
                mLoadingOlder = false;
                if (mThrowable != null) {
                    callback.onLoadedOlderMessages(0, mThrowable);
                    return;
                }
                int added = 0;
                // Messages already held, for example ones a sync brought in meanwhile, are
                // skipped, and only the remainder counts toward added; the observable is not
                // notified.
                for (Message message : older.mMessages) {
                    if (indexOf(message) < 0) {
                        mMessages.add(message);
                        added++;
                    }
                }
                mHasMore = older.mHasMore;
                callback.onLoadedOlderMessages(added, null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes fan id 0, so a null result stays null instead of becoming an empty thread.
     */
    public void getMessageDeets(final String token, GetMessageDeetsCallback callback) {
        new DeetsTask(callback, 0, null, null) {
            @Override
            protected MessageDeets doInBackground() throws Exception {
                return ArtistAppModules.getMessagesModule().messageDeets(mBandID, token).call().getMessageDeets();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A fan without a DM thread yet gets a new, empty one. */
    public void getDMDeets(final long fanId, String fanName, ImageId fanImageId, GetMessageDeetsCallback callback) {
        new DeetsTask(callback, fanId, fanName, fanImageId) {
            @Override
            protected MessageDeets doInBackground() throws Exception {
                return ArtistAppModules.getMessagesModule().dmDeets(mBandID, fanId).call().getMessageDeets();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private abstract static class DeetsTask extends SafeAsyncTask<MessageDeets> {
        private final GetMessageDeetsCallback mCallback;
        private final long mFanId;
        private final String mFanName;
        private final ImageId mFanImageId;

        DeetsTask(GetMessageDeetsCallback callback, long fanId, String fanName, ImageId fanImageId) {
            mCallback = callback;
            mFanId = fanId;
            mFanName = fanName;
            mFanImageId = fanImageId;
        }

        @Override
        protected void onPostExecute(MessageDeets deets) {
            // On success a result is finished by initializeFromGsonDeserialization; a null result
            // for a nonzero fan becomes a new, empty thread for that fan. On failure the result
            // goes out unchanged along with the Throwable.
            if (mThrowable == null) {
                if (deets != null) {
                    deets.initializeFromGsonDeserialization();
                } else if (mFanId != 0) {
                    deets = new MessageDeets(mFanId, mFanName, mFanImageId);
                }
            }
            mCallback.onMessageDeets(deets, mThrowable);
        }
    }

    public void deleteMessage(final String token, final DeleteMessageCallback callback) {
        new SafeAsyncTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                ArtistAppModules.getMessagesModule().deleteMessage(mBandID, token).call();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mThrowable == null) {
                    // Walking backwards keeps the indices still to be visited valid while
                    // removing; every message with the token goes.
                    for (int i = mMessages.size() - 1; i >= 0; i--) {
                        if (token.equals(mMessages.get(i).getToken())) {
                            mMessages.remove(i);
                        }
                    }
                }
                callback.onDeletedMessage(token, mThrowable);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Uploads the image first when there is one, then posts; the new message goes on top. */
    public void postBulkMessage(final String text, final Bitmap image, final FanFilter.Spec spec,
                                final PostMessageCallback callback) {
        new SafeAsyncTask<MessageDeets>() {
            @Override
            protected MessageDeets doInBackground() throws Exception {
                UploadModule.UploadResponse upload = null;
                if (image != null) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    // The bitmap is encoded in memory as JPEG at quality 90 and uploaded before
                    // the post; if the upload throws, nothing is posted and the callback gets the
                    // error.
                    image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    upload = API.getInstance().upload.uploadFile("file", "message.jpg", "image/jpeg", jpeg.toByteArray()).call();
                }
                ArtistAppMessagesModule module = ArtistAppModules.getMessagesModule();
                return module.postMessage(mBandID, text, upload, null, spec).call().getMessageDeets();
            }

            @Override
            protected void onPostExecute(MessageDeets deets) {
                if (mThrowable == null && deets != null) {
                    // The new message is inserted at index 0, which shifts every position, so
                    // observers get a full reset.
                    mMessages.add(0, new Message(deets));
                    mObservable.notifyObservers(new UpdateInfo(true, null));
                }
                callback.onPostedMessage(mThrowable);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes a thread's comment count (and a DM's latest comment) into its message; a DM with a new
     * comment moves to the top, and a DM not held yet is added there.
     */
    void updateFromMessageDeets(MessageDeets deets, boolean moveToTop) {
        int index = indexOf(deets);
        if (index < 0) {
            // An unknown message is added only if it is a DM with at least one comment; anything
            // else is ignored without notifying.
            if (deets.isDMType() && deets.getCommentCount() > 0) {
                mMessages.add(0, new Message(deets));
                mObservable.notifyObservers(new UpdateInfo(true, null));
            }
            return;
        }
        Message message = mMessages.get(index);
        message.updateFromDeets(deets);
        // A move only happens when the message is not already first; otherwise, including at index
        // 0, observers get just its index.
        if (moveToTop && index > 0) {
            mMessages.remove(index);
            mMessages.add(0, message);
            mObservable.notifyObservers(new UpdateInfo(true, null));
        } else {
            mObservable.notifyObservers(new UpdateInfo(false, Collections.singletonList(index)));
        }
    }
}
