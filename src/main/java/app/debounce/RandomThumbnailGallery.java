/*
 * Shows up to maxVisible thumbnails in a grid and keeps the rest in a hidden queue, swapping one
 * slot at a time. addItems skips image ids it has already seen, shuffles the new items into the
 * hidden queue and fills empty display slots. scheduleSwap waits on a shared scheduler thread,
 * then swaps on the main thread: one random slot takes the head of the hidden queue and its old
 * item goes to the tail. A swap does not schedule the next one, so callers must call scheduleSwap
 * again, for example from the listener.
 */
package app.debounce;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RandomThumbnailGallery {

  private static final BCLog log = BCLog.UI;
  private static final Random random = new Random();
  /**
   * Static, so one thread serves all galleries. It only waits out the delay, because the swap
   * itself runs on the main thread.
   */
  private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  /**
   * Entries are never removed, so an id stays known even while its item is hidden.
   */
  private final Map<ImageId, GalleryItem> itemsByImageId = new HashMap<ImageId, GalleryItem>();
  private final List<GalleryItem> displayed;
  private final LinkedList<GalleryItem> hidden;
  private final int maxVisible;
  private final int swapIntervalMillis;
  /**
   * A bag of slot indices, refilled and shuffled when empty, with one index drawn per swap. With
   * maxVisible 3 it might hold [2,0,1] and yield 1, 0, then 2, so every slot changes once before
   * any slot repeats.
   */
  private final List<Integer> shuffledSlots;
  private ScheduledFuture pendingSwap;
  private GallerySwapListener listener;

  public RandomThumbnailGallery(int maxVisible, int swapIntervalMillis) {
    this.maxVisible = maxVisible;
    this.hidden = new LinkedList<GalleryItem>();
    this.displayed = new ArrayList<GalleryItem>();
    this.swapIntervalMillis = swapIntervalMillis;
    this.shuffledSlots = new ArrayList<Integer>(maxVisible);
  }

  public void setListener(final GallerySwapListener listener) {
    this.listener = listener;
  }

  /**
   * Cancels any currently queued thumbnail swaps
   */
  public void cancelSwap() {
    if (pendingSwap != null) {
      pendingSwap.cancel(true);
      pendingSwap = null;
    }
  }

  /**
   * Does nothing if there are no hidden images
   * Otherwise, schedules a random item swap to be performed after the specified delay.
   *  This call will clear any currently pending thumbnail swap that has not yet occurred
   *  swapRandomItem() will be called on the UI thread.
   */
  public void scheduleSwap() {
    // Cancelling first keeps at most one swap pending.
    cancelSwap();
    if (!hidden.isEmpty()) {
      pendingSwap = scheduler.schedule(new Runnable() {
        @Override
        public void run() {
          Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
            @Override
            public void run() {
              // Cleared before swapping so that a scheduleSwap called from onSwap is not cancelled
              // needlessly.
              pendingSwap = null;
              swapRandomItem();
            }
          });
        }
      }, swapIntervalMillis, TimeUnit.MILLISECONDS);
    } else if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
      log.verbose("RandomThumbnailGallery not scheduling swap animation because there are no hidden images");
    }
  }

  private void swapRandomItem() {
    // Without a listener, nothing is swapped and no slot index is used up.
    if (listener == null) {
      return;
    }
    if (shuffledSlots.isEmpty()) {
      for (int i = 0; i < maxVisible; i++) {
        shuffledSlots.add(i);
      }
      Collections.shuffle(shuffledSlots);
    }
    // A non-empty hidden queue implies a full display, because addItems fills every slot before
    // leaving items hidden and a swap keeps both sizes unchanged, so any drawn slot exists.
    int drawSlot = shuffledSlots.remove(shuffledSlots.size() - 1);
    GalleryItem item = displayed.get(drawSlot);
    GalleryItem newItem = hidden.pop();
    displayed.set(drawSlot, newItem);
    // The displaced item goes to the tail, so it reappears only after the rest of the hidden
    // items.
    hidden.add(item);
    listener.onSwap(drawSlot, newItem);
  }

  public void addItems(List<? extends GalleryItem> items) {
    List<GalleryItem> newItems = new ArrayList<GalleryItem>(items.size());
    for (GalleryItem item : items) {
      // Ids are checked only against items from earlier calls.
      if (!itemsByImageId.containsKey(item.getImageId())) {
        newItems.add(item);
      }
    }
    Collections.shuffle(newItems, random);
    for (GalleryItem item : newItems) {
      itemsByImageId.put(item.getImageId(), item);
      // Pushed to the head, so new items appear before older hidden ones.
      hidden.push(item);
    }
    log.debug("RandomThumbnailGallery.addItems() called with", items.size(), "items, ", newItems.size(), "are new, currently displaying", displayed.size());
    // Fill any available display slots
    while (displayed.size() < maxVisible && !hidden.isEmpty()) {
      GalleryItem item = hidden.pop();
      displayed.add(item);
    }
  }

  public List<GalleryItem> getDisplayed() {
    // Returns the live list, which later swaps change.
    return displayed;
  }

  public static interface GalleryItem {
    ImageId getImageId();
  }

  public static interface GallerySwapListener {
    void onSwap(int gridPosition, GalleryItem item);
  }
}
