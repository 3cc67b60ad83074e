/*
 * Keeps one message's comments in a local cache ordered oldest to newest and keeps that cache in
 * step with the server. Gson fills mComments newest-first, and initializeFromGsonDeserialization
 * reverses it into mCachedComments. LoadCommentsTask then fetches pages before the oldest or after
 * the newest cached id. postComment and deleteComment change both the cache and mCommentCount.
 * Polling for new comments runs on one scheduler thread shared by every instance: each poll starts
 * a load task from the main thread and blocks until that task signals an AtomicBoolean, so polls
 * never overlap. Every cache change recomputes which comments show a date, and load results reach
 * observers through mCommentsObservable.
 */
package com.mivevex.artistapp.data;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.ArtistAppMessagesModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.StringUtils;
import com.mivevex.shared.util.WeakObservable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// representation of a message together with its comments, which are loaded separately
// from the rest of the message fields.
//  Note that mCommentCount is the count of all comments that this one message
// has. mCachedComments might only hold a subset of them.
public class MessageDeets extends Message {
  private static final BCLog log = BCLog.DATA;

  /**
   * Single thread shared by all instances, so polls of different messages run one after another
   * and a poll blocked waiting on its load delays every other message's poll.
   */
  private static final ScheduledExecutorService SCHEDULED_EXECUTOR =
      Executors.newSingleThreadScheduledExecutor();

  /**
   * Non-null only while an older-page load runs; loadOlderComments refuses to start a second one,
   * and the task's onPostExecute clears it.
   */
  private transient LoadCommentsTask mLoadOlderCommentsTask;

  // kept in ascending order (from oldest to newest).
  private final transient List<Comment> mCachedComments = new ArrayList<>();

  /**
   * Observers receive a LoadCommentsNotification after each load that returned comments, and after
   * each failed older load.
   */
  private final transient WeakObservable mCommentsObservable = new WeakObservable("message comments");

  /**
   * Non-null while polling is scheduled, which makes repeated start or stop calls no-ops.
   */
  private transient ScheduledFuture mScheduledNewCommentsPollFuture;


  ///////////////////////////////////////////////////////////////
  // serialized fields

  // comments received from the latest server GSON response
  //  When initializing from Gson, the comments in here are in descending order (newest at index 0)
  // then we reverse them and keep them in ascending order in mCachedComments.
  private List<Comment> mComments = null;


  private MessageDeets() {
    // for Gson
  }

  MessageDeets(long fanId, String fanName, ImageId fanImageId) {
    super(fanId, fanName, fanImageId);
  }

  MessageDeets(Message message) {
    super(message);
  }

  /**
   * Must be called once after Gson fills mComments, and throws AssertionError if the response had
   * no comment list. A second call also throws, because mComments is nulled here after its
   * contents move into the cache.
   */
  void initializeFromGsonDeserialization() {
    if (mComments == null) {
      throw new AssertionError("MessageDeets comments should be populated by server gson response");
    }
    Collections.reverse(mComments);
    mCachedComments.addAll(mComments);
    mComments = null;
    onUpdatedCachedComments();
  }

  /**
   * Walks the cache from oldest to newest and flags a comment to show its date only when its
   * relative date text differs from the previous comment's. For example, "2 days ago", "2 days
   * ago", "today" give true, false, true.
   */
  private void onUpdatedCachedComments() {
    // update the relative date visibility after the cached comments change.
    String lastDate = "";
    for (Comment comment: mCachedComments) {
      String date = comment.getLocalizedRelativeDate();
      comment.mShowDateInUI = !date.equals(lastDate);
      lastDate = date;
    }
  }


  /**
   * true when the meta-data for this MessageDeet says the message has comments, but none
   * have been loaded into this MessageDeets.
   */
  public boolean isMissingComments() {
    return mCommentCount > 0 && mCachedComments.isEmpty();
  }


