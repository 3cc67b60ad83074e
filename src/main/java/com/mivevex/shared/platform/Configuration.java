package com.mivevex.shared.platform;

import com.mivevex.shared.network.HttpRequest;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Provides access to information about the running app, such as the build environment (production
 * or development) and version.
 */
public interface
Configuration {

  /**
   * environment type
   */
  enum Environment {
    /**
     * Platform.init loads BCLog settings for any value but PRODUCTION. BCGson changes its builder
     * only for DEVELOPMENT.
     */
    PRODUCTION,
    PREVIEW,
    DEVELOPMENT
  }

  /**
   * operating system type
   */
  enum OperatingSystem {
    /**
     * getPlatformName returns the one-letter code, not the constant name.
     */
    Android("a"),
    iOS("i");

    private final String code;

    private OperatingSystem(String code) {
      this.code = code;
    }

    public String getPlatformName() {
      return code;
    }
  }

  /**
   * Get the operating system we're currently running on -- should return Android for android and
   * iOS for iOS
   */
  OperatingSystem getOperatingSystem();

  /**
   * Get the version code (build number) of the current app that can be used for comparing to
   * previous builds.
   */
  int getVersionCode();

  /**
   * Returns server URLs
   */
  String getServerUrl(String name);

  /**
   * @return app version as string
   */
  String getVersionName();

  /**
   * @return current app environment
   */
  Environment getEnvironment();

  /**
   * @return app version and device info
   */
  DeviceInfo getDeviceInfo();

  /**
   * @return app's directory for temporary files
   */
  File getTempDir();

  File getFilesDir();

  /**
   *
   * @return app's external media directory
   */
  File getExternalDir();

  /**
   * @return the application id, e.g. for content provider authorities
   */
  String getPackageName();

  /**
   * Fill a format with a name, a quantity of a unit, or a quantity shown on a logarithmic scale.
   */
  String localize(String fmt, String locale, String name);

  String localizePlural(String fmt, String locale, String unit, int qty);

  String localizeScaled(String fmt, String locale, String unit, int qty, float logScale);

  /**
   * Sign an upload request for the given file.
   *
   * @param filename name of the file being uploaded
   * @param data the actual bytes of the file being uploaded
   * @param contentType the mimetype of the file
   *
   * @return a signature that can be sent with the upload request
   */
  String signUpload(String filename, byte[] data, String contentType);

  /**
   * Sign a chunked upload request for the given part.
   *
   * @param filename name of the file being uploaded
   * @param data the actual bytes of the file being uploaded
   * @param uploadId unique identifier for this upload
   * @param part index of the current part being uploaded
   *
   * @return a signature that can be sent with the upload request
   */
  String signUploadPart(String filename, byte[] data, String uploadId, int part);

  /**
   * Sign a chunked upload request for the given image file part.
   *
   * @param filename name of the file being uploaded
   * @param data the actual bytes of the file being uploaded
   * @param uploadId unique identifier for this upload
   * @param part index of the current part being uploaded
   * @param scale floating-point scale value
   *
   * @return a signature that can be sent with the upload request
   */
  String signUploadPartScaled(String filename, byte[] data, String uploadId, int part, float scale);

  /**
   * Lets the app configure an HTTP request.
   */
  void configureRequest(HttpRequest request);

  void startSession();

  void stopSession();

  /**
   * Indicates if there is internet connectivity.
   */
  boolean isOnline();

  void setHeaderListener(HeaderListener listener);

  /**
   * Fetch the push token and report it once to the listener.
   */
  void requestPushToken(TokenListener listener);

  /**
   * Send a log message.
   */
  void logMessage(String msg);

  /**
   * Send a log exception.
   */
  void logException(Throwable e);

  /**
   * Passes received headers to the platform.
   */
  void onHeadersReceived(Map<String, List<String>> headers);

  void addNetworkObserver(Observer obs);

  void setLoggingEnabled(boolean doLogging);


  /**
   * Get the time offset between the user's system clock and the server's time.
   */
  long getTimeOffset();

  /**
   * Immutable holder: every field is public final and set only by the constructor.
   */
  public static class DeviceInfo {
    public final long versionCode;
    public final String versionName;
    public final String deviceModel;
    public final String osRelease;
    public final int sdkInt;
    public final long screenWidth;
    public final long screenHeight;
    public final float screenDensity;

    public DeviceInfo(long versionCode, String versionName, String deviceModel, String osRelease, int sdkInt,
        long screenWidth, long screenHeight, float screenDensity) {
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.deviceModel = deviceModel;
      this.osRelease = osRelease;
      this.sdkInt = sdkInt;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      this.screenDensity = screenDensity;
    }
  }

  String buildUrl(String server, int port);

  /**
   * BaseConfig and its two subclasses declare no members.
   */
  public static class BaseConfig {
  }

  public static class CustomConfig extends BaseConfig {
  }

  public static class DefaultConfig extends BaseConfig {
  }

  interface HeaderListener {
    void setHeaders(HttpRequest request);

    void headersSet(Map<String, List<String>> headers);
  }

  interface TokenListener {
    void onTokenSuccess(String token);

    void onTokenFailure(Throwable t);
  }


}
