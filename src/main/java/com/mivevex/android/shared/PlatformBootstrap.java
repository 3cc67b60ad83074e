/*
 * Builds Android implementations of the shared layer's configuration, threading, key-value
 * storage, localization, image, hook and network interfaces, and passes them together in one
 * Platform to Platform.init. initialize takes the Application from the provider, maps the build
 * type to an environment, and creates a single Network that goes both into Config, for isOnline
 * and addNetworkObserver, and straight into Platform, so both see the same connectivity callback
 * and observer list. Network registers that callback in its constructor, so building it starts
 * connectivity tracking at once. Config holds a header listener that the shared layer sets and
 * that is then consulted on each request and response.
 */
package com.mivevex.android.shared;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivevex.artistapp.R;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.ImageProcessor;
import com.mivevex.shared.platform.KeyValueStore;
import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.NetworkMonitor;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.platform.PlatformHooks;
import com.mivevex.shared.platform.ThreadDispatcher;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.io.File;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the Android implementations of the shared layer's platform interfaces and hands them to
 * Platform.init.
 */
public final class PlatformBootstrap {

  /**
   * Supplies the Application whose context backs the context-based implementations built in
   * initialize.
   */
  public interface ApplicationProvider {
    Application getApplication();
  }

  /**
   * Holds only static members and is not instantiated.
   */
  private PlatformBootstrap() {
  }

  /**
   * @param buildType "debug" runs as DEVELOPMENT, "preview" as PREVIEW, anything else as
   *     PRODUCTION
   */
  public static void initialize(ApplicationProvider provider, String buildType, String packageName,
      int versionCode) {
    Application app = provider.getApplication();
    // Matching is exact and case-sensitive: "debug" gives DEVELOPMENT and "preview" gives PREVIEW,
    // while "Debug", "release" or null give PRODUCTION. Because equals is called on the literal, a
    // null buildType does not throw.
    Configuration.Environment environment = "debug".equals(buildType)
        ? Configuration.Environment.DEVELOPMENT
        : "preview".equals(buildType) ? Configuration.Environment.PREVIEW
            : Configuration.Environment.PRODUCTION;
    // Created first so that Config and Platform share one instance; two instances would register
    // two connectivity callbacks with separate observer lists.
    Network network = new Network(app);
    Platform.init(new Platform(new Config(app, environment, packageName, versionCode, network),
        new Threads(), new Storage(app), new Phrases(app), new Images(app), new Hooks(), network));
  }

  /**
   * Answers the shared layer's questions about the build, device, directories and connectivity,
   * and relays request headers and push tokens. The version code also serves as the fallback
   * version name.
   */
  static class Config implements Configuration {
    private final Application app;
    private final Environment environment;
    private final String packageName;
    private final int versionCode;
    private final Network network;
    /**
     * Stays null until setHeaderListener is called; while it is null, configureRequest and
     * onHeadersReceived do nothing.
     */
    private HeaderListener headerListener;

    Config(Application app, Environment environment, String packageName, int versionCode,
        Network network) {
      this.app = app;
      this.environment = environment;
      this.packageName = packageName;
      this.versionCode = versionCode;
      this.network = network;
    }

    @Override public OperatingSystem getOperatingSystem() {
      return OperatingSystem.Android;
    }

    @Override public int getVersionCode() {
      return versionCode;
    }

    @Override public String getVersionName() {
      try {
        // Looks up versionName under the application's own package name. A missing name, or any
        // exception during the lookup, yields the version code as text, e.g. 42 becomes "42".
        String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        return name != null ? name : String.valueOf(versionCode);
      } catch (Exception e) {
        return String.valueOf(versionCode);
      }
    }

    @Override public Environment getEnvironment() {
      return environment;
    }

    @Override public DeviceInfo getDeviceInfo() {
      DisplayMetrics dm = app.getResources().getDisplayMetrics();
      // Built anew on each call, so the screen size is read from the current display metrics, and
      // getVersionName repeats its package lookup every time.
      return new DeviceInfo(versionCode, getVersionName(), Build.MODEL, Build.VERSION.RELEASE,
          Build.VERSION.SDK_INT, dm.widthPixels, dm.heightPixels, dm.density);
    }

    @Override public File getTempDir() {
      // The system may clear the cache directory when storage runs low, so anything placed here
      // must be recreatable.
      return app.getCacheDir();
    }

    @Override public File getFilesDir() {
      return app.getFilesDir();
    }

