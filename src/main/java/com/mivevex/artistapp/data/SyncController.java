/*
 * Keeps the logged-in user's selected band in step with the server through a login sync, a
 * repeating band sync every ten minutes, and one-shot band switches or admin impersonations. Each
 * response is checked by validateBandSyncResponseKeys, applied on the main thread by
 * processBandSyncResponse, wrapped in a SyncResult and published to observers through
 * setSyncResult. Successful results are also written as JSON to a file in the external dir, so
 * loadLastSuccessfulSync can republish them after a restart. mSyncTask guards against scheduling
 * twice, and mSyncStartDate marks a sync in flight across threads.
 */
package com.mivevex.artistapp.data;

import android.os.AsyncTask;

import com.mivevex.shared.image.ImageCache;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.artistapp.SyncModule.StatusResponse;
import com.mivevex.shared.network.artistapp.SyncModule.SyncResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.ObjectUtils;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * All of the logic that fetches data from the main network sync endpoint.
 */
public class SyncController implements Login.SessionListener {
    private final static BCLog log = BCLog.DATA;

    // pattern: singleton
    private static SyncController mInstance = new SyncController();

    /**
     * One thread runs the repeating sync job, the switch-band and status tasks handed to it, and
     * the file write and delete jobs, so these queue behind each other in submission order.
     */
    private final ScheduledExecutorService mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Handle of the repeating sync; non-null exactly while one is scheduled. It is read and
     * replaced only inside synchronized code, so the check-then-schedule steps cannot interleave.
     */
    private ScheduledFuture mSyncTask;
    private LoginPresenter mLoginPresenter;
    private Date mLastSuccessfulSyncDate;
    /**
     * Replaced on every setSyncResult and cleared on logout; null means nothing has been published
     * since login or startup.
     */
    private SyncResult mLastSyncResult;
    // this can be accessed from the async sync thread
    private volatile Date mSyncStartDate;
    /**
     * Observers receive each new SyncResult, but only while the user is still logged in.
     */
    private final WeakObservable mSyncObservable = new WeakObservable("SyncController.mSyncObservable");

    /**
     * Runs once, when mInstance is created at class load, so the header listener and settings hook
     * are in place before any sync request is built.
     */
    private SyncController() {
        Platform.getConfiguration().setHeaderListener(HCListener.getInstance());
        Settings.hook();
    }

    // pattern: singleton
    public static SyncController getInstance() {
        return mInstance;
    }

    /**
     * loginWasRevoked calls this presenter without a null check, so it must be set before a
     * revocation can arrive.
     */
    public void setLoginPresenter(LoginPresenter loginPresenter) {
        mLoginPresenter = loginPresenter;
    }

    /**
     * @return the present or most recent sync result or null if no sync has ever occured
     */
    public SyncResult getLastSyncResult() {
        return mLastSyncResult;
    }

    public WeakObservable getSyncObservable() {
        return mSyncObservable;
    }

    public interface LoginPresenter {
        void showLogin(boolean live, String errorMessage);
    }

    /**
     * Schedules with no initial delay, and only when a band is selected and nothing is scheduled
     * yet. A second call while a sync is scheduled does nothing.
     */
    public synchronized void resumeSync() {
        if (User.getLoggedInSelectedBand() != null && mSyncTask == null) {
            startRepeatedSync(false);
        }
    }

    /**
     * Cancels the repeating sync, interrupting it if it is running; calling it with nothing
     * scheduled does nothing.
     */
    public void pauseSync() {
        stopRepeatedSync();
    }

    /**
     * if none in progress, force another sync t=0
     */
    public void syncNow() {
        // When a sync is in flight this does nothing. Otherwise it cancels the schedule and
        // reschedules with zero delay, which still requires a selected band.
        if (mSyncStartDate == null) {
            stopRepeatedSync();
            resumeSync();
        }
    }

    @Override
    public boolean hasLoggedInUserData() {
        return User.getLoggedInUser() != null;
    }

