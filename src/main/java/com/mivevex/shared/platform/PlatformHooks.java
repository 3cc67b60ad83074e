package com.mivevex.shared.platform;

/**
 * Optional hooks an app can hand to the platform.
 */
public interface PlatformHooks {

  /**
   * ImageHook and ThreadHook declare no methods; any implementing object can be set.
   */
  public interface ImageHook {
  }

  public interface ThreadHook {
  }

  public void setThreadHook(ThreadHook hook);

  public void setImageHook(ImageHook hook);
}
