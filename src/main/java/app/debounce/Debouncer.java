package app.debounce;

import com.mivevex.shared.platform.Platform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Calls a Runnable if no other calls to trigger() have been received lately
 */
public class Debouncer {

  /**
   * One thread is shared by every debouncer. It only posts to the main thread, so the action never
   * runs on it.
   */
  private static final ScheduledExecutorService sharedExecutor = Executors.newSingleThreadScheduledExecutor();
  private ScheduledFuture pending;
  private int generation = 0;
  private final int delayMillis;
  private final Runnable action;

  /**
   * Creates a debouncer with the default 0.5 second delay.
   */
  public Debouncer(Runnable action) {
    this(500, action);
  }

  /**
   * Creates a debouncer with the provided delay.
   */
  public Debouncer(int delayMillis, Runnable action) {
    this.delayMillis = delayMillis;
    this.action = action;
  }

  /**
   * Cancels any previously queued task, and schedules the action to be performed
   *  after some time has elapsed.
   * If no additional calls to trigger() are received within the delay period,
   *  the action will be performed, and it will be performed on the UI thread
   */
  public void trigger() {
    // Cancel any previously queued task
    if (pending != null) {
      // cancel(true) cannot stop a run already posted to the main thread. The generation check
      // below catches those.
      pending.cancel(true);
    }
    // Create a new generation
    final int currentGeneration = ++generation;
    // The captured generation lets a late run see that trigger() or cancel() was called after it
    // was scheduled, and skip the action.
    Runnable delayedAction = new Runnable() {
      @Override
      public void run() { // We're on a worker thread now
        Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
          @Override
          public void run() { // We're on the UI thread now
            // Only handle the latest queued task
            if (currentGeneration != generation) {
              return;
            }
            pending = null;
            action.run();
          }
        });
      }
    };
    pending = sharedExecutor.schedule(delayedAction, delayMillis, TimeUnit.MILLISECONDS);
  }

  /**
   * Cancels any queued tasks.
   */
  public void cancel() {
    // cancel() also bumps the generation, so a run already on its way to the main thread skips the
    // action.
    if (pending != null) {
      pending.cancel(true);
      pending = null;
    }
    // Invalidate any tasks that are already running
    ++generation;
  }
}
