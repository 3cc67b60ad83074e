/*
 * Registers three high-importance notification channels, each named from a string resource, on API
 * 26 and later; on older versions the method returns before touching the notification manager.
 */
package com.mivevex.android.shared;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.mivevex.artistapp.R;

/**
 * The notification channels that pushes are posted on (API 26 and later).
 */
public class NotificationChannels {

  public static final String BC_CHANNEL_STATUS = "status";

  public static void createChannels(Context context) {
    // Channels exist only from Android O, so older versions need none to be created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Only the status channel id is exposed as a constant; the other two ids are inline literals,
    // so code posting to them must use the same strings.
    manager.createNotificationChannel(new NotificationChannel(BC_CHANNEL_STATUS, context.getString(R.string.channel_status), NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel("msg", context.getString(R.string.channel_msg), NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel("social", context.getString(R.string.channel_social), NotificationManager.IMPORTANCE_HIGH));
  }
}