    @Override
    public void didLogout() {
        // Stopping first keeps a new scheduled result from arriving while the result, the cache
        // file and the user are being cleared. The file delete is queued on the executor, so it
        // runs after any write already queued there.
        stopRepeatedSync();
        mLastSyncResult = null;
        clearLastSuccessfulSync();
        User.setLoggedInUser(null);
    }

    @Override
    public void loginWasRevoked(boolean live, String errorMessage) {
        // Logging out first means the login screen appears with syncing stopped and the cached
        // data gone.
        didLogout();
        mLoginPresenter.showLogin(live, errorMessage);
    }

    @Override
    public void doLoginSync() throws Login.LoginException, HttpRequestException, IOException, InterruptedException {

        synchronized (this) {
            // Precondition: callers must stop any repeating sync first, because a login sync ends
            // by scheduling one and startRepeatedSync rejects a second.
            if (mSyncTask != null) {
                throw new RuntimeException("doLoginSync() called while a sync is already scheduled");
            }
        }

        final Date syncDate = new Date();
        final long impersonatedUserID = Admin.getInstance().getImpersonatedUserID();

        // The stored flag is flipped to false before the request is sent. The first call sends
        // true, and any later call, including a retry after a failure, sends false.
        boolean firstTimeLogin = Platform.getStorage().getBoolean("com.mivevex.first_time_login", true);
        if (firstTimeLogin) {
            Platform.getStorage().putBoolean("com.mivevex.first_time_login", false);
        }
        final GsonRequest<SyncModule.SyncResponse> request = ArtistAppModules.getSyncModule()
            .loginSync(impersonatedUserID, syncDate, ArtistPushNotifications.getInstance().getPushParams(), firstTimeLogin);
        try {
            final SyncResponse response = request.call();
            // The login variant accepts a response carrying either a single band or a bands list.
            validateBandSyncResponseKeys(request, response, true);

            // State is applied on the main thread because processBandSyncResponse asserts it. This
            // method returns once the request succeeds, before the runnable has run.
            Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final User user = response.user;
                    User.setLoggedInUser(user);
                    // When a bands list is present, only the linked bands are stored; any single
                    // band in the response is ignored and no repeating sync is started.
                    if (response.bands != null) {
                        user.setLinkedBands(response.bands);
                    } else {
                        boolean changed = processBandSyncResponse(syncDate, response);
                        setSyncResult(syncDate, response, changed, null);
                        // The first scheduled sync waits a full interval, because the data was
                        // just fetched.
                        startRepeatedSync(true);
                    }
                }
            });
        } catch (GsonErrorResponseException err) {
            // A server error reading "no band", in any letter case, becomes a WrongAccountType
            // login error. Every other error response is rethrown unchanged.
            if (err.getErrorMessage().equalsIgnoreCase("no band")) {
                throw new Login.LoginException(Login.LoginError.WrongAccountType);
            }

            throw err;
        }
    }

    /**
     * Shared flow for switching to another band. It stops the repeating sync, marks a sync in
     * flight, sends the subclass's request on the background thread and validates it as a
     * non-login sync. On success it applies the band and schedules a delayed repeating sync. The
     * callback runs either way.
     */
    private abstract class AbstractSwitchBandTask extends SafeAsyncTask<SyncResponse> {
        /**
         * Fixed when the task is built, so the request and the stored result carry the same sync
         * date.
         */
        protected final Date mDate = new Date();
        private final SwitchBandCallback mCallback;

        private AbstractSwitchBandTask(SwitchBandCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            stopRepeatedSync();
            // Setting the in-flight date after stopping makes syncNow a no-op until the switch
            // finishes.
            mSyncStartDate = new Date();
        }

        @Override
        protected SyncResponse doInBackground() throws HttpRequestException, IOException, InterruptedException {
            // Stopping again on the background thread cancels any repeating sync scheduled between
            // onPreExecute and now, such as one from resumeSync.
            stopRepeatedSync();

            final GsonRequest<SyncResponse> request = makeRequest();
            final SyncResponse response = request.call();
            validateBandSyncResponseKeys(request, response, false);
            return response;
        }

        @Override
        protected void onPostExecute(SyncResponse response) {
            // Data is applied only when no throwable was recorded. processBandSyncResponse
            // requires the main thread, so this must run there.
            if (mThrowable == null) {
                boolean changed = processBandSyncResponse(mDate, response);
                setSyncResult(mDate, response, changed, null);
                startRepeatedSync(true);
            }

            // The callback always runs, with null on success or the recorded throwable on failure;
            // the in-flight marker is cleared only afterwards.
            mCallback.onSwitchedBand(mThrowable);
            mSyncStartDate = null;
        }

        /**
         * Called from doInBackground, off the main thread; mDate is already set by then.
         */
        abstract GsonRequest<SyncResponse> makeRequest();
    }

    private class SwitchBandTask extends AbstractSwitchBandTask {
        private final long mBandId;

        private SwitchBandTask(long bandID, SwitchBandCallback callback) {
            super(callback);
            mBandId = bandID;
        }

        @Override
        GsonRequest<SyncResponse> makeRequest() {
            return ArtistAppModules.getSyncModule().bandSync(mBandId, mDate, ArtistPushNotifications.getInstance().getPushParams());
        }
    }

    private class ImpersonateTask extends AbstractSwitchBandTask {
        private final String mSubdomain;

        private ImpersonateTask(String subdomain, SwitchBandCallback callback) {
            super(callback);
            mSubdomain = subdomain;
        }

        @Override
        GsonRequest<SyncResponse> makeRequest() {
            return ArtistAppModules.getSyncModule().adminBandSync(mSubdomain, mDate, ArtistPushNotifications.getInstance().getPushParams());
        }

        @Override
        protected void onPostExecute(SyncResponse response) {
            // On success the image cache is cleared and the band is flagged as impersonated before
            // super applies it, so the band stored as selected carries the flag.
            if (mThrowable == null) {
                // clear the image cache
                ImageCache.getInstance().clearCacheAsync();

                // mark the band impersonated
                response.band.setImpersonated(true);
            }
            super.onPostExecute(response);
        }
    }

    public void switchBand(long bandID, SwitchBandCallback callback) {
        // Queued on the single sync thread, so it runs after any job already queued there.
        new SwitchBandTask(bandID, callback).executeOnExecutor(mScheduledExecutor);
    }

    public void adminImpersonateBand(String artistSiteUrl, SwitchBandCallback callback) {
        new ImpersonateTask(artistSiteUrl, callback).executeOnExecutor(mScheduledExecutor);
    }

    public interface SwitchBandCallback {
        void onSwitchedBand(Throwable error);
    }

    /**
     * user and serverInfo are always required. band is required except in a login sync, where a
     * bands list may stand in for it. Whenever band is present, all six band sections must be
     * present too, because processBandSyncResponse dereferences each one. For example, a login
     * response with only bands passes without merch, while a band sync with a band but null fans
     * throws.
     */
    private void validateBandSyncResponseKeys(HttpRequest request, SyncResponse response, boolean isLoginSync) throws MalformedResponseException {
        // make sure we know this is really a SyncResponse
        if (response.user == null) {
            throw new MalformedResponseException(request, "sync response missing user value");
        }
        if (response.serverInfo == null) {
            throw new MalformedResponseException(request, "sync response missing serverInfo value");
        }

        // login sync might not have band key
        if (isLoginSync) {
            if (response.band == null && response.bands == null) {
                throw new MalformedResponseException(request, "login sync response missing both band and bands value");
            }
        } else {
            if (response.band == null) {
                throw new MalformedResponseException(request, "sync response missing band value");
            }
        }

        if (response.band != null) {
            // a band sync response needs all of the band sections
            if (response.merch == null) {
                throw new MalformedResponseException(request, "sync response missing merch value");
            }
            if (response.graphs == null) {
                throw new MalformedResponseException(request, "sync response missing graphs value");
            }
            if (response.unshippedOrders == null) {
                throw new MalformedResponseException(request, "sync response missing unshipped orders value");
            }
            if (response.fans == null) {
                throw new MalformedResponseException(request, "sync response missing fans value");
            }
            if (response.activityFeed == null) {
                throw new MalformedResponseException(request, "sync response missing activity feed value");
            }
            if (response.messages == null) {
                throw new MalformedResponseException(request, "sync response missing messages value");
            }
        }
    }

    /**
     * Runs on the main thread only. It swaps in the response's band, refreshes the shared server
     * info and merch types, then updates each section of the selected band. It returns true when
     * the band or any section reports a change.
     */
    private boolean processBandSyncResponse(Date syncDate, SyncResponse response) {
        Platform.assertMainThread();

        final User user = User.getLoggedInUser();
        // swap out the band if we have received a new one
        boolean bandChanged = user.setSelectedBand(response.band);
        final Band selectedBand = user.getSelectedBand();

        // update the singleton server information
        ServerInfo.update(response.serverInfo);

        // update the merch types
        MerchType.updateTypes(response.merch.getTypes());

        // Each section result goes into its own variable before they are combined, so every
        // section is updated even when an earlier one already reported a change.
        boolean merchChanged = selectedBand.getMerchItems().setMerchItems(response.merch.getItems());
        boolean statsChanged = selectedBand.getStats().setGraphsFromSync(syncDate, response.graphs);
        boolean ordersChanged = selectedBand.getMerchOrders().updateUnshippedOrdersWithSyncResponse(syncDate, response.unshippedOrders);
        boolean fansChanged = selectedBand.getFans().updateFromSync(response.fans);
        boolean feedChanged = selectedBand.getActivityFeed().updateFromSync(response.activityFeed);
        boolean messagesChanged = selectedBand.getMessages().updateFromSync(response.messages);

        log.info("Sync did change band:", bandChanged, "merch:", merchChanged, "stats:", statsChanged,
            "orders:", ordersChanged, "fans:", fansChanged, "feed:", feedChanged, "messages:", messagesChanged);
        return bandChanged || merchChanged || statsChanged || ordersChanged || fansChanged || feedChanged
            || messagesChanged;
    }

    /**
     * Each interval, this first requests a push token. On success or failure the network sync then
     * runs on AsyncTask's shared executor rather than on mScheduledExecutor, with the token when
     * one was obtained.
     */
    private class DoScheduledSync implements Runnable {
        @Override
        public void run() {
            Platform.getConfiguration().requestPushToken(new Configuration.TokenListener() {
                @Override
                public void onTokenSuccess(final String token) {
                    log.debug("BootstrapRunnable.run: got push token");
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("BootstrapRunnable.run: doBootstrap w/ push token");
                            // The token is stored before the request is built, so getPushParams
                            // can include it.
                            ArtistPushNotifications.getInstance().setToken(token);
                            sync(token);
                        }
                    });
                }

                @Override
                public void onTokenFailure(final Throwable e) {
                    log.errorThrowable(e, "BootstrapRunnable.run: push token failure, continuing for other sync");
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            log.errorThrowable(e, "BootstrapRunnable.run: doBootstrap w/o push token");
                            sync(null);
                        }
                    });
                }
            });
        }

        private void sync(String token) {
            // The request date and the result date are the same captured instant.
            mSyncStartDate = new Date();
            final Date syncDate = mSyncStartDate;

            Throwable currentThrowable = null;

            try {
                log.debug("Doing scheduled sync");

                // This needs a logged-in user with a selected band. A null here is caught by the
                // generic handler below and published as an error result.
                final Band band = User.getLoggedInUser().getSelectedBand();
                final GsonRequest<SyncResponse> request = ArtistAppModules.getSyncModule()
                    .bandSync(band.getID(), syncDate, ArtistPushNotifications.getInstance().getPushParams());
                final SyncResponse response = request.call();
                validateBandSyncResponseKeys(request, response, false);

                // On success, the in-flight marker is cleared and the data is applied on the main
                // thread, in the same runnable.
                Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mSyncStartDate = null;

                        // update the user
                        User.updateLoggedInUser(response.user);

                        boolean changed = processBandSyncResponse(syncDate, response);

                        setSyncResult(syncDate, response, changed, null);
                    }
                });
            } catch (InterruptedException e) {
                // because we're going to stop the thread on logout
                log.warn("Scheduled sync was interrupted probably due to concurrent logout");
            } catch (IOException e) {
                // server disconnects are only logged at debug level
                log.debug("Scheduled sync could not connect to server");
                // Network failures are published as error results, like any other failure except
                // an interruption.
                currentThrowable = e;
            } catch (ResponseCodeException e) {
                log.warn("Scheduled sync failed with http response code", e.getCode());
                currentThrowable = e;
            } catch (Exception e) {
                log.errorThrowable(e, "Error during scheduled sync");
                currentThrowable = e;
            }

            // A failure publishes a result with a null response and leaves the band data as it
            // was.
            if (currentThrowable != null) {

                final Throwable finalThrowable = currentThrowable;
                Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mSyncStartDate = null;
                        setSyncResult(syncDate, null, false, finalThrowable);
                    }
                });
            }
        }
    }

    /**
     * The interval is ten minutes, and the first run comes after 10 minutes when delayed, or at
     * once otherwise. With a fixed delay, each later run starts ten minutes after the previous run
     * returns. Callers must stop any existing schedule first, or this throws AssertionError.
     */
    private synchronized void startRepeatedSync(boolean firstSyncDelayed) {
        log.debug("Starting repeated sync " + (firstSyncDelayed ? "with" : "without") + " initial delay");
        int syncIntervalMinutes = 10;
        long initialDelay = firstSyncDelayed ? syncIntervalMinutes : 0;
        if (mSyncTask != null) {
            throw new AssertionError("Scheduling sync when one is already scheduled");
        }
        mSyncTask = mScheduledExecutor.scheduleWithFixedDelay(new DoScheduledSync(), initialDelay, syncIntervalMinutes, TimeUnit.MINUTES);
    }

    private synchronized void stopRepeatedSync() {
        if (mSyncTask != null) {
            log.debug("Stopping repeated sync");
            // Passing true interrupts the sync thread if the job is running at that moment.
            mSyncTask.cancel(true);
            mSyncTask = null;
        }
    }

    /**
     * Builds and publishes the new SyncResult. A successful result is also persisted off the
     * calling thread. For example, if the previous result had an IOException and this one has no
     * error, changed becomes true even when no data differed.
     */
    private void setSyncResult(Date syncDate, SyncResponse response, boolean changed, Throwable error) {

        // a change in the error state also counts as a change
        if (mLastSyncResult != null && !ObjectUtils.areEqual(mLastSyncResult.error, error)) {
            changed = true;
        }

        mLastSyncResult = new SyncResult(syncDate, response, changed, error);

        if (error == null) {
            mLastSuccessfulSyncDate = syncDate;
        }

        // only notify subscribers while the user is still logged in
        if (Login.getInstance().isLoggedIn()) {
            mSyncObservable.notifyObservers(mLastSyncResult);
        }

        // persist successful syncs to disk for restart
        if (error == null) {
            // The result is captured in a final local, so the queued write saves this result even
            // if later ones replace mLastSyncResult.
            final SyncResult result = mLastSyncResult;
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    writeLastSuccessfulSync(result);
                }
            });
        }
    }

    /**
     * An immutable snapshot of one sync attempt. Only error-free results are written to disk, and
     * they are read back only when version is 2.
     */
    public static class SyncResult {
        // versioned because this is persisted to disk
        public final int version;
        public final Date date;
        public final boolean didChange;
        // transient: Gson cannot read a Throwable, and only results without an error are written
        public final transient Throwable error;
        public final SyncResponse response;

        // for gson
        @SuppressWarnings("unused")
        private SyncResult() {
            // Gson builds instances through this constructor. If the JSON lacks a version field,
            // -1 stays and loadLastSuccessfulSync rejects the file.
            version = -1;
            date = new Date();
            error = null;
            response = null;
            didChange = false;
        }

        // used by setSyncResult
        private SyncResult(Date date, SyncResponse response, boolean didChange, Throwable error) {
            // This must match the version check in loadLastSuccessfulSync, or every cached file
            // will be ignored.
            version = 2;
            this.date = date;
            this.response = response;
            this.didChange = didChange;
            this.error = error;
        }
    }

    public void clearLastSuccessfulSync() {
        mScheduledExecutor.execute(new Runnable() {
            @Override
            public void run() {
                log.debug("Deleting cached sync results file", getLastSuccessfulSyncFile());
                // A failed delete, for example when no file exists, is only logged.
                if (getLastSuccessfulSyncFile().delete() == false) {
                    log.info("Failed to delete last successful sync file");
                }
            }
        });
    }

    /**
     * Loads the last successful sync from the disk cache and publishes it as the current sync result.
     */
    public void loadLastSuccessfulSync() {
        // A logged-in user is needed, because processBandSyncResponse applies the data to that
        // user's selected band.
        if (User.getLoggedInUser() == null) {
            return;
        }

        File cacheFile = getLastSuccessfulSyncFile();
        if (!cacheFile.exists()) {
            return;
        }

        // The file is read on the calling thread, which must be the main thread since
        // processBandSyncResponse asserts it. Any Throwable, including the AssertionError below,
        // is logged and swallowed.
        try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"))) {
            SyncResult cachedSync = BCGson.getCustomGson().fromJson(reader, SyncResult.class);
            if (cachedSync == null) {
                log.error("parsing last successful sync file as json resulted in null");
                return;
            }

            // Files written with another version are skipped, not migrated.
            if (cachedSync.version != 2) {
                log.info("Not loading last successful sync result because its version is out of date:",
                    cachedSync.version, "!=", 2);
                return;
            }

            if (cachedSync.response == null) {
                throw new AssertionError("Cached sync result should never have null response value");
            }

            // If a real sync has already finished then prefer it
            if (mLastSyncResult != null && mLastSyncResult.error == null) {
                log.debug("Ignoring cached sync result because a real sync has already completed");
                return;
            }

            // Reached when no sync has published yet or the last one failed, so a failed live sync
            // never blocks the cached data.
            log.info("Loading cached sync results from", cachedSync.date, "located at", cacheFile);

            // also update the user
            User.updateLoggedInUser(cachedSync.response.user);

            // apply the cached band sync response
            boolean changed = processBandSyncResponse(cachedSync.date, cachedSync.response);

            // The cached result is published as successful, so setSyncResult queues it to be
            // written back to the same file.
            setSyncResult(cachedSync.date, cachedSync.response, changed, null);
        } catch (Throwable e) {
            log.errorThrowable(e, "failed to load last successful sync result json file");
        }
    }

    /**
     * Overwrites the file with the whole result, including its response. It runs on the sync
     * thread, and failures are only logged.
     */
    private void writeLastSuccessfulSync(SyncResult syncResult) {
        log.debug("Persisting last successful sync result to", getLastSuccessfulSyncFile());
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getLastSuccessfulSyncFile()), "UTF-8"))) {
            BCGson.getCustomGson().toJson(syncResult, writer);
        } catch (Throwable e) {
            log.errorThrowable(e, "failed to write last successful sync result json file");
        }
    }

    /**
     * The same path is used for writing, loading and deleting the cache.
     */
    private File getLastSuccessfulSyncFile() {
        File externalDir = Platform.getConfiguration().getExternalDir();
        return new File(externalDir, "last_successful_sync.json");
    }

    /**
     * Fetches server status on the sync thread and, when it succeeds with serverInfo present,
     * refreshes the shared server info. No SyncResult is published.
     */
    public void checkStatus() {
        new SafeAsyncTask<StatusResponse>() {
            @Override
            protected StatusResponse doInBackground() throws HttpRequestException, IOException, InterruptedException {
                return ArtistAppModules.getSyncModule().status().call();
            }

            @Override
            protected void onPostExecute(StatusResponse response) {
                if (mThrowable == null && response.serverInfo != null) {
                    ServerInfo.update(response.serverInfo);
                }
            }
        }.executeOnExecutor(mScheduledExecutor);
    }
}
