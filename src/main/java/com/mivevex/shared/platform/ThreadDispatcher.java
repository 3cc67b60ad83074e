package com.mivevex.shared.platform;

/**
 * Dispatches work onto an event loop, such as the main thread.
 */

public interface ThreadDispatcher {
  /* Place a Runnable on the event loop. */
  void post2(Runnable r);

  int resolve(String coll, Callback cb);

  /**
   * Callback declares no methods, so any object implementing it can be passed to resolve.
   */
  public interface Callback {
  }

  /* return whether the caller is running on the main thread */
  public boolean isMainThread();

  public void setPriority(int priority);
}
