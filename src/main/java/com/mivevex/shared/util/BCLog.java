/*
 * Logs through tagged BCLog instances, each with its own threshold, to android.util.Log and, when
 * enabled, to the platform Configuration. Each method checks the instance level and then formats
 * the message. Only levels at or above the global level get a caller description; the error
 * methods skip the level check and always get one. dispatch passes the text to LogHandler, which
 * forwards INFO and above to the platform. loadConfig sets levels per tag from a properties
 * resource.
 */
package com.mivevex.shared.util;

import android.util.Log;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A facility for application logging.
 */
public class BCLog {
  /**
   * isLoggable and LogHandler compare ordinals, from VERBOSE lowest to ERROR highest, so the
   * constants must keep this order.
   */
  public enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    public final int value;
    private LogLevel(int value) {
      this.value = value;
    }
  }

  // Default log level (applies to all instances).
  private static LogLevel defaultLevel = LogLevel.INFO;

  // Global level/throttle (applies to all instances).
  private static LogLevel globalLevel = LogLevel.WARN;
  /**
   * Nothing in this class reassigns globalLevel, so it stays WARN and only WARN and ERROR messages
   * carry a caller description.
   */
  public static LogLevel getGlobalLevel() {
    return globalLevel;
  }

  // The log message object.
  private static final LogHandler logHandler = new LogHandler();

  // Enables or disables additional logging.
  private static boolean enabled = false;

  /**
   * Load logging configuration from the BCLog.properties resource.  Keys can identify specific
   * tags with a value like:
   *     BCLog.tag.http=WARN
   *     BCLog.tag.api=VERBOSE
   *
   * Valid values are VERBOSE, DEBUG, INFO, WARN, ERROR.
   */
  public static void loadConfig() {
    InputStream is = BCLog.class.getResourceAsStream("BCLog.properties");
    if (is == null) {
      // Log.d can throw an exception with message "Stub!" where android.util.Log is only a stub,
      // as in plain JVM unit tests; that exception is swallowed and any other is rethrown.
      try { Log.d("bandcamp", "No BCLog.properties resource found"); }
      catch (Exception e) { if (!"Stub!".equals(e.getMessage())) { throw e; } }
      return;
    }
    try {
      Log.d("bandcamp", "Loading BCLog.properties");
      Properties p = new Properties();
      p.load(is);
      for (BCLog l : ALL) {
        String value = p.getProperty("BCLog.tag." + l.getTag());
        if (value == null) {
          continue;
        }
        // valueOf needs an exact constant name such as WARN. Any other value throws
        // IllegalArgumentException, which the IOException handler below does not catch, so the
        // tags after it stay unset.
        LogLevel level = LogLevel.valueOf(value);
        Log.d("bandcamp", "Setting " + l.getTag() + " to " + level);
        l.setLevel(level);
      }
    } catch (IOException e) {
      GENERAL.warn("Failed to load BCLog.properties:", e);
    }
  }

  public static void setEnabled(boolean enabled) {
    BCLog.enabled = enabled;
  }

  // Handle logging to the Configuration.
  private static void dispatch(LogLevel level, String tag, Throwable throwable, String message) {
    // enabled starts as false, so nothing reaches the platform until setEnabled(true) is called.
    if (enabled) {
      logHandler.handle(level, tag, throwable, message);
    }
  }

  private LogLevel level = defaultLevel;
  private final String tag;

  private BCLog(String tag) {
    this.tag = tag;
  }

  public String getTag() {
    return tag;
  }
  private void setLevel(LogLevel level) {
    this.level = level;
  }
  /**
   * Example: with level INFO, DEBUG (ordinal 1) is below INFO (2) and is dropped, while WARN (3)
   * passes.
   */
  public boolean isLoggable(LogLevel check) {
    return (check.ordinal() >= level.ordinal());
  }
  private boolean isGlobalLoggable(LogLevel check) {
    return (check.ordinal() >= getGlobalLevel().ordinal());
  }

  public void info(Object... msg) {
    if (isLoggable(LogLevel.INFO)) {
      String message = formatMessage(isGlobalLoggable(LogLevel.INFO), msg);
      dispatch(LogLevel.INFO, tag, null, message);
      Log.i(tag, message);
    }
  }

  public void debug(Object... msg) {
    if (isLoggable(LogLevel.DEBUG)) {
      String message = formatMessage(isGlobalLoggable(LogLevel.DEBUG), msg);
      dispatch(LogLevel.DEBUG, tag, null, message);
      Log.d(tag, message);
    }
  }

  public void debugThrowable(Throwable e, Object... msg) {
    if (isLoggable(LogLevel.DEBUG)) {
      String message = formatMessage(isGlobalLoggable(LogLevel.DEBUG), msg);
      dispatch(LogLevel.DEBUG, tag, null, message);
      Log.d(tag, message, e);
    }
  }

  public void verbose(Object... msg) {
    if (isLoggable(LogLevel.VERBOSE)) {
      String message = formatMessage(isGlobalLoggable(LogLevel.VERBOSE), msg);
      dispatch(LogLevel.VERBOSE, tag, null, message);
      Log.v(tag, message);
    }
  }

  public void warn(Object... msg) {
    if (isLoggable(LogLevel.WARN)) {
      String message = formatMessage(isGlobalLoggable(LogLevel.WARN), msg);
      dispatch(LogLevel.WARN, tag, null, message);
      Log.w(tag, message);
    }
  }

  public void warnThrowable(Throwable e, Object... msg) {
    if (isLoggable(LogLevel.WARN)) {
      String message = formatMessage(isGlobalLoggable(LogLevel.WARN), msg);
      // The throwable reaches LogHandler, but at WARN it is not passed to logException, which
      // takes only ERROR-level throwables.
      dispatch(LogLevel.WARN, tag, e, message);
      Log.w(tag, message, e);
    }
  }

  public void error(Object... msg) {
    // With no level check, errors always reach Log.e and, when dispatch is enabled, the platform.
    String message = formatMessage(true, msg);
    dispatch(LogLevel.ERROR, tag, null, message);
    Log.e(tag, message);
  }

  public void errorThrowable(Throwable e, Object... msg) {
    String message = formatMessage(true, msg);
    dispatch(LogLevel.ERROR, tag, e, message);
    Log.e(tag, message, e);
  }

  private static String formatMessage(boolean includeDescription, Object[] msg) {
    // Each thread reuses one builder: setLength(0) clears the previous message, and toString
    // copies the text out before the builder is reused.
    final StringBuilder sb = builders.get();
    sb.setLength(0);
    if (includeDescription) {
      sb.append(describeCaller());
    }
    for (Object obj : msg) {
      // Items are separated by single spaces, with a space after the caller description only when
      // that description is non-empty.
      if (sb.length() > 0) sb.append(' ');
      if (obj == null) {
        sb.append("null");
      } else if (obj instanceof Object[]) {
        boolean first = true;
        sb.append("[");
        for (Object element : (Object[]) obj) {
          if (!first) sb.append(", ");
          first = false;
          if (element != null) {
            sb.append(element.toString());
          } else {
            sb.append("null");
          }
        }
        sb.append("]");
      } else {
        sb.append(obj.toString());
      }
    }
    return sb.toString();
  }

  private static final ThreadLocal<StringBuilder> builders = new ThreadLocal<StringBuilder>() {
    @Override
    protected StringBuilder initialValue() {
      return newBuilder();
    }

    protected StringBuilder newBuilder() {
      return new StringBuilder();
    }
  };


  /**
   * Describe the caller of this logging method, returning a short description in the format:
   *   <class>#<method>(<file>:<line>)
   */
  private static CharSequence describeCaller() {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    if (stack.length < 6) {
      return "";
    }
    // We are looking for the last frame belonging to the logger.
    int i = -1;
    // Finds the last frame in the first run of frames from classes ending in BCLog or BCLog2; the
    // length - 1 bound keeps stack[i + 1] in range. If there is no such frame, i stays -1 and
    // frame 0 is described.
    for (int callFrame = 0; callFrame < stack.length - 1; ++callFrame) {
      StackTraceElement e = stack[callFrame];
      if (e.getClassName() != null &&
          (e.getClassName().endsWith("BCLog") ||
           e.getClassName().endsWith("BCLog2"))) {
        i = callFrame;
      } else if (i >= 0) {
        break;
      }
    }
    i += 1; // we want to return the one after the last

    // Produces text such as Foo#bar(Foo.java:12) without the package, and leaves out the
    // parenthesized part when the file name is unknown.
    StackTraceElement e = stack[i];
    StringBuilder sb = new StringBuilder();
    String cls = e.getClassName();
    if (cls != null) {
      sb.append(cls.substring(cls.lastIndexOf('.') + 1));
    } else {
      sb.append("native");
    }
    sb.append("#");
    sb.append(e.getMethodName() == null ? "?" : e.getMethodName());
    if (e.getFileName() != null) {
      sb.append("(");
      sb.append(e.getFileName());
      sb.append(":");
      sb.append(e.getLineNumber());
      sb.append(")");
    }
    return sb;
  }


  private static class LogHandler {
    public void handle(LogLevel level, String tag, Throwable throwable, String message) {
      // Skip everything below info level.
      if (level.ordinal() < LogLevel.INFO.ordinal()) {
        return;
      }

      // Hand off to platform for additional handling.
      Configuration platform = Platform.getConfiguration();
      platform.logMessage(message);

      // Pass on the throwable for errors.
      if (throwable != null && level.ordinal() >= LogLevel.ERROR.ordinal()) {
        platform.logException(throwable);
      }
    }
  }

  /**
   * These must stay after defaultLevel's declaration: static fields initialize in textual order,
   * and each instance copies defaultLevel when it is built.
   */
  public static final BCLog GENERAL = new BCLog("bandcamp");
  public static final BCLog UI = new BCLog("ui");
  public static final BCLog HTTP = new BCLog("http");
  public static final BCLog API = new BCLog("api");
  public static final BCLog LOGIN = new BCLog("login");
  public static final BCLog DATA = new BCLog("data");
  public static final BCLog PLAYER = new BCLog("player");
  public static final BCLog AUDIO_CACHE = new BCLog("audiocache");

  /**
   * loadConfig applies settings only to tags listed here, so a new instance must be added here to
   * take a per-tag level.
   */
  public static final BCLog[] ALL = {
    BCLog.GENERAL,
    BCLog.UI,
    BCLog.HTTP,
    BCLog.API,
    BCLog.LOGIN,
    BCLog.DATA,
    BCLog.PLAYER,
    BCLog.AUDIO_CACHE
  };
}
