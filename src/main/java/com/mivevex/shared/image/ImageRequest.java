package com.mivevex.shared.image;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Date;

public class ImageRequest {
    private static final BCLog LOG = BCLog.DATA;

    private final ImageSpec spec; // the request...
    private ImageRequestCallback callback; // ...and its response handler
    private Date startedAt;
    private RequestState state = RequestState.READY;

    /**
     * ImageRequest enters the READY state when first created.
     * From READY, it goes to STARTED once start() is called.
     * It goes to FINISHED immediately before delivering the image or the error,
     * and to CANCELED once cancel() is called.
     * start() throws unless the request is still READY.
     */
    public enum RequestState {
        READY,
        STARTED,
        FINISHED,
        CANCELED;
    }
    
    public interface ImageRequestCallback {
        void onPartial(Object scaledImage);
        void onComplete(Object image);
        void onError(Throwable err);
    }
    
    public ImageRequest(ImageSpec spec, ImageRequestCallback callback) {
        this.spec = spec;
        this.callback = callback;
    }
    
    public ImageSpec getSpec() {
        return this.spec;
    }
    
    public Date getStartedAt() {
        return this.startedAt;
    }
    
    @Override
    public String toString() {
        return "#<ImageRequest " + state + " " + spec + ">";
    }

    /**
     * Starts loading the image.
     * <p/>
     * If the image is already in the memory cache, the callback is invoked
     * right away on the calling thread; otherwise the request is submitted
     * to the cache.
     */
    public void start() {
        // start(), cancel() and both deliver runnables read and write state and callback only on
        // the main thread, which is why they need no locking.
        if (!Platform.getThreadDispatcher().isMainThread()) {
            throw new AssertionError(this + ".start() called from worker thread");
        }
        if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
            LOG.verbose(this, "starting");
        }
        // sanity tests
        if (state != RequestState.READY) {
            throw new IllegalStateException("ImageRequest already in state " + state);
        }
        // A null or non-positive id is rejected before any state change, so the request stays
        // READY.
        if (spec.getImageId() == null || spec.getImageId().numericId <= 0) {
            throw new IllegalArgumentException("Cannot fetch image id <= 0");
        }
        state = RequestState.STARTED;
        startedAt = new Date(); 
        
        ImageCache cache = ImageCache.getInstance();
        cache.requestCount++;
        
        Object fullImg = cache.peekMemory(spec);
        if (fullImg != null) {
            synchronized (cache.countLock) { cache.memoryHitCount++; }
            // A memory hit completes synchronously on the calling thread. State becomes FINISHED
            // before the callback runs, and the callback is then dropped, so a later cancel()
            // skips cancelRequest.
            state = RequestState.FINISHED; callback.onComplete(fullImg); callback = null;
            return;
        }
        // see if another size of the image is cached for a temporary preview
        int[] fallbacks = spec.getSize().getFallbackSizes();
        if (fallbacks != null) {
            for (int fallback : fallbacks) {
                fullImg = cache.peekMemory(new ImageSpec(spec.getImageId(), new ImageSpec.OriginalSize(fallback)));
                if (fullImg != null) {
                    Object partialImg = spec.getSize().transform(fullImg);
                    // Only the first cached fallback is used for the preview. The request stays
                    // STARTED and is still submitted below.
                    callback.onPartial(partialImg);
                    break;
                }
            }
        }
        // need to fetch it for real
        cache.submitRequest(this);
    }
    
    public void cancel() {
        if (!Platform.getThreadDispatcher().isMainThread()) {
            throw new AssertionError(this + ".cancel() called from worker thread");
        }
        // Only a STARTED request has been handed to the cache. READY and FINISHED requests have
        // nothing to withdraw.
        if (state == RequestState.STARTED) {
            ImageCache.getInstance().cancelRequest(this);
        }
        state = RequestState.CANCELED;
        callback = null;
    }
    
    void deliverSuccess(final Object img) {
        Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
            public void run() {
                // cancel() can run between the post and this runnable. Checking CANCELED here
                // drops a result nobody wants.
                if (state == RequestState.CANCELED) {
                    return;
                }
                state = RequestState.FINISHED;
                callback.onComplete(img);
                callback = null;
            }
        });
    }
    
    void deliverFailure(final Throwable error) {
        Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
           public void run() {
               // Same guard as deliverSuccess: a cancel that lands after the failure was posted
               // suppresses onError.
               if (state == RequestState.CANCELED) {
                   return;
               }
               state = RequestState.FINISHED;
               callback.onError(error);
               callback = null;
           } 
        });
    }
}