    @Override public File getExternalDir() {
      // getExternalFilesDir can return null when shared storage is unavailable, so callers must
      // handle null.
      return app.getExternalFilesDir(null);
    }

    @Override public String getPackageName() {
      return packageName;
    }

    @Override public String localize(String fmt, String locale, String name) {
      // fmt receives name as its only argument, e.g. "Hi %s" with "world" gives "Hi world".
      return String.format(fmt, name);
    }

    @Override public String localizePlural(String fmt, String locale, String unit, int qty) {
      // The quantity comes first, then the unit, e.g. "%d %s" with 3 and "days" gives "3 days".
      return String.format(fmt, qty, unit);
    }

    @Override public String localizeScaled(String fmt, String locale, String unit, int qty,
        float logScale) {
      // Formats exactly as localizePlural does, with the quantity first and the unit second.
      return String.format(fmt, qty, unit);
    }

    // The header chain (HCListener) brings its own values; these hand them through unchanged.
    @Override public String getServerUrl(String name) {
      return name;
    }

    @Override public String buildUrl(String server, int port) {
      return server;
    }

    @Override public String signUpload(String filename, byte[] data, String contentType) {
      return "";
    }

    @Override public String signUploadPart(String filename, byte[] data, String uploadId,
        int part) {
      return "";
    }

    @Override public String signUploadPartScaled(String filename, byte[] data, String uploadId,
        int part, float scale) {
      return "";
    }

    @Override public void configureRequest(HttpRequest request) {
      // Lets the header listener add its headers before the request is sent; without a listener
      // the request goes out unchanged.
      if (headerListener != null) {
        headerListener.setHeaders(request);
      }
    }

    @Override public void onHeadersReceived(Map<String, List<String>> headers) {
      if (headerListener != null) {
        // Passes the received response headers to the same listener that sets request headers.
        headerListener.headersSet(headers);
      }
    }

    @Override public void setHeaderListener(HeaderListener listener) {
      // Replaces any earlier listener; passing null turns both relays off.
      headerListener = listener;
    }

    // Android keeps no session of its own.
    @Override public void startSession() {
    }

    @Override public void stopSession() {
    }

    @Override public boolean isOnline() {
      // True for every state except Offline, including Unknown.
      return network.isConnected();
    }

