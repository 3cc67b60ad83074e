/*
 * Opens the profile tab as the artist of band 101 and follows two of its rows into their own
 * screens: push notification types and licences. Robolectric has no Google Play services.
 * deviceHasPushToken therefore builds Firebase messaging's token store by reflection, saves a
 * token in it and swaps it into FirebaseMessaging's static field, and forgetPushToken puts the
 * earlier store back after each test. The push test taps a switch first without a token, to see it
 * fail and revert, then with one, to see the change reach user 1's record.
 */
package com.mivevex.artistapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.mivevex.artistapp.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Push notification settings and the licences, from the profile tab. */
public class SettingsJobsTest extends ScreenJobsBase {
    /**
     * Holds the store FirebaseMessaging had before the swap. It stays null when no swap happened,
     * which tells forgetPushToken there is nothing to restore.
     */
    private Object deviceStore;

    /**
     * The device has a push token from Google Play services (which Robolectric lacks), stored where
     * Firebase messaging keeps it.
     */
    private void deviceHasPushToken(String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Constructor<?> newStore = Class.forName("com.google.firebase.messaging.Store").getDeclaredConstructor(Context.class);
        newStore.setAccessible(true);
        Object store = newStore.newInstance(app);
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // Saves the token under the app's sender id and the installed version code, read from the
        // package info.
        save.invoke(store, "", app.getString(R.string.gcm_defaultSenderId), token,
                String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        Field current = FirebaseMessaging.class.getDeclaredField("store");
        current.setAccessible(true);
        // The old store is read before set replaces it, so the swap can be undone after the test.
        deviceStore = current.get(null);
        current.set(null, store);
    }

    /** Firebase keeps its token store in a static field; later tests get the one they had. */
    @After
    public void forgetPushToken() throws Exception {
        if (deviceStore != null) {
            Field current = FirebaseMessaging.class.getDeclaredField("store");
            current.setAccessible(true);
            current.set(null, deviceStore);
        }
    }

    private static Switch merchSales(RecyclerView list) {
        // The row at adapter position 1 is the merch-sale type, as the test checks from its label.
        // Its view holder exists only once the list has been laid out.
        return list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.push_type_switch);
    }

    @Test
    public void pushSwitchFailsWithoutTokenThenReachesTheServer() throws Exception {
        Activity main = openTab("artist@example.com", "artistpass", 101, R.id.profile);
        tap(main.findViewById(R.id.settings_push_notifications));
        Activity screen = startNext();
        RecyclerView list = screen.findViewById(R.id.list);
        frame();
        assertEquals(screen.getString(R.string.merch_sale_push_type), merchSales(list).getText().toString());
        assertTrue(merchSales(list).isChecked());

        // Without a token the change fails: a snackbar names the type through the error template,
        // and after a frame the switch is checked again.
        tap(merchSales(list));
        await(() -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(screen.getString(R.string.push_opt_update_error_template, screen.getString(R.string.merch_sale_push_type)),
                text(screen.getWindow().getDecorView(), R.id.snackbar_text));
        frame();
        assertTrue(merchSales(list).isChecked());

        deviceHasPushToken("device-token-1");
        tap(merchSales(list));
        JsonObject push = stub.record("users", 1).getAsJsonObject("push_notifications");
        // With a token the tap reaches user 1's push_notifications record, where opts "bm" turns
        // false and the token is stored beside it.
        await(() -> !push.getAsJsonObject("opts").get("bm").getAsBoolean());
        assertEquals("device-token-1", push.get("token").getAsString());
        frame();
        assertFalse(merchSales(list).isChecked());
    }

    @Test
    public void licencesListAndTextOfOne() {
        Activity main = openTab("artist@example.com", "artistpass", 101, R.id.profile);
        tap(main.findViewById(R.id.legal));
        Activity legal = startNext();
        RecyclerView list = legal.findViewById(R.id.licenses);
        frame();
        // Seven rows are expected in the licence list.
        assertEquals(5 + 1 + 1, list.getAdapter().getItemCount());
        View gson = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows off screen have no view holder, so each position is scrolled to and laid out
            // before it is read; the loop keeps the last row titled Gson.
            list.scrollToPosition(i);
            frame();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            gson = text(row, R.id.text).equals("Gson") ? row : gson;
        }
        tap(gson);
        View shown = dialog().getWindow().getDecorView();
        assertTrue(text(shown, android.R.id.message).startsWith("Copyright 2008 Google Inc."));
    }
}
