package com.mivevex.artistapp.push;

import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.data.ArtistPushNotifications;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messaging callbacks and does the app work on runnables posted through
 * Platform.getThreadDispatcher() instead of inside the callback.
 */
public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        BCLog.GENERAL.debug("Received FCM new token", token);
        // setToken runs before syncNow in the same runnable, so the sync starts only after the new
        // token is stored.
        Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ArtistPushNotifications.getInstance().setToken(token);
                SyncController.getInstance().syncNow();
            }
        });
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);

        // A sync request and a notification can arrive in one message; the two checks below are
        // independent and may both post work.
        Map<String, String> data = message.getData();
        BCLog.GENERAL.debug("Received FCM message with data", data);

        // The data payload can ask the app to sync.
        if (StringUtils.equalsIgnoreCaseOrBothNull(data.get("sync"), "true")) {
            Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    SyncController.getInstance().syncNow();
                }
            });
        }

        // Only messages with a notification payload are handed to the app for display.
        if (message.getNotification() != null) {
            Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ArtistApp.getInstance().handleRemoteNotification(MessagingService.this, message);
                }
            });
        }
    }
}
