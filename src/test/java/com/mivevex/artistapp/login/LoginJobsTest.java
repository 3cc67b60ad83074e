/*
 * Signs in through the login screen's fields and button and checks each outcome. The outcomes are
 * a two-factor account that first asks for its code, three accounts the server refuses with a
 * reason, and the forgot-password dialogs for an empty and then a filled email. signInFails fills
 * all three fields, clicks, and then dismisses the failure dialog before reading its message, so
 * each call leaves no dialog open for the next attempt. press links one dialog's button to the
 * dialog that follows it.
 */
package com.mivevex.artistapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.RootTabActivity;
import com.mivevex.artistapp.account.ScreenJobsBase;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.Login;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sign in and forgot password, from the login screen the app starts on. */
public class LoginJobsTest extends ScreenJobsBase {

    /** Types what is given, taps Sign in and waits for the failure dialog; returns its message. */
    private static String signInFails(Activity login, String email, String password, String code) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.authcode)).setText(code);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Checking isShowing as well as non-null matters: the latest dialog can be one that an
        // earlier call already dismissed, since signInFails dismisses every failure dialog it
        // reads.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog failed = ShadowDialog.getLatestDialog();
        // Dismissing here keeps the screen free of dialogs for the next sign-in attempt in the
        // same test.
        failed.dismiss();
        return text(failed.getWindow().getDecorView(), android.R.id.message);
    }

    /** Taps the dialog's button and returns the dialog shown next. */
    private static AlertDialog press(Dialog alert, int button) {
        // The cast expects an androidx AlertDialog; a platform dialog would throw
        // ClassCastException here.
        tap(((AlertDialog) alert).getButton(button));
        return (AlertDialog) dialog();
    }

    @Test
    public void twoFactorSignInAsksForTheCodeThenReachesMainTabs() {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.email)).setText("twofactor@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("twofactorpass");
        tap(login.findViewById(R.id.email_sign_in_button));
        // The first attempt with only email and password does not fail; it reveals the hidden
        // auth-code field, and the test waits for that before trying any code.
        await(() -> login.findViewById(R.id.authcode).getVisibility() == View.VISIBLE);
        // A wrong code, 111111, goes through signInFails, which retypes email and password too,
        // and must give the incorrect-code message rather than reach the tabs.
        assertEquals(login.getString(R.string.error_incorrect_auth_code), signInFails(login, "twofactor@example.com", "twofactorpass", "111111"));

        ((EditText) login.findViewById(R.id.authcode)).setText("424242");
        tap(login.findViewById(R.id.email_sign_in_button));
        // With the right code, the next started screen is the main tabs, and band 401 is selected.
        assertTrue(startNext() instanceof RootTabActivity);
        assertEquals(401, User.getLoggedInSelectedBand().getID());
    }

    @Test
    public void failedSignInsShowTheirReasonAndStayLoggedOut() {
        Activity login = launch();
        // Three refusals on the same screen: an unknown email, a wrong password, and a fan account
        // the artist app turns away, each with its own string.
        assertEquals(login.getString(R.string.error_unknown_username), signInFails(login, "nobody@example.com", "artistpass", ""));
        assertEquals(login.getString(R.string.error_incorrect_password), signInFails(login, "artist@example.com", "wrongpass", ""));
        assertEquals(login.getString(R.string.not_an_artist_account), signInFails(login, "fan@example.com", "fanpass", ""));
        // After all three, the app is still logged out and the button is enabled again, so a
        // refused sign-in does not leave it stuck.
        assertFalse(Login.getInstance().isLoggedIn());
        assertTrue(login.findViewById(R.id.email_sign_in_button).isEnabled());
    }

    @Test
    public void forgotPasswordWarnsOnEmptyFieldThenSends() {
        Activity login = launch();
        tap(login.findViewById(R.id.forgot_password_button));
        // Tapping forgot password with the email field empty opens a first dialog; confirming it
        // gives the empty-field warning.
        AlertDialog warning = press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(login.getString(R.string.forgot_password_empty_message), text(warning.getWindow().getDecorView(), android.R.id.message));

        // Confirming the warning leads to the request dialog, whose email field is the first child
        // of the AlertDialog's custom panel.
        AlertDialog request = press(warning, DialogInterface.BUTTON_POSITIVE);
        ((EditText) ((ViewGroup) request.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("nobody@example.com");
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for any dialog other than the request, since the reply dialog takes its place once
        // the server answers.
        await(() -> ShadowDialog.getLatestDialog() != request);
        assertEquals(login.getString(R.string.forgot_password_fail_message), text(dialog().getWindow().getDecorView(), android.R.id.message));

        tap(login.findViewById(R.id.forgot_password_button));
        AlertDialog again = (AlertDialog) dialog();
        ((EditText) ((ViewGroup) again.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("artist@example.com");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != again);
        // A known account gets the reset message, where the unknown address above got the failure
        // message.
        assertEquals(login.getString(R.string.password_reset_message), text(dialog().getWindow().getDecorView(), android.R.id.message));
    }
}
