/*
 * Loads images and coalesces requests for the same original image. It checks the memory cache
 * first, then an optional disk cache, then downloads relative to a configurable site root.
 * submitRequest and cancelRequest move onto one serial thread, which adds or removes the request
 * in pendingRequests, keyed by the original spec. The first request for an original starts a
 * PendingRequest on a ten-thread fetch pool. fetch resolves the original once; the notify methods
 * then remove the pending entry under the instance lock and deliver to every attached request, and
 * on success they transform the image to each requested size. Counters guarded by countLock feed
 * getStats.
 */
package com.mivevex.shared.image;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.DownloadRequest;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ImageCache {

    private static final BCLog log = BCLog.DATA;

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static ImageCache instance;

    /**
     * When true, the memory and disk caches are skipped, and cacheKey adds a unique query so HTTP
     * caches miss too.
     */
    private static boolean cachingDisabled = false;
    /**
     * Allows up to ten original-image fetches to run at the same time.
     */
    private static Executor fetchExecutor = Executors.newFixedThreadPool(10);
    /**
     * One thread runs submit, cancel and clear in the order they were called, so a cancel always
     * follows its own submit.
     */
    private static Executor serialExecutor = Executors.newSingleThreadExecutor();

    private static int maxCacheBytes = 2_000_000;

    private FileCache diskCache;
    /**
     * Keyed by the original spec (toOriginal), never by a sized spec; guarded by the instance
     * lock.
     */
    private final HashMap<ImageSpec, PendingRequest> pendingRequests = new HashMap<ImageSpec, PendingRequest>();
    private final ImageSizeCache memoryCache = new ImageSizeCache(350 * 350, maxCacheBytes);
    /**
     * Base URL that every cacheKey path is resolved against.
     */
    private URL siteRoot;

    // Instrumentation
    int requestCount = 0;
    /**
     * Incremented on the caller's thread before the serial hop.
     */
    private int canceledCount = 0;
    private volatile int interruptionCount = 0;
    volatile int memoryHitCount = 0;
    private volatile int httpCacheHitCount = 0;
    private volatile int networkRequestCount = 0;
    private volatile int failedCount = 0;

    /**
     * Guards the instrumentation counters and cacheBustCounter, and is kept apart from the
     * instance lock that guards pendingRequests.
     */
    final Object countLock = new Object();
    private Integer cacheBustCounter = 0;

    public static interface FileCache {

        /**
         * Returns null when the spec is not cached on disk; fetch then goes to the network.
         */
        File getFile(ImageSpec spec);

        // Returns true if the implementer took over the download file;
        // otherwise the file is deleted after decoding.
        boolean consumeDownload(ImageSpec imageSpec, File downloadFile);

        // Requests deletion of a cached file that failed to load.
        void deleteFile(ImageSpec imageSpec);
    }

    /**
     * Creates the instance on first call, which also reads the stored site root.
     */
    public static ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    private ImageCache() {
        log.debug("ImageCache init");
        // A stored site root wins over the built-in default. A stored value that fails to parse
        // makes construction throw, whereas setSiteRoot only logs such values.
        String siteRoot = Platform.getStorage().getString("com.mivevex.ImageCache.siteroot");
        if (siteRoot == null)
            siteRoot = "https://images.example";

        try {
            this.siteRoot = new URL(siteRoot);
        } catch (MalformedURLException ex) {
            throw new RuntimeException("Could not initialize image siteroot", ex);
        }
    }

    // Clears the cache on the serial executor without blocking the caller.
    public void clearCacheAsync() {
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                clearCache();
            }

        });
    }

    /**
     * The new root is persisted only after it parses, so the constructor later reads back a value
     * that parses. It affects only URLs built after this call.
     */
    public void setSiteRoot(String siteRoot) {
        if (siteRoot == null) {
            log.warn("null image siteroot received; ignoring.");
            return;
        }
        try {
            this.siteRoot = new URL(siteRoot);
            Platform.getStorage().putString("com.mivevex.ImageCache.siteroot", siteRoot);
        } catch (MalformedURLException ex) {
            log.warn("Received malformed image siteroot from sync:", ex);
        }
    }

    // Only checks the memory cache. Returns null on miss.
    Object peekMemory(ImageSpec spec) {
        Object result = cachingDisabled ? null : memoryCache.get(spec);
        if (result != null && log.isLoggable(BCLog.LogLevel.VERBOSE)) {
            log.verbose(this, "memory cache peek hit for", spec);
        }
        return result;
    }

    /**
     * Enqueueing happens later on the serial thread, so the caller never waits on the instance
     * lock.
     */
    void submitRequest(final ImageRequest request) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                enqueueRequest(request);
            }
        });
    }

    void cancelRequest(final ImageRequest request) {
        this.canceledCount++;
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                cancelPending(request);
            }

        });
    }

    // Only called internally.
    private synchronized void clearCache() {
        for (PendingRequest pr : pendingRequests.values()) {
            pr.cancel(true);
        }
        pendingRequests.clear();

        memoryCache.evictAll();

        Platform.getConfiguration().startSession();

        log.debug("ImageCache.clearCache");
    }

    /**
     * Coalescing: two requests for the same image at different sizes share one original spec. The
     * first creates the PendingRequest and starts the fetch, and the second only attaches its
     * callback. The fetch may already be running, but the notify methods read callbacks under this
     * same lock, so an attached callback is not lost.
     */
    private synchronized void enqueueRequest(final ImageRequest req) {
        ImageSpec base = req.getSpec().toOriginal();
        PendingRequest pr = pendingRequests.get(base);

        if (pr == null) {
            pr = new PendingRequest(base);
            pendingRequests.put(base, pr);
            fetchExecutor.execute(pr);
        }

        pr.addCallback(req);
    }

    // Assumes this request was previously enqueued.
    private synchronized void cancelPending(final ImageRequest req) {
        ImageSpec base = req.getSpec().toOriginal();
        PendingRequest pr = pendingRequests.get(base);
        if (pr != null) {
            // True only when the last callback of the last size is gone; the entry is then
            // dropped, so a later request starts a fresh fetch. A null entry means delivery
            // already happened, and nothing is done.
            if (pr.removeCallback(req)) {
                pendingRequests.remove(base);
            }
        }
    }

    // Runs on the executor
    private void fetch(ImageSpec spec) {

        // Spec is assumed to be the original image
        // Check memory cache first
        Object result = cachingDisabled ? null : this.memoryCache.get(spec);
        if (result != null) {
            if (log.isLoggable(BCLog.LogLevel.VERBOSE))
                log.verbose(this, "memory cache original hit for", spec);

            synchronized (countLock) { memoryHitCount++; }
            notifySuccess(spec, result);
            return;
        }

        // Check disk cache next
        if (!cachingDisabled && this.diskCache != null) {
            try {
                File file = diskCache.getFile(spec);
                if (file != null) {
                    // File from disk
                    if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
                        log.debug("ImageCache: fetching image from external file ", file, "for spec", spec);
                    }

                    result = Platform.getImageProcessor().decodeFile(file);
                    if (result == null)
                        throw new IOException("Could not decode image from external cache file");

                    // Convert to the requested size
                    result = spec.getSize().reverse(result);

                    // Only sizes that OriginalSize recognizes go into the memory cache, whether
                    // decoded from disk or from the network.
                    if (!cachingDisabled && ImageSpec.OriginalSize.isKnownSize(spec.getSize().getSizeCode())) {
                        if (log.isLoggable(BCLog.LogLevel.VERBOSE))
                            log.debug("caching converted local image with size",
                                    Platform.getImageProcessor().getImageSize(result));

                        memoryCache.put(spec, result);
                    }
                    notifySuccess(spec, result);
                    return;
                }
            } catch (IOException ex) {
                // not going to retry; just request delete and go to network
                log.warn("ImageCache: file cacher error, requesting delete for spec", spec);
                // A failed disk decode is not retried; the file is marked for deletion and control
                // falls through to the network.
                diskCache.deleteFile(spec);
            }
        }

        if (log.isLoggable(BCLog.LogLevel.VERBOSE))
            log.verbose(this, "downloading cache miss for", spec);

        synchronized (countLock) { this.networkRequestCount++; }

        String cacheKey = cacheKey(spec);

        URL url = null;
        try {
            // Standard relative resolution: if the site root's path does not end in a slash, its
            // last segment is replaced by cacheKey.
            url = new URL(this.siteRoot, cacheKey);
        } catch (MalformedURLException ex) {
            notifyError(spec, ex);
            return;
        }
        DownloadRequest request = API.getInstance().createDownload(url, null);

        request.setVerboseLogging(false);

        File downloadFile = null;
        boolean downloadFileHandledByFileCacher = false;
        try {
            // Blocks this fetch thread until the download finishes or fails.
            downloadFile = request.call();

            if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
                log.verbose(this, "download file", downloadFile);
                if (!downloadFile.exists())
                    log.error(this, "download file doesn't exist", downloadFile);
            }

            // Double-check the time to detect probable HTTP cache hit
            long millis = DateUtils.millisBetween(request.getStartTime(), request.getEndTime());

            // A download under 50 ms is taken as an HTTP cache hit, so the count moves from
            // networkRequestCount to httpCacheHitCount.
            if (millis < 50) {
                synchronized (countLock) {
                    this.networkRequestCount--;
                    this.httpCacheHitCount++;
                }
            }

            result = Platform.getImageProcessor().decodeFile(downloadFile);
            if (result == null)
                throw new MalformedResponseException(request, "Could not decode image");

            if (!cachingDisabled && ImageSpec.OriginalSize.isKnownSize(spec.getSize().getSizeCode())) {
                memoryCache.put(spec, result);
            }

            // Callers get the image before the disk cache gets a chance to take the file.
            notifySuccess(spec, result);

            if (diskCache != null) {
                if (diskCache.consumeDownload(spec, downloadFile)) {
                    if (log.isLoggable(BCLog.LogLevel.VERBOSE))
                        log.debug("ImageCache: file cacher consumed download file, ignoring", downloadFile);
                    downloadFileHandledByFileCacher = true;
                }
            }

        } catch (InterruptedException |InterruptedIOException ex) {
            synchronized (countLock) { interruptionCount++; }
            notifyInterrupted(spec, ex);
        } catch (IOException | HttpRequestException ex) {
            synchronized (countLock) { failedCount++; }
            notifyError(spec, ex);
        } finally {
            // Runs on every path, including failures. The download file is removed unless the disk
            // cache took it, or unless call() never returned one.
            if (downloadFile != null && !downloadFileHandledByFileCacher && !downloadFile.delete()) {
                log.error("Failed to delete image download file", downloadFile, "after decoding image");
            }
        }
    }

    /**
     * Removing the entry under the lock makes this the only delivery for the fetch. A null entry
     * means every request was canceled or the cache was cleared.
     */
    private void notifySuccess(ImageSpec spec, Object result) {
        HashMap<ImageSpec, Set<ImageRequest>> callbacks;
        synchronized (this) {
            PendingRequest pr = pendingRequests.remove(spec);
            if (pr == null) {
                log.debug("completed image fetch after all pending requests were canceled");
                return;
            }
            callbacks = pr.callbacksBySpec;
        }

        for (Map.Entry<ImageSpec, Set<ImageRequest>> bySpec : callbacks.entrySet()) {
            ImageSpec componentSpec = bySpec.getKey();

            // From the original, transform to the requested size
            Object transformed = componentSpec.getSize().transform(result);

            // The sized result is cached only if the memory cache reports that it fits.
            if (!cachingDisabled && this.memoryCache.fits(transformed)) {
                this.memoryCache.put(componentSpec, transformed);
            }

            Set<ImageRequest> components = bySpec.getValue();
            for (ImageRequest r : components) {
                r.deliverSuccess(transformed);
            }
        }
    }

    /**
     * Same removal rule as notifySuccess, but every attached request receives the error and
     * nothing is cached.
     */
    private void notifyError(ImageSpec spec, Throwable ex) {
        log.warn(spec, "error downloading image", ex);
        HashMap<ImageSpec, Set<ImageRequest>> callbacks;
        synchronized (this) {
            PendingRequest pr = pendingRequests.remove(spec);
            if (pr == null) {
                log.debug("failed image fetch after all pending requests were canceled");
                return;
            }
            callbacks = pr.callbacksBySpec;
        }

        for (Map.Entry<ImageSpec, Set<ImageRequest>> bySpec : callbacks.entrySet()) {
            Set<ImageRequest> components = bySpec.getValue();
            for (ImageRequest r : components) {
                r.deliverFailure(ex);
            }
        }
    }

    // Thread.interrupt() on the fetch thread during canceling can cause this.
    private void notifyInterrupted(ImageSpec spec, Exception ex) {
        HashMap<ImageSpec, Set<ImageRequest>> callbacks;
        synchronized (this) {
            PendingRequest pr = pendingRequests.remove(spec);
            if (pr == null) {
                return;
            }
            callbacks = pr.callbacksBySpec;
            // Normally a cancel removes the entry before interrupting, so an interruption with the
            // entry still present is logged as unexpected, and the requests receive a failure.
            log.error("interrupted image fetch even though it is still in mPendingRequests. Not a cancel?", ex);
        }

        for (Map.Entry<ImageSpec, Set<ImageRequest>> bySpec : callbacks.entrySet()) {
            Set<ImageRequest> components = bySpec.getValue();
            for (ImageRequest r : components) {
                r.deliverFailure(ex);
            }
        }
    }

    /**
     * Path is "img/" + image id + "_" + size code. With caching disabled, each call appends
     * "?foo=" and the next counter value (?foo=1, ?foo=2, and so on), so no two URLs match.
     */
    private String cacheKey(ImageSpec spec) {
        String cacheKey = "img/" + spec.getImageId() + "_" + spec.getSize().getSizeCode();

        if (cachingDisabled) {
            // Append a unique query string so every request misses the caches
            synchronized (countLock) {
                this.cacheBustCounter++;
                cacheKey += "?foo=" + this.cacheBustCounter;
            }
        }
        return cacheKey;
    }

    /**
     * Every percentage is relative to requestCount. Locale.US fixes the decimal point regardless
     * of the device locale.
     */
    public String getStats() {

        return String.format(
                Locale.US,
                "Requests: %d (%.1f%% canceled) %d interruptions\nMemory cache: %d hits (%.1f%%); size %d px; %d evicted\nProbable HTTP cache hits: %d (%.1f%%)\nNetwork requests: %d (%.1f%%) %d failed",
                requestCount,
                (float) this.canceledCount * 100 / requestCount,
                this.interruptionCount,

                memoryHitCount,
                (float) memoryHitCount * 100 / requestCount,
                memoryCache.size(),
                memoryCache.evictionCount(),

                httpCacheHitCount,
                (float) httpCacheHitCount * 100 / requestCount,

                networkRequestCount,
                (float) networkRequestCount * 100 / requestCount,
                failedCount
                );

    }

    // We only issue one request per spec; track attached callbacks within
    private class PendingRequest extends FutureTask<Void> {
        // sibling specs that we do not have to fetch
        private final HashMap<ImageSpec, Set<ImageRequest>> callbacksBySpec = new HashMap<ImageSpec, Set<ImageRequest>>();

        // Only called from ImageCache
        private PendingRequest(ImageSpec spec) {
            // Wrapping FetchTask in a FutureTask lets cancel(true) interrupt a fetch that is
            // already running.
            super(new FetchTask(spec));
        }

        /**
         * Groups requests by their exact sized spec; adding the same request twice has no extra
         * effect because callbacks are a set.
         */
        private void addCallback(ImageRequest r) {
            ImageSpec spec = r.getSpec();
            Set<ImageRequest> callbacks = callbacksBySpec.get(spec);
            if (callbacks == null) {
                callbacks = new HashSet<ImageRequest>(1);
                callbacksBySpec.put(spec, callbacks);
            }
            callbacks.add(r);
        }

        // Returns true if the request is now fully canceled
        private boolean removeCallback(ImageRequest r) {
            ImageSpec spec = r.getSpec();
            Set<ImageRequest> callbacks = callbacksBySpec.get(spec);
            if (callbacks == null) {
                throw new AssertionError("Tried to cancel request that is not enqueued: " + r);
            }
            callbacks.remove(r);
            if (callbacks.isEmpty()) {
                // Example: callbacks exist for the original and a thumbnail. Canceling every
                // thumbnail request only drops the thumbnail group; the task is canceled only when
                // the group being emptied is the sole one left.
                if (callbacksBySpec.size() == 1) {
                    // Note: we do *not* want to cancel, if the same file is being requested
                    // with multiple size specs. We still want the file.
                    this.cancel(true);
                    return true;
                }
                callbacksBySpec.remove(spec);
            }
            return false;
        }
    }

    private class FetchTask implements Callable<Void> {
        private final ImageSpec spec;

        private FetchTask(ImageSpec spec) {
            this.spec = spec;
        }

        @Override
        public Void call() {
            return fetchImage();
        }

        /**
         * fetch handles its checked exceptions itself, so anything reaching this catch is
         * unexpected, and the process exits with status 1.
         */
        public Void fetchImage() {
            try {
                fetch(spec);
            } catch (Exception ex) {
                log.errorThrowable(ex, "Unexpected image cache error; crashing");
                System.exit(1);
            }
            return null;
        }
    }

}
