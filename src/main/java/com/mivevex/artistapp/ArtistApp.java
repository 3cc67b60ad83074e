/*
 * Application subclass that starts the shared platform, crash reporting, the API client and sync
 * state when the process starts, then acts as the app's navigation hub. Its show methods build
 * Intents or argument Bundles and open the login, band switcher, main tab or
 * WrapperActivity-hosted fragment screens. Lifecycle callbacks keep a reference to the live
 * RootTabActivity, and showLoginActivity finishes it when SyncController asks for login through
 * the LoginPresenter callback. A push message received in the foreground becomes a local
 * notification, and tapping it opens RootTabActivity with the message's data keys as extras, which
 * that activity reads in onCreate. Other code reaches this object through the static getInstance,
 * which is set at the start of onCreate.
 */
package com.mivevex.artistapp;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import butterknife.ButterKnife;

import com.mivevex.android.shared.NotificationChannels;
import com.mivevex.android.shared.PlatformBootstrap;
import com.mivevex.android.shared.WrapperActivity;
import com.mivevex.artistapp.account.EditMerchActivity;
import com.mivevex.artistapp.account.LegalFragment;
import com.mivevex.artistapp.account.PushNotificationsFragment;
import com.mivevex.artistapp.data.ArtistPushNotifications;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.login.BandSwitcherActivity;
import com.mivevex.artistapp.login.LoginActivity;
import com.mivevex.artistapp.messages.ComposeMessageFragment;
import com.mivevex.artistapp.messages.MessageFragment;
import com.mivevex.artistapp.messages.SupporterFragment;
import com.mivevex.artistapp.pro.ProInfoFragment;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.distribute.Distribute;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ArtistApp extends Application implements Application.ActivityLifecycleCallbacks, SyncController.LoginPresenter {

    /**
     * Set as the first step of onCreate and never cleared, so getInstance returns null before
     * then.
     */
    private static ArtistApp instance;
    private static final BCLog LOG = BCLog.GENERAL;

    /**
     * The most recently created RootTabActivity that is still alive, or null; the lifecycle
     * callbacks below keep it, and showLogin passes it on as the activity to finish.
     */
    private RootTabActivity rootTabActivity;

    public static ArtistApp getInstance() { return instance; }

    @Override
    public void onCreate() {
        // Must come first, because the bootstrap's ApplicationProvider below and every later
        // getInstance caller read this field.
        instance = this;

        PlatformBootstrap.initialize(new PlatformBootstrap.ApplicationProvider() {
            @Override
            public Application getApplication() {
                return instance;
            }
        }, "release", "com.mivevex.artistapp", 211053);

        // FirebaseInitProvider does this before onCreate on a device; where no provider ran (a
        // test host), the app is set up here from the same resource values.
        FirebaseApp.initializeApp(this);
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash collection is switched on in every environment except DEVELOPMENT, and the same
        // flag gates the user and band tagging below.
        boolean doCrash = Platform.getConfiguration().getEnvironment() != Configuration.Environment.DEVELOPMENT;
        if (doCrash) {
            crashlytics.setCrashlyticsCollectionEnabled(true);
        }

        API.initialize("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

        // The presenter is set before Login.restore, so any login prompt SyncController raises
        // from then on goes to showLogin; the last successful sync is loaded only after login
        // state is restored.
        SyncController sync = SyncController.getInstance();
        sync.setLoginPresenter(this);
        Login.restore(sync);
        sync.loadLastSuccessfulSync();

        if (doCrash) {
            final User user = User.getLoggedInUser();
            // Tags crash reports with the restored user's name and the selected band's subdomain;
            // a null band sets the key to null.
            if(Login.getInstance().isLoggedIn() && user != null) {
                crashlytics.setUserId(user.getName());
                Band band = User.getLoggedInSelectedBand();
                crashlytics.setCustomKey("band", band == null ? null : band.getSubdomain());
            }

            // Refreshes the same tags each time the selected band changes, setting them to null
            // when the user or band is gone.
            User.getSelectedBandObservable().addBaseObserver(new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    User user = User.getLoggedInUser();
                    Band band = User.getLoggedInSelectedBand();
                    crashlytics.setUserId(user == null ? null : user.getName());
                    crashlytics.setCustomKey("band", band == null ? null : band.getSubdomain());
                }
            });
        }

        // ButterKnife debug output follows whether UI logging is at the verbose level.
        ButterKnife.setDebug(BCLog.UI.isLoggable(BCLog.LogLevel.VERBOSE));

        super.onCreate();

        // Registering here lets the callbacks track RootTabActivity creation and destruction and
        // flush the HTTP cache whenever any activity stops.
        registerActivityLifecycleCallbacks(this);

        NotificationChannels.createChannels(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Pending metrics are flushed on every memory-trim notification, whatever its level.
        Metrics.flush();
    }


    /**
     * Only in the PREVIEW environment, starts App Center distribution and analytics with an app id
     * read from the manifest meta-data of the activity's package. A missing id raises an
     * AssertionError, while an unknown package only prints the stack trace. RootTabActivity calls
     * this on every resume, so it can run many times.
     */
    public void initAppCenter(Activity activity) {
        Configuration cfg = Platform.getConfiguration();
        if (cfg.getEnvironment() == Configuration.Environment.PREVIEW) {
            try {
                String appId = getPackageManager()
                        .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData
                        .getString("com.mivevex.artistapp.appcenterappid");
                if (appId == null) {
                    throw new AssertionError("missing com.mivevex.artistapp.appcenterappid for preview build");
                }
                AppCenter.start(this, appId, Distribute.class, Analytics.class);
                AppCenter.setEnabled(true);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws if called while logged in. The clear-task flags discard every existing activity, and
     * NEW_TASK is needed because the start goes through the application context. The caller, when
     * given, is also finished.
     */
    public void showLoginActivity(Activity context) {
        if(Login.getInstance().isLoggedIn() ) {
            throw new RuntimeException("Can't show login activity when already logged in");
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (context != null) {
            // finish the originating activity
            context.finish();
        }
    }

    /**
     * Opens the band switcher on top of the caller and finishes the caller only when
     * clearStackAndTask is true; it throws when logged out. Unlike login and main, the task is not
     * cleared.
     */
    public void showBandSwitcher(Activity context, boolean clearStackAndTask) {
        if(Login.getInstance().isLoggedIn() ) {
            Intent intent = new Intent(getApplicationContext(), BandSwitcherActivity.class);
            context.startActivity(intent);
            if(clearStackAndTask) {
                context.finish();
            }
        } else {
            throw new RuntimeException("Can't show band switcher when logged out");
        }
    }

    public void showMainActivity() {
        showMainActivity(null, null);
    }

    /**
     * Starts a fresh RootTabActivity in a cleared task and forwards the optional extras and data
     * URI, which its onCreate reads to navigate. It throws unless the user is logged in with a
     * selected band. Example: after a band switch, RootTabActivity.navigate passes the push extras
     * here with allow_notification_band_switch set to false.
     */
    public void showMainActivity(Bundle extras, Uri uri) {
        if(Login.getInstance().isLoggedIn() ) {
            User user = User.getLoggedInUser();
            if(user == null || user.getSelectedBand() == null) {
                throw new RuntimeException("Can't show main activity without a selected band");
            } else {
                Context context = getApplicationContext();
                Intent intent = new Intent(context,  RootTabActivity.class);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                if (uri != null) {
                    intent.setData(uri);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            throw new RuntimeException("Can't show main activity when logged out");
        }
    }

    /**
     * Opens SupporterFragment by fan id; the image id is added as a string only when present.
     */
    public void showSupporterWithImage(Activity context, long fanId, ImageId imageId) {
        final Bundle args = new Bundle();
        args.putLong(SupporterFragment.FAN_ID_EXTRA, fanId);
        if (imageId != null) {
            args.putString(SupporterFragment.IMAGE_ID_EXTRA, imageId.toString());
        }
        WrapperActivity.launch(context, SupporterFragment.class, args);
    }

    /**
     * Opens SupporterFragment by buyer email instead of fan id, storing the token under the buyer
     * email key.
     */
    public void showSupporter(Activity context, String token) {
        final Bundle args = new Bundle();
        args.putString(SupporterFragment.BUYER_EMAIL_EXTRA, token);
        WrapperActivity.launch(context, SupporterFragment.class, args);
    }

    public void showMessage(Activity context, String messageToken) {
        showMessageWithFocus(context, messageToken, false);
    }

    /**
     * showMessage (with focus false) and showDirectMessage both open MessageFragment; the boolean
     * decides whether the comment field takes focus on open.
     */
    public void showMessageWithFocus(Activity context, String messageToken, boolean initiallyFocusComment) {
        final Bundle args = new Bundle();
        args.putString("com.mivevex.message.token", messageToken);
        args.putBoolean("com.mivevex.message.initially_focus_comment_field", initiallyFocusComment);
        WrapperActivity.launch(context, MessageFragment.class, args);
    }

    /**
     * Opens a message thread by fan instead of by message token; the image is passed as its
     * numeric id, and the comment field is always focused.
     */
    public void showDirectMessage(Activity context, long fanId, String fanName, ImageId fanImageId) {
        final Bundle args = new Bundle();
        args.putLong("com.mivevex.message.fan_id", fanId);
        args.putString("com.mivevex.message.fan_name", fanName);
        if (fanImageId != null) {
            args.putLong("com.mivevex.message.fan_image_id", fanImageId.numericId);
        }
        args.putBoolean("com.mivevex.message.initially_focus_comment_field", true);
        WrapperActivity.launch(context, MessageFragment.class, args);
    }

    public void showComposeMessage(Activity context) {
        WrapperActivity.launch(context, ComposeMessageFragment.class, null);
    }

    public void showPushNotifications(Activity context) {
        WrapperActivity.launch(context, PushNotificationsFragment.class, null);
    }

    public void showProInfo(Activity context) {
        WrapperActivity.launch(context, ProInfoFragment.class, null);
    }

    public void showLegal(Activity context) {
        WrapperActivity.launch(context, LegalFragment.class, null);
    }

    /**
     * Unlike the fragment screens, merch editing has its own activity, started from the caller
     * with the package id as a long extra.
     */
    public void showEditMerch(Activity context, long packageId) {
        Intent intent = new Intent(context, EditMerchActivity.class);
        intent.putExtra("com.mivevex.package_id", packageId);
        context.startActivity(intent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Records each new RootTabActivity, replacing any older one that is still alive.
        if (activity instanceof RootTabActivity) {
            rootTabActivity = (RootTabActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Flushes the installed HTTP response cache each time an activity stops; nothing happens
        // when no cache is installed.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if(cache != null) {
            cache.flush();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the recorded one, so an older instance
        // destroyed after its replacement was created leaves the new reference in place.
        if (activity == rootTabActivity) {
            rootTabActivity = null;
        }
    }

    public RootTabActivity getRootTabActivity() { return rootTabActivity; }

    @Override
    public void showLogin(boolean didUserRevoke, String errorMsg) {
        // Both arguments are ignored; the recorded root activity, which may be null, is the one
        // finished.
        showLoginActivity(rootTabActivity);
    }

    /**
     * Shows a notification for a push message received while the app is in the foreground.
     */
    public void handleRemoteNotification(Context context, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // Nothing is shown when the message has no notification payload or no message id; that
        // value also keys the notification id and the pending intent.
        if (notification == null || message.getMessageId() == null) {
            return;
        }

        LOG.debug("Handling remote notification in fg:", notification, "data:", message.getData());

        // The push type chooses the channel: for example NewComment maps to msg, NewFollower to
        // social, and a missing type to status.
        PushNotifications.PushType type = getPushType(message);
        NotificationManagerCompat notifMan = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder;
        // On API 26 and later the builder needs a channel when it is constructed; setChannelId
        // below then replaces it with the type-based channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, NotificationChannels.BC_CHANNEL_STATUS);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        String channelId = getChannelId(type);
        builder.setSmallIcon(R.drawable.ic_stat_bc)
                .setChannelId(channelId)
                .setContentTitle((CharSequence) notification.getTitle())
                .setContentText((CharSequence) notification.getBody())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(createPendingIntent(context, message, message.getMessageId()))
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The id is the hash of the message id, so a repeat with the same value replaces the
        // earlier notification instead of stacking.
        notifMan.notify(message.getMessageId().hashCode(), builder.build());
    }


    /**
     * Builds an immutable PendingIntent that opens RootTabActivity with every known data key
     * copied as a string extra; absent keys become null extras. The request code is the token's
     * hash, so notifications with different message ids get separate PendingIntents instead of one
     * that keeps the first message's extras.
     */
    private PendingIntent createPendingIntent(Context context, RemoteMessage message, String token) {
        Intent intent = new Intent(context, RootTabActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        Map<String, String> data = message.getData();
        for(String key : ArtistPushNotifications.DATA_KEYS) {
            intent.putExtra(key, data.get(key));
        }
        return PendingIntent.getActivity(context, token.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reads the raw type from the first data key and converts it with PushType.fromRawType;
     * returns null when that key is absent or holds null.
     */
    private PushNotifications.PushType getPushType(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String typeString = null;
        if (data.containsKey(ArtistPushNotifications.DATA_KEYS[0])) {
            typeString = data.get(ArtistPushNotifications.DATA_KEYS[0]);
        }

        if (typeString != null) {
            return PushNotifications.PushType.fromRawType(typeString);
        }
        return null;
    }

    /**
     * NewComment maps to msg, NewFollower and NewSubscriber map to social, and null or any other
     * type maps to status.
     */
    private String getChannelId(PushNotifications.PushType type) {
        if (type == null) {
            return "status";
        }

        switch (type) {
            case NewComment:
                return "msg";

            case NewFollower:
            case NewSubscriber:
                return "social";

            default:
                return "status";
        }
    }

}