  /**
   * true when there are more than 0 comments in this message, and at least one comment hasn't been
   * loaded yet into this object.
   */
  public boolean hasOlderComments() {
    // mCommentCount is the server's total, so a count of 25 with 10 cached gives true until older
    // pages fill the cache.
    return mCachedComments.size() < getCommentCount();
  }

  public WeakObservable getCommentsObservable() {
    return mCommentsObservable;
  }

  public Comment getCommentAt(int position) {
    // Position 0 is the oldest cached comment; a position outside the cache throws
    // IndexOutOfBoundsException.
    return mCachedComments.get(position);
  }

  public int cachedCommentCount() {
    return mCachedComments.size();
  }

  /**
   * Throws AssertionError if an older load is already running or nothing older remains. The task
   * built here captures the oldest cached id as its before-cursor.
   */
  public void loadOlderComments() {
    if (mLoadOlderCommentsTask != null) {
      throw new AssertionError("Already loading older comments");
    }
    if (!hasOlderComments()) {
      throw new AssertionError("No older comments");
    }
    mLoadOlderCommentsTask = new LoadCommentsTask(true /*older*/, null /*done*/);
    mLoadOlderCommentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public boolean isLoadingOlderComments() {
    return mLoadOlderCommentsTask != null;
  }


  /**
   * An initial delay of 0 polls at once. With a fixed delay, the next poll starts 10 seconds after
   * the previous run returns, and each run blocks until its load finishes, so the gap counts from
   * load completion.
   */
  public void startPollingForNewComments() {
    if (mScheduledNewCommentsPollFuture == null) {
      log.debug(this, "start polling for new comments");
      long initialDelay = 0;
      long delayBetweenPolls = 10;
      mScheduledNewCommentsPollFuture = SCHEDULED_EXECUTOR.scheduleWithFixedDelay(
          new NewCommentsPollRunnable(this), initialDelay, delayBetweenPolls, TimeUnit.SECONDS);
    }
  }

  public void stopPollingForNewComments() {
    if (mScheduledNewCommentsPollFuture != null) {
      log.debug(this, "stop polling for new comments");
      // Interrupting may wake a poll blocked in loadNewerCommentsOnWorkerThread; a load task that
      // poll already started is not cancelled by this.
      mScheduledNewCommentsPollFuture.cancel(true /*mayInterruptIfRunning*/);
      mScheduledNewCommentsPollFuture = null;
    }
  }

  /**
   * Runs on the scheduler thread, but creates the task on the main thread. When the initial
   * comments are still missing, the poll signals done itself and fetches nothing. Otherwise the
   * task, built with older=false, captures the newest cached id as its after-cursor.
   */
  private void loadNewerCommentsOnWorkerThread() {
    // wait until the newer comments have been loaded
    final AtomicBoolean done = new AtomicBoolean(false);
    Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (isMissingComments()) {
          log.info(MessageDeets.this, "skipping new comments polling because initial set of comments has not been loaded yet.");
          synchronized (done) {
            done.set(true);
            done.notify();
          }
        } else {
          LoadCommentsTask task = new LoadCommentsTask(false /*older*/, done);
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
    });
    try {
      synchronized (done) {
        // The loop covers spurious wakeups and the case where done was already set before this
        // thread began waiting; setting and notifying happen under the same lock.
        while (!done.get()) {
          done.wait();
        }
      }
    } catch(InterruptedException ex) {
      // The interrupt is consumed here and not restored.
      log.info("Interrupted while loading newer comments");
    }
  }

  public boolean isDeletable() {
    // Tralbum-type messages are never deletable, DM-type ones only once they have comments, and
    // all other types always.
    return !isTralbumType() && (!isDMType() || mCommentCount != 0);
  }


  public static interface DeleteCommentCallback {
    void onDeletedComment(int index, Throwable error);
  }

