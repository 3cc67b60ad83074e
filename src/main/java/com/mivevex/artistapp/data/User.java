package com.mivevex.artistapp.data;

import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import android.os.AsyncTask;

import java.util.List;

/**
 * The logged-in user, read from sync responses and kept in platform storage between runs.
 */
public class User {
    private static final BCLog log = BCLog.DATA;
    private static final String CACHE_KEY = "com.mivevex.User.loggedInUser";

    private static User sLoggedInUser;
    private static boolean sCacheLoaded;
    private static final WeakObservable sSelectedBandObservable = new WeakObservable("User.selectedBand");

    private long mID;
    private String mName;
    private boolean mIsAdmin;
    private boolean mCanSwitchBands;
    private Band mSelectedBand;
    // fetched again in each run
    private transient List<Band> mLinkedBands;

    private User() {
    }

    /**
     * Loads the user saved by an earlier run on first use.
     */
    public static synchronized User getLoggedInUser() {
        if (!sCacheLoaded) {
            sCacheLoaded = true;
            String json = Platform.getStorage().getString(CACHE_KEY);
            if (json != null) {
                try {
                    sLoggedInUser = BCGson.getCustomGson().fromJson(json, User.class);
                } catch (RuntimeException e) {
                    log.errorThrowable(e, "failed to read the cached user");
                }
            }
        }
        return sLoggedInUser;
    }

    public static Band getLoggedInSelectedBand() {
        User user = getLoggedInUser();
        return user == null ? null : user.getSelectedBand();
    }

    /**
     * Notified whenever the selected band or the logged-in user changes.
     */
    public static WeakObservable getSelectedBandObservable() {
        return sSelectedBandObservable;
    }

    static void setLoggedInUser(User user) {
        Band before = getLoggedInSelectedBand();
        synchronized (User.class) {
            sLoggedInUser = user;
        }
        saveToCache();
        if (before != null || getLoggedInSelectedBand() != null) {
            sSelectedBandObservable.notifyObservers(null);
        }
    }

    /**
     * Takes the user fields of a sync response; the selected and linked bands stay.
     */
    static void updateLoggedInUser(User user) {
        User current = getLoggedInUser();
        if (current == null || user == null) {
            return;
        }
        current.mID = user.mID;
        current.mName = user.mName;
        current.mIsAdmin = user.mIsAdmin;
        current.mCanSwitchBands = user.mCanSwitchBands;
        saveToCache();
    }

    static void saveToCache() {
        User user = getLoggedInUser();
        Platform.getStorage().putString(CACHE_KEY, user == null ? null : BCGson.getCustomGson().toJson(user));
    }

    public long getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public boolean isAdmin() {
        return mIsAdmin;
    }

    public boolean canSwitchBands() {
        return mCanSwitchBands;
    }

    public Band getSelectedBand() {
        return mSelectedBand;
    }

    /**
     * The same band is merged into the selected one, so its loaded data stays; another band
     * replaces it. Returns true if anything changed.
     */
    boolean setSelectedBand(Band band) {
        boolean changed;
        if (band != null && band.equals(mSelectedBand)) {
            changed = mSelectedBand.mergeFrom(band);
        } else {
            changed = band != mSelectedBand;
            mSelectedBand = band;
        }
        if (this == getLoggedInUser()) {
            saveToCache();
            if (changed) {
                sSelectedBandObservable.notifyObservers(null);
            }
        }
        return changed;
    }

    void setLinkedBands(List<Band> bands) {
        mLinkedBands = bands;
    }

    public interface GetLinkedBandsCallback {
        void onFetchedLinkedBands(List<Band> bands, Throwable error);
    }

    /**
     * Answers at once with the bands known in this run, else asks the server (list_bands).
     */
    public void getLinkedBands(final GetLinkedBandsCallback callback) {
        if (mLinkedBands != null) {
            callback.onFetchedLinkedBands(mLinkedBands, null);
            return;
        }
        new SafeAsyncTask<List<Band>>() {
            @Override
            protected List<Band> doInBackground() throws Exception {
                return ArtistAppModules.getSyncModule().listBands().call().bands;
            }

            @Override
            protected void onPostExecute(List<Band> bands) {
                if (mThrowable == null) {
                    mLinkedBands = bands;
                }
                callback.onFetchedLinkedBands(bands, mThrowable);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
