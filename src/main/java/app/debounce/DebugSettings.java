/*
 * Builds the list of debug settings that a settings screen can show and change. Each entry extends
 * the abstract Setting (a fixed title and description) through a typed subclass for booleans,
 * strings, doubles or one-shot actions, and each subclass turns its value into display text.
 * getBaseSettings builds three entries, and getAllSettings copies them and appends more, adding
 * two server-call actions only outside the production environment. Setters and actions report
 * changes or results through the shared settingsObservable.
 */
package app.debounce;

import android.os.AsyncTask;

import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.image.ImageCache;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.data.HelloResponse;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.WeakObservable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the Secret Settings menu.
 */
public class DebugSettings {

  /**
   * Shared by every setting. Setters pass the changed setting itself, while the two server-call
   * actions pass either a Throwable or a response object, so observers must check the argument's
   * type.
   */
  public static final WeakObservable settingsObservable = new WeakObservable("SecretSettings");

  /**
   * This gets notified of all changes to the settings.
   */
  public static WeakObservable getSettingsObservable() {
    // Returns the same instance as the public field, so observing through either one is
    // equivalent.
    return settingsObservable;
  }

  /**
   * The constructors of this class and its subclasses are private, so only classes nested in
   * DebugSettings can extend it, including the anonymous subclasses built below.
   */
  public static abstract class Setting {

    public final String title;
    public final String description;

    private Setting(String title, String description) {
      this.title = title;
      this.description = description;
    }

    /**
     * The name of this setting.
     */
    public String getTitle() {
      return title;
    }

    /**
     * The description of what this setting does.
     */
    public String getDescription() {
      return description;
    }

    /**
     * The displayed value of this setting. Empty string for action settings.
     */
    public abstract String getDisplayValue();
  }

  /**
   * Some boolean entries act as triggers: their getValue returns null, shown as "-", and
   * setValue(true) performs the action.
   */
  public static abstract class BooleanSetting extends Setting {
    private BooleanSetting(String title, String description) {
      super(title, description);
    }

    /**
     * @return The Boolean value of this setting. If this is null, then the value is unknown or unset.
     */
    public abstract Boolean getValue();

    /**
     * Set the boolean value of this setting. If this is null, then the value is unknown or unset.
     */
    public abstract void setValue(Boolean newValue);

    @Override
    public String getDisplayValue() {
      Boolean value = getValue();
      // A null value is shown as "-" rather than "null".
      return value == null ? "-" : value.toString();
    }
  }

  /**
   * Unlike the boolean and double variants, a null value is returned as a null display value
   * rather than "-".
   */
  public static abstract class StringSetting extends Setting {
    private StringSetting(String title, String description) {
      super(title, description);
    }

    /**
     * @return The String value of this setting. If this is null, then the value is unknown or unset.
     */
    public abstract String getValue();

    /**
     * Set the String value of this setting. If this is null, then the value is unknown or unset.
     */
    public abstract void setValue(String newValue);

    @Override
    public String getDisplayValue() {
      return getValue();
    }
  }
  /**
   * Follows the same null-to-"-" display rule as BooleanSetting.
   */
  public static abstract class DoubleSetting extends Setting {
    private DoubleSetting(String title, String description) {
      super(title, description);
    }

    /**
     * @return The Double value of this setting. If this is null, then the value is unknown or unset.
     */
    public abstract Double getValue();

    /**
     * Set the Double value of this setting. If this is null, then the value is unknown or unset.
     */
    public abstract void setValue(Double newValue);

    @Override
    public String getDisplayValue() {
      Double value = getValue();
      return value == null ? "-" : value.toString();
    }
  }

  /**
   * Has no value to show, so the display text is empty and the work happens in execute().
   */
  public static abstract class ActionSetting extends Setting {
    private ActionSetting(String title, String description) {
      super(title, description);
    }

    public abstract void execute();

    @Override
    public String getDisplayValue() {
      return "";
    }

  }

