/*
 * Opens server settings with two clicks and a long press on the login logo, saves a staging server
 * and checks that a fresh API setup reads it back. It then walks the secret settings rows reached
 * from there, from the profile tab and from a debug build. tapRow and rowTitles both read each
 * child's title view inside settings_container. The last test also checks a proof-of-work answer
 * by hashing it directly.
 */
package com.mivevex.artistapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.android.shared.PlatformBootstrap;
import com.mivevex.android.shared.SecretSettingsActivity;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.account.ScreenJobsBase;
import com.mivevex.shared.network.API;

import proofofwork.ProofOfWorkSolver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Server settings from the login logo, secret settings from there or the profile. */
public class ServerSettingsJobsTest extends ScreenJobsBase {

    /** The secret taps: two taps, then a long press. */
    private static Activity secretTaps(View view) {
        // The gesture is exactly two clicks followed by a long click; startNext then takes the
        // screen that gesture launched.
        view.performClick();
        view.performClick();
        view.performLongClick();
        return startNext();
    }

    /** Taps the secret settings row with the given title and returns the dialog it shows. */
    private static AlertDialog tapRow(Activity secret, String title) {
        LinearLayout rows = secret.findViewById(R.id.settings_container);
        // Every row with the title is tapped, not just the first; with duplicate titles the
        // returned dialog is the one shown last.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.setting_title).equals(title)) {
                tap(rows.getChildAt(i));
            }
        }
        return (AlertDialog) dialog();
    }

    private static List<String> rowTitles(Activity secret) {
        LinearLayout rows = secret.findViewById(R.id.settings_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(text(rows.getChildAt(i), R.id.setting_title));
        }
        return titles;
    }

    @Test
    public void savedServerIsUsedAfterRestart() {
        Activity settings = secretTaps(launch().findViewById(R.id.logo));
        // Before any choice is saved, the dev server is selected with the subdomain stub.
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_dev)).isChecked());
        assertEquals("stub", text(settings.getWindow().getDecorView(), R.id.dev_subdomain));

        tap(settings.findViewById(R.id.radio_staging));
        ((EditText) settings.findViewById(R.id.staging_username)).setText("tester");
        // Saving staging with a username but no password leaves the screen open and marks the
        // password field; only with both filled does saving finish the screen.
        tap(settings.findViewById(R.id.save_button));
        assertEquals("Can't be empty", ((EditText) settings.findViewById(R.id.staging_password)).getError().toString());
        assertFalse(settings.isFinishing());
        ((EditText) settings.findViewById(R.id.staging_password)).setText("letmein");
        tap(settings.findViewById(R.id.save_button));
        assertTrue(settings.isFinishing());

        // The next start of ArtistApp initialises the API from the stored choice.
        API.initialize("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        // Host and HTTP username must come from the staging choice just saved, not from the dev
        // default.
        assertEquals("staging.internal.example", API.getInstance().getHost());
        assertEquals("tester", API.getInstance().getHttpUsername());

        tap(settings.findViewById(R.id.secret_settings_button));
        // Here the list holds exactly these five rows in this order; the debug setup below shows
        // seven.
        assertEquals(List.of("Clear Image Cache", "HTTP Delay", "Show Touches", "Clear Sync Cache", "Resend Notification"), rowTitles(startNext()));
    }

    @Test
    public void secretSettingsRowsResendAndHelloAnswers() throws Exception {
        // The same secret taps on the profile tab's user value, signed in as the artist of band
        // 101, also open secret settings.
        Activity secret = secretTaps(openTab("artist@example.com", "artistpass", 101, R.id.profile).findViewById(R.id.settings_user_value));

        AlertDialog resend = tapRow(secret, "Resend Notification");
        ((EditText) ((ViewGroup) resend.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("bf");
        tap(resend.getButton(DialogInterface.BUTTON_POSITIVE));
        // The resend row sends exactly one push through the stub server, with the type typed into
        // its field.
        await(() -> stub.sentPushes().size() == 1);
        assertEquals("bf", stub.sentPushes().get(0).get("notification_type").getAsString());

        // A debug build of the app lists the hello rows, which show the server's answers.
        PlatformBootstrap.initialize(RuntimeEnvironment::getApplication, "debug", "com.mivevex.artistapp", 211053);
        Activity debug = start(new Intent(RuntimeEnvironment.getApplication(), SecretSettingsActivity.class));
        // After the platform is initialised as debug, a newly started secret settings screen lists
        // seven rows instead of five.
        assertEquals(7, rowTitles(debug).size());
        tapRow(debug, "Taunt the DM");
        // Each hello row shows the server's answer as the title of the dialog it opens; the test
        // waits for that title text.
        await(() -> "hello foo".equals(text(dialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle)));
        tapRow(debug, "Prove your work");
        await(() -> "hello, hello!".equals(text(dialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle)));

        // The answer's hash starts with the asked zero bits also where the first byte that is not zero is 4 to 63.
        String answer = new ProofOfWorkSolver().solve("hello!", 1, 12, "abc123");
        // A SHA1 digest is 160 bits; read as a positive BigInteger, its bitLength falls by one for
        // each leading zero bit, so 160 minus it counts them. A digest starting 0x00 0x0F has
        // bitLength 148, giving exactly 12.
        assertTrue(160 - new BigInteger(1, MessageDigest.getInstance("SHA1").digest(("hello!abc123" + answer).getBytes())).bitLength() >= 12);
    }
}
