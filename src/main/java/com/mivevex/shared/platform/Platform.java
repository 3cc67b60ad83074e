package com.mivevex.shared.platform;

import com.mivevex.shared.util.BCLog;

/**
 * Registry for access to platform-specific services.
 */
public final class Platform {

  /**
   * Sets the global platform instance. Outside production, logging configuration is loaded.
   */
  public static void init(Platform platform) {
    // Set the instance first, because getConfiguration below reads it.
    Platform.instance = platform;

    // Configure logging messages.
    Configuration conf = Platform.getConfiguration();
    // PREVIEW and DEVELOPMENT both load BCLog settings; PRODUCTION keeps the built-in levels.
    if (conf.getEnvironment() != Configuration.Environment.PRODUCTION) {
      BCLog.loadConfig();
    }
  }

  private static Platform instance;

  private Configuration configuration;
  private ThreadDispatcher threadDispatcher;
  private KeyValueStore storage;
  private Localizer localizer;
  private ImageProcessor imageProcessor;
  private PlatformHooks hooks;
  private NetworkMonitor networkMonitor;

  public Platform(Configuration configuration, ThreadDispatcher threadDispatcher, KeyValueStore storage,
      Localizer localizer, ImageProcessor imageProcessor) {
    // Leaves hooks and networkMonitor null, so getNetworkMonitor throws for a Platform built this
    // way.
    this(configuration, threadDispatcher, storage, localizer, imageProcessor, null, null);
  }

  public Platform(Configuration configuration, ThreadDispatcher threadDispatcher, KeyValueStore storage,
      Localizer localizer, ImageProcessor imageProcessor, PlatformHooks hooks,
      NetworkMonitor networkMonitor) {
    this.configuration = configuration;
    this.threadDispatcher = threadDispatcher;
    this.storage = storage;
    this.localizer = localizer;
    this.imageProcessor = imageProcessor;
    this.hooks = hooks;
    this.networkMonitor = networkMonitor;
  }

  /**
   * Get the implementation of Configuration. You must call init before using this.
   */
  public static Configuration getConfiguration() {
    // Every static getter dereferences instance, so calling one before init throws
    // NullPointerException.
    return Platform.instance.configuration;
  }

  /**
   * Get the implementation of ThreadDispatcher. You must call init before using this.
   */
  public static ThreadDispatcher getThreadDispatcher() {
    return Platform.instance.threadDispatcher;
  }

  public static void assertMainThread() {
    // Thrown explicitly, so it fires even when Java assertions are disabled.
    if(!Platform.instance.threadDispatcher.isMainThread()){
      throw new AssertionError("must be called from main thread");
    }
  }

  /**
   * Get the implementation of KeyValueStore. You must call init before using this.
   */
  public static KeyValueStore getStorage() {
    return Platform.instance.storage;
  }

  /**
   * Get the implementation of Localizer. You must call init before using this.
   */
  public static Localizer getLocalizer() {
    return Platform.instance.localizer;
  }

  /**
   * Get the implementation of ImageProcessor. You must call init before using this.
   */
  public static ImageProcessor getImageProcessor() {
    return Platform.instance.imageProcessor;
  }

  /**
   * Get the implementation of PlatformHooks. You must call init before using this. Will be null
   * if none was given.
   */
  public static PlatformHooks getHooks() {
    return Platform.instance.hooks;
  }

  /**
   * Get the implementation of NetworkMonitor. Throws if none was given to init.
   */
  public static NetworkMonitor getNetworkMonitor() {
    // Fails with an explanatory message rather than handing callers a null monitor.
    NetworkMonitor nm = Platform.instance.networkMonitor;
    if(nm == null){
      throw new RuntimeException("Platform instance network does not exist. Need to update your Platform.init call?");
    }
    return nm;
  }
}
