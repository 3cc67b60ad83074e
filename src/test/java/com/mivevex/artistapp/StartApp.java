package com.mivevex.artistapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.artistapp.data.StubTestBase;
import com.mivevex.artistapp.login.BandSwitcherActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README "Start"): runs the app from its launcher activity against the stub
 * server, prints the texts of the screen it shows and saves a PNG of it under target/. With
 * -Dstart.email and -Dstart.password it signs in (picking the first band when asked) and shows
 * the main tabs the same way.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StubTestBase {

    @Test
    public void start() throws Exception {
        // The graphics' JNI classes are looked up here, not on a background image decode.
        useGraphicsHere();
        Activity screen = launch();
        show(screen, "login");
        String email = System.getProperty("start.email");
        if (email != null) {
            screen = signIn(screen, email, System.getProperty("start.password", ""));
            if (screen instanceof BandSwitcherActivity) {
                RecyclerView list = screen.findViewById(R.id.list);
                await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
                screen = startNext();
            }
            show(screen, "main");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                texts.append('[').append(hint).append("]\n");
            }
        } else if (view.getContentDescription() != null) {
            texts.append('(').append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