  /**
   * The comment is marked deleting before the request starts and unmarked if the request fails.
   * The callback receives the comment's cache index as it was before removal, which is -1 if the
   * comment was no longer cached.
   */
  public void deleteComment(final Comment comment, final DeleteCommentCallback callback) {
    final Band band = User.getLoggedInSelectedBand();

    comment.mDeleting = true;
    new SafeAsyncTask<Void>() {
      @Override
      protected Void doInBackground() throws HttpRequestException, IOException, InterruptedException {
        ArtistAppModules.getMessagesModule()
            .deleteComment(band.getID(), MessageDeets.this.getToken(), comment.mId).call();
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        int index = mCachedComments.indexOf(comment);
        if (mThrowable == null) {
          boolean wasLastItem = index == mCachedComments.size() - 1;
          mCachedComments.remove(comment);
          // Decremented on every successful delete, whether or not the comment was still in the
          // cache.
          mCommentCount--;
          onUpdatedCachedComments();

          // Removing the newest comment of a DM means the message's summary must now come from the
          // new newest comment.
          if (wasLastItem && isDMType()) {
            updateMessageWithLatestDMComment();
          }
          band.getMessages().updateFromMessageDeets(MessageDeets.this, false);
        } else {
          comment.mDeleting = false;
        }
        BCLog.GENERAL.debug("delete comment at index", index);
        callback.onDeletedComment(index, mThrowable);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static interface PostCommentCallback {
    // comment will be null if error is not null.
    void onPostedComment(Comment comment, Throwable error);
  }

  /**
   * DM-type messages post by fan id, other types by message token. The first post of a new DM has
   * no token yet, so the token from the response is adopted; a missing token throws
   * RuntimeException inside onPostExecute.
   */
  public void postComment(final String text, final PostCommentCallback callback) {
    final Band band = User.getLoggedInSelectedBand();

    new SafeAsyncTask<ArtistAppMessagesModule.PostCommentResponse>() {
      @Override
      protected ArtistAppMessagesModule.PostCommentResponse doInBackground() throws HttpRequestException, IOException, InterruptedException {
        ArtistAppMessagesModule module = ArtistAppModules.getMessagesModule();

        if (isDMType()) {
          return module.postDM(band.getID(), getFanId(), text).call();
        } else {
          return module.postComment(band.getID(), mToken, text).call();
        }
      }

      @Override
      protected void onPostExecute(ArtistAppMessagesModule.PostCommentResponse response) {
        Comment comment = null;
        if (mThrowable == null) {
          if (mToken == null || mToken.isEmpty()) {
            if (response.getToken() == null) {
              throw new RuntimeException("Didn't receive a message token after posting initial DM.");
            }
            mToken = response.getToken();
          }

          // The comment is built locally with the current time and no fan fields rather than
          // reloaded from the server; a newer-comments poll that ran meanwhile may have cached it
          // already, and then it is not added twice.
          comment = new Comment(response.getCommentId(), text);
          boolean cached = false;
          // Checks every cached comment for a matching id.
          for (Comment cachedComment: mCachedComments) {
            cached |= cachedComment.mId == comment.mId;
          }
          if (!cached) {
            mCachedComments.add(comment);
          }
          // LoadCommentsTask never changes mCommentCount, so this counts the post exactly once
          // even when a poll already cached it.
          mCommentCount++;
          onUpdatedCachedComments();

          if (isDMType()) {
            updateMessageWithLatestDMComment();
          }
          band.getMessages().updateFromMessageDeets(MessageDeets.this, isDMType());
        }
        callback.onPostedComment(comment, mThrowable);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  // update the top-level display info for a DM message from its latest cached comment.
  private void updateMessageWithLatestDMComment() {
    // Only acts for DM messages with a non-empty cache; the last cached comment is the newest
    // because the cache is ascending.
    if (isDMType() && !mCachedComments.isEmpty()) {
      Comment latest = mCachedComments.get(mCachedComments.size() - 1);
      mFromBand = latest.isFromBand();
      mMessageText = latest.getMessage();
      mDate = latest.getDate();
    }
  }

  /**
   * A single comment, immutable except for the unread, deleting and show-date flags; apart from
   * the local constructor, instances come from server responses.
   */
  public static class Comment {
    private final long mId;
    private final Date mDate;
    private final boolean mFromBand;
    private final long mFanId;
    private final String mFanName;
    private final ImageId mFanImageId;
    private final String mMessage;

    private boolean mUnread;

    private boolean mDeleting;
    // used for UI rendering. Not serialized.
    private transient boolean mShowDateInUI;

    // construct a comment posted by the band from this device.
    private Comment(long optimisticCommentMessageId, String message) {
      // Fan fields stay empty because band-authored comments take their name and image from the
      // selected band.
      mId = optimisticCommentMessageId;
      mDate = new Date();
      mFromBand = true;
      mFanId = 0;
      mFanName = null;
      mFanImageId = null;
      mMessage = message;
      mUnread = false;
      mDeleting = false;
    }

    public Date getDate() {
      return mDate;
    }

    public String getLocalizedRelativeDate() {
      // The text is relative to the current time, so recomputing the show-date flags later can
      // give different results for the same comments.
      return DateUtils.formatTimeAgo(mDate, DateUtils.mediumDateFormat);
    }

    public boolean showDateInUI() {
      return mShowDateInUI;
    }

    public boolean isFromBand() {
      return mFromBand;
    }

    public long getFanId() {
      return mFanId;
    }

    public ImageId getFanImageId() {
      // From-band comments use the selected band's photo and throw AssertionError when no band is
      // selected.
      if (mFromBand) {
        Band band = User.getLoggedInSelectedBand();
        if (band == null) {
          throw new AssertionError("null selected band for from-band comment id " + mId);
        }
        return band.getPhotoID();
      }
      return mFanImageId;
    }

    /**
     * From-band comments use the selected band's name; fan comments require a fan name, else
     * AssertionError.
     */
    public String getName() {
      if (mFromBand) {
        Band band = User.getLoggedInSelectedBand();
        if (band == null) {
          throw new AssertionError("null selected band for from-band comment id " + mId);
        }

        return band.getName();
      }
      if (mFanName == null) {
        throw new AssertionError("Comment fan name is null for non-from-band comment id " + mId);
      }
      return mFanName;
    }

    public String getMessage() {
      return mMessage;
    }

    public Spannable getSpannedNameMessage() {
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      String name = getName();
      ssb.append(name);
      // The bold span covers only the name; the message follows an en space separator.
      ssb.setSpan(new StringUtils.TextStyleSpan(Typeface.BOLD), 0, name.length(), 0);
      ssb.append("\u2002"); // an "en space"
      ssb.append(mMessage);
      return ssb;
    }

    public boolean isDeleting() {
      return mDeleting;
    }
  }


  /**
   * mCount is the number of comments actually added after duplicates are skipped; mError is set
   * only for failed older loads.
   */
  public static class LoadCommentsNotification {
    private final int mCount;
    private final boolean mIsOlder;
    private final Throwable mError;
    private LoadCommentsNotification(int count, boolean olderCommentsLoaded,
        Throwable error) {
      mCount = count;
      mIsOlder = olderCommentsLoaded;
      mError = error;
    }

    public boolean isOlder() {
      return mIsOlder;
    }

    public Throwable getError() {
      return mError;
    }
  }

  /**
   * Holds the message only weakly, so the schedule does not keep it alive. Once it has been
   * collected, the thrown exception makes scheduleWithFixedDelay suppress all further runs.
   */
  private static class NewCommentsPollRunnable implements Runnable {

    private final WeakReference<MessageDeets> mMessageRef;

    private NewCommentsPollRunnable(MessageDeets message) {
      mMessageRef = new WeakReference<>(message);
    }

    @Override
    public void run() {
      MessageDeets message = mMessageRef.get();
      if (message == null) {
        log.error(this, "fired after MessageDeets was deallocated. Stopping." );
        throw new RuntimeException("NewCommentsPollRunnable fired after MessageDeets was deallocated.");
      }
      message.loadNewerCommentsOnWorkerThread();
    }
  }

  /**
   * Cursors are captured at construction: only the before-id for older loads, only the after-id
   * for newer loads, and neither when the cache is empty.
   */
  private class LoadCommentsTask extends SafeAsyncTask<List<Comment>> {
    final boolean mOlder;

    private final long mBandId;
    private final Long mBeforeCommentId;
    private final Long mAfterCommentId;

    private final AtomicBoolean mDone;

    private LoadCommentsTask(boolean older, AtomicBoolean done) {
      mOlder = older;

      // A load needs the selected band's id; without one, construction throws AssertionError.
      Band band = User.getLoggedInSelectedBand();
      if (band == null) {
        throw new AssertionError("Can't load older comments without selected band");
      }
      mBandId = band.getID();
      mBeforeCommentId = mOlder && !mCachedComments.isEmpty() ? mCachedComments.get(0).mId : null;
      mAfterCommentId = !mOlder && !mCachedComments.isEmpty() ? mCachedComments.get(mCachedComments.size() - 1).mId : null;

      mDone = done;
    }

    @Override
    protected List<Comment> doInBackground() throws HttpRequestException, IOException, InterruptedException {
      ArtistAppMessagesModule.MessageCommentsResponse response =
          ArtistAppModules.getMessagesModule().messageComments(
              mBandId, getToken(), mBeforeCommentId, mAfterCommentId).call();
      return response.getComments();
    }

    @Override
    protected void onPostExecute(List<Comment> comments) {
      if (mOlder) {
        // Cleared before the error check so a failed older load can be started again.
        mLoadOlderCommentsTask = null;
      }

      if (mThrowable == null) {
        log.info(MessageDeets.this, "loaded", comments.size(),
            ((mOlder) ? "older" : "newer"), "comments");

        if (!comments.isEmpty()) {
          // if new comments came in at the same time, might skip some. Skip those that are already
          //  cached.
          Set<Long> existingCommentIds = new HashSet<>(mCachedComments.size());
          for (Comment existingComment: mCachedComments) {
            existingCommentIds.add(existingComment.mId);
          }

          // For example, with cache [5,6] and a newer response [9,8,6], the new list becomes
          // [9,8], is reversed to [8,9] and appended, giving [5,6,8,9]. An older response [4,3] is
          // reversed to [3,4] and prepended instead.
          List<Comment> newComments = new ArrayList<>(comments.size());
          for (Comment comment: comments) {
            if (existingCommentIds.contains(comment.mId)) {
              log.debug(MessageDeets.this, "new comment id", comment.mId, "is already cached and will be skipped.");
            } else {
              newComments.add(comment);
            }
          }

          // comments from the server are in descending order, but they need to be stored
          // in ascending order.
          Collections.reverse(newComments);
          // append in 'newer' mode and prepend in 'older' mode
          mCachedComments.addAll((!mOlder) ? mCachedComments.size() : 0, newComments);
          onUpdatedCachedComments();
          // Sent whenever the server returned comments, even if all were duplicates and the count
          // is 0.
          mCommentsObservable.notifyObservers(new LoadCommentsNotification(newComments.size(), mOlder, null /*error*/));
        }
      } else {
        // Failures of newer loads (polls) are not reported to observers.
        if (mOlder) {
          MessageDeets.this.mCommentsObservable.notifyObservers(
              new LoadCommentsNotification(0 /*count*/, true /*older*/, mThrowable));
        }
      }
      // Signalled on success and failure alike, so the blocked poll thread is always released.
      if (mDone != null) {
        synchronized (mDone) {
          mDone.set(true);
          mDone.notify();
        }
      }
    }
  }
}