    @Override public void requestPushToken(final TokenListener listener) {
      try {
        // The token arrives asynchronously; for each task exactly one of onTokenSuccess or
        // onTokenFailure is called, depending on whether the task succeeded.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            listener.onTokenSuccess(task.getResult());
          } else {
            listener.onTokenFailure(task.getException());
          }
        });
      } catch (IllegalStateException | NullPointerException e) {
        // Firebase, or its messaging component, was not set up in this process.
        listener.onTokenFailure(e);
      }
    }

    @Override public void logMessage(String msg) {
      // Crashlytics is reached only when a FirebaseApp exists for this context; otherwise the
      // message is dropped, so getInstance is never called without an initialized FirebaseApp.
      if (!FirebaseApp.getApps(app).isEmpty()) {
        FirebaseCrashlytics.getInstance().log(msg);
      }
    }

    @Override public void logException(Throwable e) {
      // Uses the same guard as logMessage: without a FirebaseApp the exception is not recorded.
      if (!FirebaseApp.getApps(app).isEmpty()) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

    @Override public void addNetworkObserver(Observer obs) {
      network.addListener(obs);
    }

    @Override public void setLoggingEnabled(boolean doLogging) {
      BCLog.setEnabled(doLogging);
    }

    @Override public long getTimeOffset() {
      return 0;
    }
  }

  static class Threads implements ThreadDispatcher {
    /**
     * Bound to the main looper whatever thread builds Threads, so posted runnables run on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger taskIds = new AtomicInteger();

    @Override public void runOnMainThread(Runnable r) {
      // Posts even when called from the main thread, so r runs later from the message queue rather
      // than inline.
      main.post(r);
    }

    // Android lets work finish in the background without asking, so a task is only numbered.
    @Override public int beginTask(String name, Callback cb) {
      // Ids start at 1 and rise by one per call across threads: the first call returns 1, the next
      // 2. The name and callback are not kept.
      return taskIds.incrementAndGet();
    }

    @Override public void endTask(int taskId) {
    }

    @Override public boolean isMainThread() {
      // Compares loopers, so a background thread without a looper gets null and counts as not
      // main.
      return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override public void setPriority(int priority) {
      // Changes the calling thread's priority; the value uses Android process priorities, where a
      // lower number means a more favored thread.
      android.os.Process.setThreadPriority(priority);
    }
  }

  /**
   * Keeps two private SharedPreferences files, one for ordinary and cached values and one for the
   * secure strings. Writes use apply, so they reach disk asynchronously but are visible to reads
   * at once.
   */
  static class Storage implements KeyValueStore {
    private final SharedPreferences prefs;
    private final SharedPreferences secure;

    Storage(Context context) {
      prefs = context.getSharedPreferences("com.mivevex.shared", Context.MODE_PRIVATE);
      secure = context.getSharedPreferences("com.mivevex.shared.secure", Context.MODE_PRIVATE);
    }

    @Override public String getString(String key) {
      return prefs.getString(key, null);
    }

    /**
     * nullValue is returned when the key is absent; if the key holds a different type,
     * SharedPreferences throws ClassCastException.
     */
    @Override public long getLong(String key, long nullValue) {
      return prefs.getLong(key, nullValue);
    }

    @Override public boolean getBoolean(String key, boolean nullValue) {
      return prefs.getBoolean(key, nullValue);
    }

    @Override public void putString(String key, String value) {
      put(prefs, key, value);
    }

    @Override public void putLong(String key, long value) {
      prefs.edit().putLong(key, value).apply();
    }

    @Override public void putBoolean(String key, boolean value) {
      prefs.edit().putBoolean(key, value).apply();
    }

    @Override public String getSecureString(String key) {
      return secure.getString(key, null);
    }

    @Override public void putSecureString(String key, String value) {
      put(secure, key, value);
    }

    @Override public void putCachedString(String key, String data) {
      // Cached strings share the ordinary file under a "cache." prefix: key "feed" is stored as
      // "cache.feed", so they live in the same namespace as plain keys.
      putString("cache." + key, data);
    }

    @Override public String getCachedString(String key) {
      return getString("cache." + key);
    }

    private static void put(SharedPreferences store, String key, String value) {
      // A null value removes the key instead of storing it, so a missing key, which getString
      // answers with null, is the only way to read null.
      if (value == null) {
        store.edit().remove(key).apply();
      } else {
        store.edit().putString(key, value).apply();
      }
    }
  }

  /**
   * Supplies localized text: date patterns from skeletons, relative-time words from string
   * resources, date ranges through DateUtils, and numbers grouped for the default locale.
   */
  static class Phrases implements Localizer {
    private final Context context;

    Phrases(Context context) {
      this.context = context;
    }

    /**
     * The key is a date skeleton such as "dMMMyyyy"; the answer is the locale's pattern. 'j'
     * already brings the locale's am/pm marker, and Android refuses a second one ("jmma").
     */
    @Override public String localize(String key) {
      // Every 'a' is removed once a 'j' appears anywhere: "jmma" becomes "jmm", while "hmma" has
      // no 'j' and is passed unchanged.
      String skeleton = key.indexOf('j') >= 0 ? key.replace("a", "") : key;
      // Reads Locale.getDefault on each call, so a change of locale is picked up without
      // rebuilding this object.
      return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
    }

    @Override public String getToday() {
      return context.getString(R.string.shared_today);
    }

    @Override public String getYesterday() {
      return context.getString(R.string.shared_yesterday);
    }

    @Override public String getDaysAgo() {
      return context.getString(R.string.shared_days_ago);
    }

    @Override public String getJustNow() {
      return context.getString(R.string.shared_just_now);
    }

    @Override public String getMinutesAgo() {
      return context.getString(R.string.shared_minutes_ago);
    }

    @Override public String getHoursAgo() {
      return context.getString(R.string.shared_hours_ago);
    }

    @Override public String formatDateRange(Date start, Date end) {
      // Shows the day and abbreviated month; FORMAT_NO_YEAR leaves the year out even when the two
      // dates fall in different years. Neither date may be null.
      return DateUtils.formatDateRange(context, start.getTime(), end.getTime(),
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
    }

    @Override public String formatRelativeRange(Date start, Date end) {
      // FORMAT_NO_MONTH_DAY drops the day numbers, so, unlike formatDateRange, the range is given
      // at month level with abbreviated month names.
      return DateUtils.formatDateRange(context, start.getTime(), end.getTime(),
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
              | DateUtils.FORMAT_ABBREV_MONTH);
    }

    @Override public String formatCount(long count) {
      return formatNumber(count);
    }

    @Override public String formatNumber(long number) {
      // Uses the default locale's grouping, e.g. 1234567 becomes "1,234,567" in an English locale.
      return NumberFormat.getIntegerInstance().format(number);
    }

    @Override public String describeUploadError(UploadException e) {
      // Shows the exception's own message as is; getMessage may return null.
      return e.getMessage();
    }

    @Override public String[] getLocales() {
      // toLanguageTags joins the user's preferred locales with commas, so splitting gives them in
      // preference order, e.g. "en-US,fr-FR" yields two entries.
      return LocaleList.getDefault().toLanguageTags().split(",");
    }
  }

  /**
   * Each method expects a Bitmap where the interface says Object; anything else fails the cast
   * with ClassCastException.
   */
  static class Images implements ImageProcessor {
    private final Context context;

    Images(Context context) {
      this.context = context;
    }

    @Override public Pair<Integer, Integer> getImageSize(Object image) {
      Bitmap bitmap = (Bitmap) image;
      return new Pair<>(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override public Object decodeFile(File file) {
      // BitmapFactory returns null when the file is missing or cannot be decoded as an image.
      return BitmapFactory.decodeFile(file.getPath());
    }

    @Override public boolean compress(Object image, OutputStream os, float quality) {
      // quality runs from 0 to 1 and becomes a JPEG quality from 0 to 100, e.g. 0.85 gives 85; the
      // result is false if writing fails.
      return ((Bitmap) image).compress(Bitmap.CompressFormat.JPEG, Math.round(quality * 100), os);
    }

    @Override public Object scale(Object image, int width, int height) {
      // Stretches to exactly width by height without keeping the aspect ratio; the filter flag
      // smooths the scaling.
      return Bitmap.createScaledBitmap((Bitmap) image, width, height, true);
    }

    @Override public Object cropAndScale(Object image, int width, int height, int x, int y,
        float radius, int fillColor, float quality) {
      Bitmap source = (Bitmap) image;
      // Takes the larger of the two ratios, so the scaled source covers the whole output in both
      // directions. Example: a 200x100 source into 100x100 gives ratios 0.5 and 1, so cover is 1
      // and the image stays 200x100, overflowing horizontally.
      float cover = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
      Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(result);
      // The fill is painted before any clip, so with a radius the corners outside the rounded
      // rectangle keep fillColor, as does any area the shifted image leaves uncovered.
      canvas.drawColor(fillColor);
      if (radius > 0) {
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
      }
      // x and y move the scaled image's top-left corner; in the example above, x = -50 centers it,
      // cutting 50 pixels from each side.
      Rect target = new Rect(x, y, x + Math.round(source.getWidth() * cover),
          y + Math.round(source.getHeight() * cover));
      canvas.drawBitmap(source, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
      return result;
    }

    @Override public Float getScale() {
      // Screen density as a scale factor, e.g. 2.0 on a 320 dpi screen.
      return context.getResources().getDisplayMetrics().density;
    }
  }

  /**
   * Keeps the last hook set of each kind; a new call replaces the earlier hook.
   */
  static class Hooks implements PlatformHooks {
    private ThreadHook threadHook;
    private ImageHook imageHook;

    @Override public void setThreadHook(ThreadHook hook) {
      threadHook = hook;
    }

    @Override public void setImageHook(ImageHook hook) {
      imageHook = hook;
    }
  }

  static class Network implements NetworkMonitor {
    private final ConnectivityManager connectivity;
    private final WeakObservable listeners = new WeakObservable("NetworkMonitor");

    Network(Context context) {
      connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // The callback runs on a system connectivity thread rather than the main thread, so
      // observers are notified there.
      connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(android.net.Network network) {
          // Reads the state afresh instead of inspecting the network that became available, so
          // observers get whatever getNetworkState sees at that moment, possibly Unknown.
          listeners.notifyObservers(getNetworkState());
        }

        @Override public void onLost(android.net.Network network) {
          // A lost default network is reported as Offline right away, even when another network
          // takes over; a later onAvailable then reports the new state.
          listeners.notifyObservers(NetworkState.Offline);
        }
      });
    }

    @Override public void addListener(Observer observer) {
      listeners.addObserver(observer);
    }

    @Override public NetworkState getNetworkState() {
      // With no connection getActiveNetwork is null, and the capabilities lookup then gives null,
      // which maps to Offline.
      NetworkCapabilities caps = connectivity.getNetworkCapabilities(
          connectivity.getActiveNetwork());
      if (caps == null) {
        return NetworkState.Offline;
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return NetworkState.Wifi;
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        return NetworkState.Mobile;
      }
      return NetworkState.Unknown;
    }

    @Override public boolean isConnected() {
      return getNetworkState() != NetworkState.Offline;
    }
  }
}
