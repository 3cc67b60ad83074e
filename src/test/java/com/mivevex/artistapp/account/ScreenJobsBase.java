package com.mivevex.artistapp.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.Switcher;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.StubTestBase;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

/** The main tabs as a signed-in user reaches them from the launcher, and the taps that follow. */
public abstract class ScreenJobsBase extends StubTestBase {

    /** Signs in, starts the app from its launcher (main tabs) and taps the given tab. */
    protected Activity openTab(String user, String password, long bandID, int tab) {
        logIn(user, password, bandID);
        Activity main = launch();
        tap((View) ((Switcher) main.findViewById(R.id.tab_switcher)).getTab(tab));
        // The profile page takes taps once the sync it starts has ended; its rows are disabled until then.
        View profile = main.findViewById(R.id.settings_panel);
        if (profile != null) {
            await(profile::isEnabled);
        }
        return main;
    }

    /** Lets the main looper run what falls due in the next half second: layout passes, debounces. */
    protected static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the view and lets the screen settle. */
    protected static void tap(View view) {
        view.performClick();
        frame();
    }

    /** The dialog shown last. */
    protected static Dialog dialog() {
        frame();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the positive button of the alert shown last. */
    protected static void confirm() {
        Dialog alert = dialog();
        tap(alert instanceof AlertDialog ? ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row, types the text into the edit-text dialog it opens and saves it. */
    protected static Dialog editText(View row, String text) {
        tap(row);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        tap(dialog.findViewById(R.id.positive_button));
        return dialog;
    }

    /** Taps the first shown option of a list dialog that is not the checked one; returns its title. */
    protected static String pickOther(Dialog listDialog) {
        RecyclerView list = listDialog.findViewById(R.id.list);
        View row = null;
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View check = list.getChildAt(i).findViewById(R.id.check);
            row = check != null && check.getVisibility() != View.VISIBLE ? list.getChildAt(i) : row;
        }
        tap(row);
        return text(row, R.id.title);
    }

    /** Installs a gallery app that offers images, as the image picker looks for one. */
    protected void installGalleryApp() throws Exception {
        forgetFileProviderRoots();
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_DEFAULT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.addDataType("image/*");
        ComponentName app = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, gallery);
    }

    /** FileProvider keeps its roots in a static cache, but each Robolectric test has other folders. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A picked image file of the given size, as a gallery app hands it back. */
    protected static Intent pickedImage(int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Answers the activity that the screen started for a result, as that activity would. */
    protected static void answer(Activity screen, int resultCode, Intent data) {
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, resultCode, data);
        frame();
    }

    /** Starts the activity the screen started for a result, lets the user act there, and answers. */
    protected static void answerFrom(Activity screen, java.util.function.Consumer<Activity> userActs) {
        Activity next = start(shadowOf(screen).peekNextStartedActivityForResult().intent);
        userActs.accept(next);
        answer(screen, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
    }
}
