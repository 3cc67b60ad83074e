package com.mivevex.shared.platform;

/**
 * Dispatches work onto an event loop, such as the main thread.
 */

public interface ThreadDispatcher {
  /* Place a Runnable on the event loop. */
  void runOnMainThread(Runnable r);

  /* Mark the start of a task that should finish even when the app goes to the background. */
  int beginTask(String name, Callback cb);

  void endTask(int taskId);

  /**
   * Callback declares no methods, so any object implementing it can be passed to beginTask.
   */
  public interface Callback {
  }

  /* return whether the caller is running on the main thread */
  public boolean isMainThread();

  public void setPriority(int priority);
}
