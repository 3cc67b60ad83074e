/*
 * Downloads track audio into a cache directory and tracks progress for the keyed download groups
 * (CacheDownload) that asked for each track. Requests enter through enqueueTracks or
 * resumeDownloads, wait in queuedDownloads, and processQueue moves them one at a time into
 * activeDownloads, running each as a Download on the pool. A Download reports start, progress,
 * finish or failure back to the outer class, which updates ModelController, publishes
 * DownloadEvent and CacheEvent objects through the observable, and schedules processQueue again.
 * Queue work is funnelled through the single enqueue thread, network and config changes arrive
 * through update, and pauseDownloads cancels everything and marks unfinished groups with the
 * reason.
 */
package com.mivevex.fanapp.player.cache;

import android.os.AsyncTask;

import app.collection.CollectionApi;
import app.stats.StatsController;
import com.mivevex.fanapp.collection.data.CollectionTrackURLsResponse;
import com.mivevex.fanapp.collection.data.TrackAudioUrls;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.DownloadRequest;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.NetworkMonitor;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.platform.ThreadDispatcher;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.SafeAsyncTask;
import com.mivevex.shared.util.StringUtils;
import com.mivevex.shared.util.WeakObservable;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AudioCache implements ThreadDispatcher.Callback, Observer {

  private static final BCLog log = BCLog.AUDIO_CACHE;


  /**
   * Receives the result of fetchTrackUrls: the url map on success, or null and the throwable on
   * failure.
   */
  public interface UrlCallback {
    void onUrlsFetched(Map<Long, TrackAudioUrls> urls, Throwable e);
  }


  /**
   * One track's download job, run on downloadExecutor and run again for each retry or url refresh;
   * equality by trackId alone lets a bare new Download(id) act as a lookup key in the queue.
   */
  public class Download implements AudioCache.UrlCallback, Runnable, Observer {

    private final BCLog logger = BCLog.AUDIO_CACHE;

    private final long trackId;
    /**
     * Keys of every CacheDownload group waiting on this track; an empty set means no group asked
     * for it, which selects the standard url and the device-storage check.
     */
    private final Set<String> trackStateKeys;
    private File file;
    private String url;
    private boolean preferHighQuality;
    private DownloadRequest request;
    private long totalBytes;
    private long downloadedBytes;
    /**
     * Counts retries already made; handleFailure allows three, so a download runs at most four
     * times before it is reported failed.
     */
    private int retryCount = 0;
    /**
     * Set by refreshUrls and never cleared, so each Download asks for fresh urls after an
     * expired-url response at most once.
     */
    private boolean refreshingUrls = false;
    private boolean canceled = false;
    private boolean stopped = false;
    private boolean started = false;

    /**
     * Used only as an equality probe, since equals compares trackId alone.
     */
    Download(long trackId) {
      this.trackId = trackId;
      trackStateKeys = new HashSet<>();
    }

    Download(long trackId, String trackStateKey) {
      this.trackId = trackId;
      trackStateKeys = new HashSet<>();
      if (trackStateKey != null) {
        trackStateKeys.add(trackStateKey);
      }
    }

    /**
     * Must be called before run; a null url makes run fetch urls instead of downloading.
     */
    public void prepare(File file, boolean preferHighQuality, String url) {
      this.file = file;
      this.preferHighQuality = preferHighQuality;
      this.url = url;
    }

    /**
     * Downloads the track to a file specified in {@link #prepare(File, boolean, String)}
     */
    public void run() {
      // A canceled job can still be scheduled by retryDownload or an earlier execute, so each run
      // checks again.
      if (canceled) {
        return;
      }

      if (url == null) {
        logger.debug("AudioCache.Download - no url for download, requesting track urls");
        refreshUrls();
        return;
      }

      log("AudioCache.Download - (attempt " + retryCount +") download url: " + url);

      URL request_url = null;
      try {
        request_url = new URL(url);
      }
      catch (MalformedURLException e) {
        detachRequest();
        onDownloadFailed(trackId, e, trackStateKeys);
        return;
      }

      // Each attempt builds a new request, so a retry starts a new transfer rather than continuing
      // the old one.
      request = API.getInstance().createDownload(request_url, file);
      request.getProgressObservable().addObserver(this);

      try {

        // Linear backoff: retry 1 waits 1000 ms, retry 2 waits 2000 ms, retry 3 waits 3000 ms.
        if (retryCount > 0) {
          long delay = retryCount * 1000L;
          log("AudioCache.Download - delaying retry (" + retryCount + ") of download " + delay + " ms");
          Thread.sleep(delay);
        }

        onDownloadStarted(trackId, trackStateKeys);
        request.call();

        // on small downloads, progress is optional
        downloadedBytes = totalBytes;

        // detachRequest returns false once the request was already detached, so the finish is
        // reported only while this attempt still owns it.
        if (detachRequest()) {
          onDownloadFinished(trackId, totalBytes, preferHighQuality, trackStateKeys);
        }
      }
      catch (com.mivevex.shared.network.exception.ResponseCodeException e) {
        // 400, 403 and 410 are treated as an expired signed url and answered with one url refresh;
        // any later such response counts as a normal failure.
        int responseCode = e.getCode();
        switch (responseCode) {
          case HttpURLConnection.HTTP_BAD_REQUEST:
          case HttpURLConnection.HTTP_FORBIDDEN:
          case HttpURLConnection.HTTP_GONE:
            if (!refreshingUrls) {
              // url likely expired
              logger.debug("AudioCache.Download - download url expired, requesting fresh urls");
              refreshUrls();
            }
            else {
              handleFailure(e);
            }
            break;
          default:
            // On the last retry of an HQ download that received no bytes, switch to the standard
            // url instead of failing; once refreshingUrls is set this branch is skipped.
            if (retryCount == 3 && preferHighQuality && downloadedBytes == 0 && !refreshingUrls) {
              logger.debug("AudioCache.Download - attempting to downgrade url for final download retry");
              preferHighQuality = false;
              refreshUrls();
            }
            else {
              handleFailure(e);
            }
        }
      }
      catch (InterruptedException | InterruptedIOException e) {
        logger.errorThrowable(e, "AudioCache.Download - error, download interrupted");
        handleFailure(e);
      }
      catch (IOException | IllegalStateException | HttpRequestException e) {
        logger.errorThrowable(e, "AudioCache.Download - error, request failed");
        handleFailure(e);
      }
    }

    /**
     * Marks the job stopped so processQueue drops it from activeDownloads, and reports whether a
     * request was still attached.
     */
    private boolean detachRequest() {
      stopped = true;
      file = null;
      if (request != null) {
        request.getProgressObservable().deleteObserver(this);
        request = null;
        return true;
      }
      return false;
    }

    /**
     * While retries remain, the job keeps its active-map entry and is resubmitted; after the third
     * retry it is detached and the failure is reported once.
     */
    private void handleFailure(Exception e) {
      if (retryCount < 3) {
        retryCount += 1;
        detachObserver();
        retryDownload(this);
      }
      else if (detachRequest())  {
        onDownloadFailed(trackId, e, trackStateKeys);
        StatsController.getInstance().recordEvent("download_failed");
      }
    }

    /**
     * Progress callback from the request; totalBytes and downloadedBytes come from the latest
     * event.
     */
    public void update(Observable observed, Object payload) {
      if (isStopped()) {
        return;
      }

      if (payload instanceof DownloadRequest.ProgressEvent) {
        DownloadRequest.ProgressEvent progressEvent = (DownloadRequest.ProgressEvent) payload;

        totalBytes = progressEvent.getTotal();
        downloadedBytes = progressEvent.getDownloaded();

        // The first progress event is the first time the size is known, so cache space is freed
        // for it exactly once per Download.
        if (!started) {
          started = true;
          freeCacheSpace(hasTrackStates(), totalBytes);
        }

        onDownloadProgressed(trackId, downloadedBytes, totalBytes, trackStateKeys);
      }
    }

    /**
     * Does not remove the job from activeDownloads; callers do that, or processQueue drops it
     * through isStopped.
     */
    public void cancel() {
      log("AudioCache.Download - canceled " + trackId);
      canceled = true;
      if (request != null) {
        request.getProgressObservable().deleteObserver(this);
        request.cancel();
      }
    }

    private void detachObserver() {
      if (request != null) {
        request.getProgressObservable().deleteObserver(this);
      }
    }

    /**
     * The answer arrives in onUrlsFetched, which either resubmits this job or fails it.
     */
    public void refreshUrls() {
      refreshingUrls = true;
      detachObserver();

      log("AudioCache.Download - obtaining fresh urls for " + trackId);
      fetchTrackUrls(Collections.singletonList(trackId), this);
    }

    /**
     * Picks the HQ or standard url per preferHighQuality; e.g. HQ preferred, no HQ url and 0 bytes
     * downloaded gives the standard url and clears preferHighQuality.
     */
    public void onUrlsFetched(Map<Long, TrackAudioUrls> urls, Throwable error) {
      if (canceled) {
        // ignore results for canceled downloads
        return;
      }

      String refreshedUrl = null;
      if (error != null) {
        logger.errorThrowable(error, "AudioCache.Download - there was an error requesting urls for track " + trackId);
      }
      else if (urls != null) {
        TrackAudioUrls downloadUrls = urls.get(trackId);
        if (downloadUrls != null) {
          refreshedUrl = preferHighQuality ? downloadUrls.getHqAudioUrl() : downloadUrls.getAudioUrl();
          // Without an HQ url and nothing downloaded yet, fall back to the standard url.
          if (preferHighQuality && refreshedUrl == null && downloadedBytes == 0) {
            refreshedUrl = downloadUrls.getAudioUrl();
            preferHighQuality = false;
          }
        }
      }

      // A missing url, a fetch error or a track absent from the map all end the download with
      // URLRefreshFailureException.
      if (refreshedUrl != null) {
        url = refreshedUrl;
        retryDownload(this);
      }
      else {
        logger.error("AudioCache.Download - url refresh failed, aborting download");
        detachRequest();
        onDownloadFailed(trackId, new URLRefreshFailureException(), trackStateKeys);
      }
    }

    public boolean isStopped() {
      return canceled || stopped;
    }

    public long getTrackId() {
      return trackId;
    }

    private boolean hasTrackStates() {
      return !trackStateKeys.isEmpty();
    }

    public Set<String> getTrackStateKeys() {
      return trackStateKeys;
    }

    public void addTrackState(String trackStateKey) {
      if (trackStateKey != null) {
        trackStateKeys.add(trackStateKey);
      }
    }

    public boolean equals(Object otherObj) {
      if (this == otherObj) return true;
      if (otherObj == null || getClass() != otherObj.getClass()) return false;
      Download download = (Download) otherObj;
      return trackId == download.trackId;
    }

    public int hashCode() {
      return Objects.hash(trackId);
    }

    /**
     * Created with no message, so listeners receive a null localized message.
     */
    public class URLRefreshFailureException extends Exception {}
  }

  // used for staggering task execution, requests occur on pool threads
  private static final Executor enqueueExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      return new Thread(r, "audiocache-enqueue-thread");
    }
  });
  // maximum concurrent downloads
  private static final Executor downloadExecutor = Executors.newFixedThreadPool(5, new ThreadFactory() {
    public Thread newThread(Runnable r) {
      return new Thread(r, "audiocache-download-thread");
    }
  });

  // background mode task currently active
  private static int backgroundTaskId = -1;

  /**
   * Waiting downloads in start order; index 0 starts next, and prioritized tracks are inserted at
   * the front.
   */
  private List<Download> queuedDownloads;
  /**
   * Running downloads keyed by track id; processQueue starts a new one only when this map holds no
   * unstopped job.
   */
  private HashMap<Long, Download> activeDownloads;
  /**
   * CacheDownload groups by key; the Download objects hold only their keys and look groups up here
   * on each event.
   */
  private HashMap<String, CacheDownload> trackStates;

  private WeakObservable observable;
  private File cacheDirectory;

  private NetworkMonitor.NetworkState networkState;

  /**
   * Selects the quota rule in getRemainingBytes and hasCacheSpace.
   */
  private boolean quotaMode;
  private long quotaBytes;

  /**
   * Recomputed by processQueue and read by getRemainingBytes from other threads, hence volatile.
   */
  private volatile long pendingBytes;

  /**
   * Repeated network notifications with the same state are ignored; Mobile resumes only when the
   * stored mobile-download preference allows it.
   */
  @Override
  public void update(Observable observable, Object data) {

    if (data instanceof NetworkMonitor.NetworkState) {
      NetworkMonitor.NetworkState newState = (NetworkMonitor.NetworkState) data;
      if (networkState == newState) {
        return;
      }

      networkState = newState;
      switch (networkState) {
        case Offline:
          pauseDownloads(CacheDownload.DownloadError.OFFLINE);
          break;
        case Mobile:
          if (isMobileDownloadAllowed()) {
            resumeDownloads();
          }
          else {
            pauseDownloads(CacheDownload.DownloadError.MOBILE_PERMISSION);
          }
          break;
        case Wifi:
          resumeDownloads();
          break;
      }
    }
    else if (data instanceof Configuration.CustomConfig) {
      // When the custom config updates, un-pause any paused downloads the network setting allows.
      if (networkState != NetworkMonitor.NetworkState.Mobile || isMobileDownloadAllowed()) {
        // Resumes on Wifi or Offline too; resumeDownloads itself refuses to enqueue while offline.
        resumeDownloads();
      }
    }
  }

  /**
   * Merges requests into the queue: cached tracks are skipped, tracks already running or queued
   * only gain the group key, and new tracks get a fresh Download.
   */
  private void enqueueTracks(List<Long>trackIds, boolean prioritize, String trackStateKey) {
    if (!canDownload() || trackIds.isEmpty()) {
      return;
    }

    List<Download> tracksToProcess = new ArrayList<>();

    for (Long trackId : trackIds) {
      if (isTrackCached(trackId)) {
        log("AudioCache - skipped queueing of " + trackId + ", track is already cached");
        continue;
      }

      Download activeDownload = activeDownloads.get(trackId);
      if (activeDownload != null) {
        activeDownload.addTrackState(trackStateKey);
        log("AudioCache - skipped queueing of " + trackId + ", track is already downloading");
        continue;
      }
      // Example with prioritize: queue [A,B,C] and trackIds [C,D] remove C, build [C,D], and the
      // queue becomes [C,D,A,B].
      int index = queuedDownloads.indexOf(new Download(trackId));
      if (index < 0) {
        log("AudioCache - enqueued track " + trackId);
        tracksToProcess.add(new Download(trackId, trackStateKey));
      }
      else {
        log("AudioCache - track " + trackId + " was already added to the queue");
        Download queuedDownload = queuedDownloads.get(index);
        queuedDownload.addTrackState(trackStateKey);
        // reorder download queue if needed
        if (prioritize) {
          queuedDownloads.remove(index);
          tracksToProcess.add(queuedDownload);
        }
      }
    }

    // Without prioritize, already-queued tracks keep their place and only new tracks are appended.
    if (tracksToProcess.size() > 0) {
      if (prioritize) {
        queuedDownloads.addAll(0, tracksToProcess);
      }
      else {
        log("AudioCache - added " + tracksToProcess.size() + " tracks to the queue");
        queuedDownloads.addAll(tracksToProcess);
      }
    }

    onQueueChanged();
    processQueue();
  }

  /**
   * Stops and forgets any running or queued download for each id, then deletes its files; nothing
   * happens without a cache directory.
   */
  private void clearDownloads(List<Long> trackIds) {
    log.debug("AudioCache - clearDownloads for " + trackIds.size() + " track(s)");

    if (cacheDirectory == null) {
      log.warn("AudioCache - failed to clear downloads, no directory");
      return;
    }

    log("AudioCache - dequeue from tracks");

    for (Long trackId : trackIds) {
      Download download = activeDownloads.get(trackId);
      if (download != null) {
        download.cancel();
        activeDownloads.remove(trackId);
      }
      // Removes by equality, i.e. the queued Download with the same trackId.
      queuedDownloads.remove(new Download(trackId));
    }

    deleteCachedFiles(trackIds);
  }

  /**
   * Deletes every cache file whose parsed id is in trackIds, then drops those ids from the model
   * and publishes one PURGED event, even when no file matched.
   */
  private void deleteCachedFiles(List<Long> trackIds) {
    try {
      File[] paths = cacheDirectory.listFiles();
      if (paths != null) {
        log("AudioCache - clearDownloads - found " + paths.length + " files");
        for (File cachedFile : paths) {
          // A file name that does not parse throws NumberFormatException, caught below as a
          // RuntimeException, which ends the scan before the model and observers are updated.
          Long trackId = trackIdFromFileName(cachedFile.getName());
          log("AudioCache - clearDownloads - testing id " + trackId + " for file " + cachedFile.getName());
          if (trackIds.contains(trackId)) {
            if (cachedFile.delete()) {
              log.info("AudioCache - clearDownloads - found and deleted audio for ", trackId, " in file ", cachedFile.getName());
            }
            else {
              log.warn("AudioCache - clearDownloads - failed to delete audio for ", trackId, " in file ", cachedFile);
            }
          }
        }

        ModelController.getInstance().removeCollectionItems(trackIds);
        observable.notifyObservers(CacheEvent.purged(trackIds));

        StatsController.getInstance().recordEvent("cache_clear_track");
      }
    }
    catch (RuntimeException e) {
      log.errorThrowable(e, "AudioCache - clearDownloads - exception deleting audio files");
    }
  }

  /**
   * Runs on the enqueue thread so it is ordered with processQueue and enqueueTracks; the queue is
   * emptied and rebuilt later by resumeDownloads from the groups' pending ids.
   */
  private void pauseDownloads(final CacheDownload.DownloadError reason) {
    enqueueExecutor.execute(new Runnable() {
      @Override
      public void run() {
        log.info("AudioCache - pausing downloads");

        for (Download download : activeDownloads.values()) {
          log("AudioCache - pause - canceling active download for " + download.getTrackId());
          download.cancel();
        }
        activeDownloads.clear();

        queuedDownloads.clear();

        // Only unfinished groups get the error, so completed groups keep their state.
        Collection<CacheDownload> downloads = trackStates.values();
        for (CacheDownload cacheDownload : downloads) {
          if (!cacheDownload.isComplete()) {
            cacheDownload.setError(reason);
          }
        }

        if (backgroundTaskId != -1) {
          log.info("AudioCache - paused downloads, ending background task");
          stopBackgroundTask();
        }
      }
    });
  }

  /**
   * Running jobs contribute their reported size, 0 before their first progress event; a queued job
   * contributes its size as recorded by the first group among its keys, and keyless jobs
   * contribute nothing.
   */
  private long calculatePendingBytes() {
    long sum = 0;
    for (Download download : activeDownloads.values()) {
      sum += download.totalBytes;
    }
    for (Download download : queuedDownloads) {
      if (!download.getTrackStateKeys().isEmpty()) {
        String key = download.getTrackStateKeys().iterator().next();
        CacheDownload cacheDownload = getTrackState(key);
        if (cacheDownload != null) {
          sum += cacheDownload.getTrackSize(download.trackId);
        }
      }
    }
    return sum;
  }

  public boolean hasCacheSpace() {
    if (quotaMode) {
      long remainingBytes = getRemainingBytes();
      return remainingBytes <= 0;
    }
    return getRemainingBytes() <= 1073741824; // 1gb remaining
  }

  public long getRemainingBytes() {
    if (quotaMode) {
      return Math.max(0, quotaBytes - getCachedBytes());
    }
    return Platform.getConfiguration().getTimeOffset() - pendingBytes;
  }

  public boolean isMobileDownloadAllowed() {
    return Platform.getStorage().getBoolean("com.mivevex.AudioCache.allowMobileDownloads", false);
  }

  private boolean isNetworkAvailable() {
    return networkState != NetworkMonitor.NetworkState.Offline;
  }

  /**
   * Gate for enqueueTracks: needs a cache directory, a network state other than Offline, and
   * hasCacheSpace returning false.
   */
  public boolean canDownload() {
    return cacheDirectory != null
      && !hasCacheSpace()
      && isNetworkAvailable();
  }

  public boolean isTrackCached(long trackId) {
    return ModelController.getInstance().isInCollection(trackId);
  }

  public long getCachedBytes() {
    return ModelController.getInstance().getCollectionCount();
  }

  /**
   * Runs on the enqueue thread; while space is short, it purges wishlist tracks that are not
   * downloading, in rounds, and stops when none are left.
   */
  private void freeCacheSpace(final boolean onDevice, final long requiredBytes) {
    enqueueExecutor.execute(new Runnable() {
      @Override
      public void run() {
        List<Long> purgedTracks = new ArrayList<>();
        while (!hasSpaceFor(onDevice, requiredBytes)) {
          log.debug("AudioCache - need to free " + StringUtils.formatByteSize(requiredBytes) + " from play-cache storage");

          // Rebuilt each round from the model, so tracks cleared in the previous round are only
          // picked again if the model still lists them.
          List<Long> tracksToRemove = new ArrayList<>(ModelController.getInstance().getWishlistIds());

          // exclude active downloads from the removal list
          for (Download download : activeDownloads.values()) {
            tracksToRemove.remove(download.trackId);
          }

          // abort when there are no suitable tracks for removal
          if (tracksToRemove.isEmpty()) {
            log.debug("AudioCache - failed to free space from play-cache tracks, storage is critically low");
            return;
          }

          clearDownloads(tracksToRemove);
          purgedTracks.addAll(tracksToRemove);
        }
        if (purgedTracks.isEmpty()) {
          return;
        }
        long cacheSize = ModelController.getInstance().getCollectionCount();
        log.debug("AudioCache - purged " + purgedTracks.size() + " tracks. Current cache size: " + StringUtils.formatByteSize(cacheSize));

        observable.notifyObservers(CacheEvent.purged(purgedTracks));
      }
    });
  }

  // onDevice for total device storage space remaining, or false for cached audio storage
  private boolean hasSpaceFor(boolean onDevice, long requiredBytes) {
    ModelController modelController = ModelController.getInstance();
    if (onDevice) {
      // Device rule: 1 GiB (1073741824 bytes) must stay free after adding requiredBytes.
      long remainingBytes = Platform.getConfiguration().getTimeOffset() - requiredBytes;
      return remainingBytes >= 1024 * 1024 * 1024; // 1gb remaining
    }
    else {
      // Cache rule: wishlist bytes count as reclaimable; e.g. 150 MiB cached, 20 MiB wishlist and
      // 80 MiB required gives 210 MiB, over the 200 MiB limit.
      long cacheBytes = modelController.getCollectionCount();
      long purgeBytes = modelController.getWishlistCount();
      return cacheBytes - purgeBytes + requiredBytes <= 1024 * 1024 * 200; // 200mb limit
    }
  }


  /**
   * Cache files are named "t" plus the id plus ".mp3"; trackIdFromFileName reverses this.
   */
  private static String fileNameForTrack(long trackId) {
    return "t" + trackId + ".mp3";
  }

  private static Long trackIdFromFileName(String fileName) {
    // Example: "t42.mp3" becomes "42.mp3", then "42", then 42; the ".mp3" argument is a regular
    // expression, so its dot matches any character.
    long trackId = Long.parseLong(fileName.substring(1).replaceFirst(".mp3", ""));
    return trackId;
  }

  /**
   * Fetches url sets for all ids in one request on the AsyncTask pool; the callback runs first,
   * then every returned url set is stored in the model.
   */
  public void fetchTrackUrls(final List<Long> trackIds, final UrlCallback callback) {
    (new SafeAsyncTask() {

      @Override
      protected Object doInBackground() throws HttpRequestException, IOException, InterruptedException {
        return requestTrackUrls();
      }

      @Override
      protected void onPostExecute(Object response) {
        handleResponse((CollectionTrackURLsResponse) response);
      }

      protected CollectionTrackURLsResponse requestTrackUrls() throws HttpRequestException, IOException, InterruptedException {
        return CollectionApi.getInstance().fetchTrackUrls(trackIds).call();
      }

      protected void handleResponse(CollectionTrackURLsResponse response) {
        // A failed request passes a null map and its throwable to the callback, and nothing is
        // stored.
        Map<Long, TrackAudioUrls> urlMap = response == null ? null : response.getTrackURLInfos();
        if (callback != null) {
          callback.onUrlsFetched(mThrowable == null ? urlMap : null, mThrowable);
        }

        if (urlMap != null) {
          for (Long trackId : urlMap.keySet()) {
            ModelController.getInstance().storeTrackUrls(trackId, urlMap.get(trackId));
          }
        }
      }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Rebuilds the queue from all unfinished groups, oldest added first, so earlier groups keep
   * their place in line.
   */
  public void resumeDownloads() {
    enqueueExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (cacheDirectory != null && isNetworkAvailable()) {
          log.info("AudioCache - resuming downloads");
          List<CacheDownload> queuedDownloads = new ArrayList<>(trackStates.values());
          Collections.sort(queuedDownloads, CacheDownload.addedTimeComparator());

          for (CacheDownload cacheDownload : queuedDownloads) {
            if (!cacheDownload.isComplete()) {
              List<Long> trackIds = cacheDownload.getPendingTrackIds();
              enqueueTracks(trackIds, false, cacheDownload.key());
            }
          }
        }
      }
    });
  }

  // if not found, creates cacheable file for specified track
  public File fileForTrack(long trackId) {
    // Returns null when no cache directory is set or file creation throws; an existing file is
    // reused as is.
    if (cacheDirectory == null) {
      log.error("AudioCache - file creation failed to find cache directory");
      return null;
    }

    try {
      File file = new File(cacheDirectory, fileNameForTrack(trackId));
      if (!file.exists()) {
        if (!file.createNewFile()) {
          log.debug("AudioCache - fileForTrack - failed to create a new file");
        }
      }
      else {
        log("AudioCache - fileForTrack - existing file found");
      }
      return file;
    }
    catch(Exception e) {
      log.error("AudioCache - fileForTrack: exception " + e);
    }

    return null;
  }

  private void onQueueChanged() {
  }

  /**
   * Single scheduler step: drop stopped jobs, then start the next queued download only if none is
   * still running, holding a background task open while work remains.
   */
  private void processQueue() {
    // clean up completed downloads
    List<Long> toRemove = new ArrayList();
    for (Download activeDownload : activeDownloads.values()) {
      if (activeDownload.isStopped()) {
        toRemove.add(activeDownload.trackId);
      }
    }
    activeDownloads.keySet().removeAll(toRemove);

    // pendingBytes is also reset to 0 on this path while a download runs.
    if (cacheDirectory == null || !isNetworkAvailable() || !activeDownloads.isEmpty()) {
      pendingBytes = 0;
      return;
    }
    else if (queuedDownloads.isEmpty()) {
      if (backgroundTaskId != -1) {
        log.info("AudioCache - finished downloads, ending background task");
        stopBackgroundTask();
      }
      return;
    }

    // backgroundTaskId is static, so one task id covers every instance; -1 means no task is open.
    if (backgroundTaskId == -1) {
      log.info("AudioCache - Starting background task to process downloads");
      backgroundTaskId = Platform.getThreadDispatcher().beginTask("AudioCacheBGTask", this);
    }

    // Only one download starts per call; the next starts when onDownloadFinished or
    // onDownloadFailed schedules processQueue again.
    startDownload(queuedDownloads.remove(0));

    // Compute pending bytes across active and queued downloads
    pendingBytes = calculatePendingBytes();
  }

  private void stopBackgroundTask() {
    Platform.getThreadDispatcher().endTask(backgroundTaskId);
    backgroundTaskId = -1;
  }

  /**
   * Skipped tracks call processQueue directly so the queue keeps moving; otherwise the job is
   * registered as active before it is submitted.
   */
  private void startDownload(Download download) {
    boolean trackCached = ModelController.getInstance().isInCollection(download.trackId);
    if (trackCached) {
      log.info("AudioCache - skipping download of " + download.trackId + ", track is already cached");
      processQueue();
      return;
    }

    File file = fileForTrack(download.trackId);
    if (file == null) {
      log.info("AudioCache - skipping download of " + download.trackId + ", failed to generate file");
      processQueue();
      return;
    }


    // HQ is requested only for downloads some group asked for, and only when the stored record has
    // a value; the record's value is used as the HQ url and its key as the standard url.
    boolean useHqUrl = download.hasTrackStates();
    String url;
    ModelController.ModelRecord record = ModelController.getInstance().getRecord(download.trackId);

    // Stored urls may be missing; Download.run requests fresh ones when the url is null.
    if (record == null) {
      log.warn("AudioCache - missing track info for " + download.trackId + ", will attempt to request new urls");
      url = null;
    }
    else {
      useHqUrl = useHqUrl && record.getValue() != null;
      url = useHqUrl ? record.getValue() : record.getKey();
    }

    download.prepare(file, useHqUrl, url);

    activeDownloads.put(download.trackId, download);
    downloadExecutor.execute(download);
  }

  /**
   * Canceled jobs are not resubmitted; the job keeps its retryCount and any refreshed url.
   */
  private void retryDownload(Download download) {
    if (download != null && !download.canceled) {
      log("AudioCache.Download - retrying download for " + download.trackId);
      downloadExecutor.execute(download);
    }
  }

  /**
   * Group listeners hear about the start only when startDownloading returns true; the track-level
   * STARTED event goes out every time.
   */
  private void onDownloadStarted(long trackId, Set<String> trackStateKeys) {
    log.debug("AudioCache.Download - download started for " + trackId);

    for (String trackStateKey : trackStateKeys) {
      CacheDownload trackState = trackStates.get(trackStateKey);
      if (trackState != null) {
        if (trackState.startDownloading()) {
          observable.notifyObservers(DownloadEvent.started(trackStateKey));
        }
      }
    }
    observable.notifyObservers(CacheEvent.started(trackId));
  }

  private void onDownloadProgressed(long trackId, long downloadedBytes, long totalBytes, Set<String> trackStateKeys) {
    // Double division: with totalBytes 0 the result is NaN or infinity rather than an exception.
    double progressFloat = (double)downloadedBytes/totalBytes;
    log("AudioCache.Download - download progressed for " + trackId + " (" + downloadedBytes + "/" + totalBytes + ")");

    for (String trackStateKey : trackStateKeys) {
      CacheDownload trackState = trackStates.get(trackStateKey);
      if (trackState != null) {
        if (trackState.onTrackProgress(trackId, progressFloat)) {
          observable.notifyObservers(DownloadEvent.progress(trackStateKey, trackState));
        }
      }
    }
    observable.notifyObservers(CacheEvent.progress(trackId, downloadedBytes, totalBytes));
  }

  /**
   * Records the track in the model with its size and quality, announces completed groups, and then
   * queues the next scheduler step on the enqueue thread.
   */
  private void onDownloadFinished(long trackId, long sizeBytes, boolean hq, Set<String> trackStateKeys) {
    log.debug("AudioCache.Download - download finished for " + trackId);
    ModelController.getInstance().setCollectionState(trackId, sizeBytes, hq);

    for (String trackStateKey : trackStateKeys) {
      CacheDownload trackState = trackStates.get(trackStateKey);
      if (trackState != null) {
        trackState.onTrackCompleted(trackId, sizeBytes);
        if (trackState.isComplete()) {
          observable.notifyObservers(DownloadEvent.downloaded(trackStateKey, trackState));
          StatsController.getInstance().recordEvent("download_complete");
        }
      }
    }
    observable.notifyObservers(CacheEvent.cached(trackId, sizeBytes));

    enqueueExecutor.execute(new Runnable() {
      @Override
      public void run() {
        processQueue();
      }
    });
  }

  // when track download fails
  private void onDownloadFailed(long trackId, Exception e, Set<String> trackStateKeys) {
    // IOException and InterruptedException, including MalformedURLException and
    // InterruptedIOException, mark the group offline; other errors store the message as a failure.
    for (String trackStateKey : trackStateKeys) {
      CacheDownload trackState = trackStates.get(trackStateKey);
      if (trackState != null) {
        if (e instanceof IOException || e instanceof InterruptedException) {
          //An error has occurred because we don't have a proper connection
          trackState.markOffline();
        }
        else {
          trackState.failWithError(e.getLocalizedMessage());
        }
        observable.notifyObservers(DownloadEvent.failed(trackStateKey, e.getLocalizedMessage()));
      }
    }
    observable.notifyObservers(CacheEvent.error(trackId, e.getLocalizedMessage()));

    // The scheduler step runs on the enqueue thread, ordered with other queue changes, even after
    // a failure.
    enqueueExecutor.execute(new Runnable() {
      @Override
      public void run() {
        processQueue();
      }
    });
  }

  /**
   * Returns null for an unknown key.
   */
  public CacheDownload getTrackState(String trackStateKey) {
    return trackStates.get(trackStateKey);
  }

  // verbose logging is disabled
  private void log(String message) {}
}