  /**
   * Each call creates new setting instances. Arrays.asList gives a fixed-size list, which is why
   * getAllSettings copies it before adding entries.
   */
  public static List<Setting> getBaseSettings() {
    return Arrays.asList(
      new BooleanSetting("Clear Image Cache",
        "Nuke the image cache.") {
        @Override
        public Boolean getValue() {
          return null;
        }

        @Override
        public void setValue(Boolean newValue) {
          // Only true triggers the clear. False or null does nothing and sends no notification.
          if (newValue != null && newValue) {
            ImageCache.getInstance().clearCacheAsync();
            settingsObservable.notifyObservers(this);
          }
        }
      },
      new DoubleSetting("HTTP Delay",
        "Delays all HTTP requests by this number of seconds. Quick way to simulate a slow network (also see Network Link Conditioner on iOS and Emulator options on Android).") {
        @Override
        public Double getValue() {
          // The setter stores milliseconds, so this converts back to seconds, for example 2500 to
          // 2.5.
          return HttpRequest.getDebugDelay()*0.001;
        }

        @Override
        public void setValue(Double newValue) {
          // Null resets the delay to 0. The cast truncates, so 2.5 becomes 2500 ms but 0.0004
          // becomes 0.
          HttpRequest.setDebugDelay(newValue == null ? 0 : (int) (newValue * 1000));
          settingsObservable.notifyObservers(this);
        }
      },
      new BooleanSetting("Show Touches",
            "Show fingertip touches, currently on iOS only. Not available in public release builds.") {
        @Override
        public Boolean getValue() {
          // Persisted in platform storage and read back as false when the key has never been
          // written.
          return Platform.getStorage().getBoolean("com.mivevex.show_fingertip", false);
        }

        @Override
        public void setValue(Boolean newValue) {
          // Null is stored as false, so clearing the value turns the feature off.
          Platform.getStorage().putBoolean("com.mivevex.show_fingertip", ((newValue == null) ? false : newValue));
          settingsObservable.notifyObservers(this);
        }
      }
    );
  }

  public static List<Setting> getAllSettings() {
    // Copied into an ArrayList so entries can be appended.
    List<Setting> settings = new ArrayList<Setting>(getBaseSettings());
    settings.add(
        new BooleanSetting("Clear Sync Cache",
            "Nuke the SyncController cache and then terminate the app so that " +
                "the next launch simulates an app upgrade where the sync cache has become " +
                "incompatible.") {
          @Override
          public Boolean getValue() {
            return null;
          }

          @Override
          public void setValue(Boolean newValue) {
            // Only true triggers the reset. Any other input is ignored.
            if (newValue != null && newValue) {
              SyncController syncController = SyncController.getInstance();
              syncController.pauseSync();
              syncController.clearLastSuccessfulSync();
              // When no band is selected, the fan counts are skipped and the rest of the reset
              // still runs.
              Band band = User.getLoggedInSelectedBand();
              if (band != null) {
                band.getFans().clearCounts();
              }

              // Wait briefly before terminating the app
              try {
                // Blocks the calling thread for one second. If interrupted, it logs the exception
                // and still exits.
                Thread.sleep(1000);
              } catch (InterruptedException e) { BCLog.GENERAL.warnThrowable(e); }
              // Ends the process so the next launch starts with the cleared sync state.
              System.exit(0);
            }
          }
        }
    );

    settings.add(
        new StringSetting("Resend Notification",
            "Have the server resend the last push notification for the current band."
            + " Specify a notification type (bd, bm, bi, bf, bc) to resend the last"
            + " notification of that type, or leave blank to resend the most recent"
            + " notification of any type.") {
          @Override
          public String getValue() {
            // Always null, so no previous value is shown and each entry acts as a new request.
            return null;
          }

          @Override
          public void setValue(final String newValue) {
            // Without a selected band, nothing is sent and observers are not notified.
            final Band band = User.getLoggedInSelectedBand();
            if (null == band) {
              return;
            }
            // The request runs on the AsyncTask thread pool. Its result is discarded and no
            // observer is notified either way.
            new SafeAsyncTask<Void>() {
              @Override
              protected Void doInBackground() throws HttpRequestException, IOException, InterruptedException {
                ArtistAppModules.getSyncModule().resendPushNotification(
                    band.getID(), PushNotifications.PushType.fromRawType(newValue)).call();
                return null;
              }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        }
    );

    // Added only when the configured environment is not production, so production builds get one
    // entry fewer.
    if (Platform.getConfiguration().getEnvironment() != Configuration.Environment.PRODUCTION) {
      settings.add(
          new ActionSetting("Taunt the DM", "") {
            @Override
            public void execute() {
              new SafeAsyncTask<Void>() {
                // Written by doInBackground on a pool thread and read in onPostExecute after that
                // work finishes.
                HelloResponse response;
                @Override
                protected Void doInBackground() throws HttpRequestException, IOException, InterruptedException {
                  response = API.getInstance().login.helloDm().call();
                  return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                  // Observers receive the recorded throwable when the call failed, otherwise the
                  // response.
                  settingsObservable.notifyObservers(mThrowable != null ? mThrowable : response);
                }
              }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
          }
      );
    }

    // Same non-production check and the same notify pattern as the action above, but calling the
    // proof-of-work endpoint.
    if (Platform.getConfiguration().getEnvironment() != Configuration.Environment.PRODUCTION) {
      settings.add(
          new ActionSetting("Prove your work", "") {
            @Override
            public void execute() {
              new SafeAsyncTask<Void>() {
                HelloResponse response;
                @Override
                protected Void doInBackground() throws HttpRequestException, IOException, InterruptedException {
                  response = API.getInstance().login.helloPoW().call();
                  return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                  settingsObservable.notifyObservers(mThrowable != null ? mThrowable : response);
                }
              }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
          }
      );
    }
    // Order is the three base entries, sync reset, notification resend, then up to two actions.
    return settings;
  }
}
