package com.mivevex.artistapp.messages;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mivevex.android.shared.Switcher;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.account.ScreenJobsBase;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The messages tab as a signed-in artist reaches it from the launcher, and the taps that follow. */
public abstract class MessagesJobsBase extends ScreenJobsBase {
    private final List<Activity> opened = new ArrayList<>();

    /** Signs in as the artist of band 101, starts the app from its launcher and taps the messages tab. */
    protected Activity messagesTab() {
        logIn("artist@example.com", "artistpass", 101);
        Activity main = launch();
        tap((View) ((Switcher) main.findViewById(R.id.tab_switcher)).getTab(R.id.messages));
        return main;
    }

    /** Pauses the screens a test opened, as leaving them does: a message thread stops polling. */
    @After
    public void pauseOpened() {
        for (Activity screen : opened) {
            if (!screen.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
    }

    /** Starts the screen the app started last, to be paused when the test ends. */
    protected Activity openNext() {
        Activity screen = startNext();
        opened.add(screen);
        frame();
        return screen;
    }

    /** Pauses and resumes the screen, as coming back to it from another does. */
    protected static void comeBackTo(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        frame();
    }

    /** Types the text into the thread's comment field and posts it. */
    protected static void post(Activity thread, String text) {
        ((EditText) thread.findViewById(R.id.new_comment_field)).setText(text);
        tap(thread.findViewById(R.id.post_comment_button));
        await(() -> ((EditText) thread.findViewById(R.id.new_comment_field)).getText().length() == 0);
    }

    /** The texts of the list's laid-out rows, after scrolling to position and laying out. */
    protected static List<String> rows(RecyclerView list, int position) {
        list.scrollToPosition(position);
        frame();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts(list.getChildAt(i), texts);
        }
        return texts;
    }

    /** The laid-out row showing the text, scrolling down the list until one does. */
    protected static View row(RecyclerView list, String text) {
        View row = find(list, text);
        if (row == null) {
            throw new AssertionError("no row shows " + text);
        }
        return row;
    }

    /** The row showing the text, or null when the list, scrolled through, shows none. */
    protected static View find(RecyclerView list, String text) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            rows(list, position);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                if (texts.contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
