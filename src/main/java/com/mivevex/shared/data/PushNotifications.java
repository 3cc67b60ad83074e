/*
 * Tracks which push notification types the user has opted into and the current push token, and
 * builds the push parameters for sync from them. The opt-in set is read from platform storage as
 * JSON when the object is built. Until it is loaded or changed, subclass defaults stand in for it,
 * and it is written back after each local change. setOpt first asks the platform configuration for
 * a push token, then sends the single change to the server on a background task. Only after the
 * server succeeds does it update the local preference, and in every path shown it reports the
 * resulting status and any error to the callback. Reads and writes of the opt-in set synchronize
 * on the instance.
 */
package com.mivevex.shared.data;

import android.os.AsyncTask;

import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.SafeAsyncTask;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public abstract class PushNotifications {

    /**
     * Each constant carries a short wire key. Gson uses the key through SerializedName, so
     * persisted opt-in JSON holds keys rather than constant names, and fromRawType maps the same
     * keys back.
     */
    public static enum PushType {
        @SerializedName("bm")
        MerchSale        ("bm"),

        @SerializedName("bd")
        DigitalSale      ("bd"),

        @SerializedName("bf")
        NewFollower      ("bf"),

        @SerializedName("bs")
        NewSubscriber    ("bs"),

        @SerializedName("bc")
        NewComment       ("bc"),

        @SerializedName("bi")
        LowInventory     ("bi"),

        @SerializedName("fr")
        FanNewRelease    ("fr"),

        @SerializedName("ff")
        FanNewFollower   ("ff"),

        @SerializedName("fm")
        FanMessage       ("fm");

        public final String key;

        private PushType(String key) {
            this.key = key;
        }

        /**
         * Matching ignores case, so "BM" and "bm" both give MerchSale. A null or unknown key
         * returns null instead of throwing, so callers must check for null. Locale.ROOT keeps the
         * lowercasing independent of the device locale; under a Turkish locale, for example, "BI"
         * would otherwise lowercase to a dotless i and miss its case.
         */
        public static PushType fromRawType(String rawType) {
            if (rawType == null) {
                return null;
            }
            String lowerType = rawType.toLowerCase(Locale.ROOT);

            PushType internalType;
            switch (lowerType) {
                case "bm" : internalType = PushType.MerchSale; break;
                case "bd" : internalType = PushType.DigitalSale; break;
                case "bf" : internalType = PushType.NewFollower; break;
                case "bs" : internalType = PushType.NewSubscriber; break;
                case "bc" : internalType = PushType.NewComment; break;
                case "bi" : internalType = PushType.LowInventory; break;
                case "fr" : internalType = PushType.FanNewRelease; break;
                case "ff" : internalType = PushType.FanNewFollower; break;
                case "fm" : internalType = PushType.FanMessage; break;
                default: internalType = null;
            }
            return internalType;
        }
    }

    protected static final BCLog log = BCLog.DATA;

    /**
     * Null until setToken is called and reset to null by unregisterToken; getPushParams passes it
     * through as is.
     */
    protected String pushToken = null;
    /**
     * Null means nothing was loaded or set yet, and callers then see the defaults. Every access
     * holds the instance lock.
     */
    private Set<PushType> mOptIn = null;

    protected PushNotifications() {
        // Runs before any subclass constructor body. The load path never calls
        // defaultOptInPushTypes, so it needs no subclass state.
        loadPersistedOptIn();
    }

    public void setToken(String registrationId) {
        this.pushToken = registrationId;
    }

    /**
     * The configuration session is stopped before the token is dropped; getPushParams called
     * afterwards carries a null token.
     */
    public void unregisterToken() {
        log.info(this, "unregistering token");
        Platform.getConfiguration().stopSession();
        pushToken = null;
    }

    /**
     * Must return a non-null set. setOptInPref copies it with EnumSet.copyOf, which needs either
     * an EnumSet or a non-empty collection.
     */
    protected abstract Set<PushType> defaultOptInPushTypes();

    /**
     * Returns a read-only copy so callers can never mutate or observe mOptIn; while nothing is
     * loaded or set, the copy holds the default set.
     */
    public synchronized Set<PushType> getOptIn() {
        Set<PushType> optIn = mOptIn;
        if (optIn == null) {
            optIn = defaultOptInPushTypes();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(optIn));
    }

    public SyncModule.PushParams getPushParams() {
        // Snapshot of the online state, a copy of the effective opt-in set and the current token
        // at the moment of the call.
        return new SyncModule.PushParams(isAuthorized(), getOptIn(), pushToken);
    }

    public boolean isAuthorized() {
        // Authorization here is simply the configuration's online state.
        return Platform.getConfiguration().isOnline();
    }

    public static interface SetOptCallback {
        public void onSetOpt(PushType type, boolean optStatus, Throwable error);
    }

    /**
     * Control flow: token request, then a background server call, then onPostExecute on
     * completion, then the callback. The local preference changes only on the success branch.
     */
    public void setOpt(final PushType type, final boolean opt, final SetOptCallback callback) {
        Platform.getConfiguration().requestPushToken(new Configuration.TokenListener() {
            @Override
            public void onTokenSuccess(final String token) {
                new SafeAsyncTask<Void>() {
                    @Override
                    protected Void doInBackground() throws HttpRequestException, IOException, InterruptedException {
                        // A one-entry map sends only this type's new state, leaving the other
                        // types unchanged on the server.
                        ArtistAppModules.getSyncModule().setPushOpts(token, Collections.singletonMap(type, opt)).call();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void ignored) {
                        // A null mThrowable marks a successful server call.
                        if (mThrowable == null) {
                            // The local preference is written only after the server has accepted
                            // the change, which keeps the stored state in step with the server.
                            setOptInPref(type, opt);
                            callback.onSetOpt(type, opt, null);
                        } else {
                            // On failure the callback gets the status that is still in effect, not
                            // the requested one, so the caller can show the old state again.
                            callback.onSetOpt(type, getOptIn().contains(type), mThrowable);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            @Override
            public void onTokenFailure(Throwable error) {
                // Token failure never reaches the server; the callback reports the unchanged
                // effective status together with the error.
                callback.onSetOpt(type, getOptIn().contains(type), error);
            }
        });
    }

    /**
     * Changes one type locally and persists the result. With nothing loaded, it first seeds from
     * the defaults so that one change doesn't drop the others. For example, defaults {MerchSale,
     * NewFollower} plus setOptInPref(NewComment, true) give {MerchSale, NewFollower, NewComment}.
     */
    public void setOptInPref(PushType type, boolean opt) {
        synchronized (this) {
            if (mOptIn == null) {
                log.warn("Set opt-in for", type, "to", opt, "before registration has succeeded");
                mOptIn = EnumSet.copyOf(defaultOptInPushTypes());
            }

            if (opt) {
                mOptIn.add(type);
            } else {
                mOptIn.remove(type);
            }
        }
        // Called after leaving the synchronized block; persistOptIn takes the lock itself only
        // while it serializes.
        persistOptIn();
    }

    private void loadPersistedOptIn() {
        // A missing entry leaves mOptIn null, so the defaults stay in effect.
        String storedOptIn = Platform.getStorage().getString("com.mivevex.PushNotifications.optIn");

        if (storedOptIn != null) {
            Type type = new TypeToken<Set<PushType>>() {}.getType();
            Set<PushType> loadedOptIn = null;

            try {
                loadedOptIn = BCGson.getDefaultGson().fromJson(storedOptIn, type);
            } catch (Throwable ex) {
                log.errorThrowable(ex, "Failed to load persisted push notification opt-in from:", storedOptIn);
            }

            if (loadedOptIn != null) {
                synchronized (this) {
                    mOptIn = loadedOptIn;
                }
            }
        }
    }

    private void persistOptIn() {
        String serializedOptIn = null;

        // Serialize opt-in under lock
        synchronized (this) {
            if (mOptIn != null) {
                serializedOptIn = BCGson.getDefaultGson().toJson(mOptIn);
            }
        }

        // Then persist outside the lock
        log.debug("persisting push optIns", serializedOptIn);
        // Storage is written outside the lock, so slow storage does not block readers of the
        // opt-in set.
        Platform.getStorage().putString("com.mivevex.PushNotifications.optIn", serializedOptIn);
    }
}
