package com.mivevex.artistapp.data;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.mivevex.artistapp.R;

import com.mivevex.shared.image.ImageCache;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.StubServer;

/**
 * Starts the stub server and points the app, as ArtistApp started it, at the stub with the DEV
 * server setting; logIn signs in as LoginActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
    protected StubServer stub;

    @Before
    public void startApp() throws Exception {
        stub = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
        // ArtistApp has started the platform, the API and the login; the DEV choice is stored and
        // used as Server Settings' Save does.
        API.switchToDev("stub");
    }

    /**
     * Lets the requests and image fetches that the test started end against its stub and deliver
     * their results (and runs what the test left posted, such as butterknife's re-enabling of
     * clicks), so that none of them runs into the next test.
     */
    @After
    public void stopStub() {
        ExecutorService login = ReflectionHelpers.getStaticField(Login.class, "executor");
        Future<?> loginDone = login.submit(() -> { });
        ThreadPoolExecutor images = ReflectionHelpers.getStaticField(ImageCache.class, "fetchExecutor");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> loginDone.isDone() && idle(images) && idle(tasks));
        shadowOf(Looper.getMainLooper()).idle();
        stub.stop();
    }

    private static boolean idle(ThreadPoolExecutor pool) {
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Signs in and, for a user with several bands, picks bandID as the band switcher does. */
    protected Band logIn(String username, String password, long bandID) {
        final Throwable[] result = new Throwable[2];
        Login.getInstance().login(username, password, null, new Login.LoginCallback() {
            @Override public void onSuccess() { result[0] = new Throwable("done"); }
            @Override public void onFailure(Throwable e) { result[1] = e; result[0] = e; }
        });
        await(() -> result[0] != null);
        assertNull(result[1]);
        if (User.getLoggedInSelectedBand() == null || User.getLoggedInSelectedBand().getID() != bandID) {
            result[0] = null;
            SyncController.getInstance().switchBand(bandID, error -> { result[1] = error; result[0] = new Throwable("done"); });
            await(() -> result[0] != null);
            assertNull(result[1]);
        }
        return User.getLoggedInSelectedBand();
    }

    /**
     * Starts the activity the intent names as Android would: one that finishes in onCreate goes no
     * further.
     */
    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the app started last, once it has started one. */
    protected static Activity startNext() {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the app from the manifest's launcher activity and follows where it leads. */
    protected static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return activity.isFinishing() ? startNext() : activity;
    }

    /** Signs in on the login screen as a user types and taps, and returns the next screen. */
    protected static Activity signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return startNext();
    }

    /**
     * Saves a small PNG and decodes it from its file, as the image cache does, here: native
     * graphics look up their JNI classes on the thread that first needs them, and that lookup
     * fails on a background image decode.
     */
    protected static void useGraphicsHere() throws IOException {
        File png = File.createTempFile("graphics", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
    }

    /** Runs the main looper, where background work delivers its results, until done holds. */
    protected static void await(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
