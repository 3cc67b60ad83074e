/*
 * Snapshots of download state that other classes can only read, built through package-private
 * factories. The started and failed factories carry just the key and, for failed, a message. The
 * progress and downloaded factories copy the completed and total track counts from a
 * CacheDownload, and downloaded always reports a fraction of 1.0 whatever the download's own
 * progress is.
 */
package com.mivevex.fanapp.player.cache;

/**
 * A download event with its progress or error details.
 */
public class DownloadEvent
{
    public enum EventType
    {
        ADDED, STARTED, PROGRESS, DOWNLOADED, ERROR, REMOVED
    }

    private final EventType type;
    private final String key;
    private double fraction;
    private int trackCount, completedCount;
    private String errorMessage;

    static DownloadEvent started(String key)
    {
        return new DownloadEvent(EventType.STARTED, key);
    }

    static DownloadEvent progress(String key, CacheDownload download)
    {
        DownloadEvent event = new DownloadEvent(EventType.PROGRESS, key);
        event.setProgress(download.getProgress(), download.getCompletedCount(), download.getTrackCount());
        return event;
    }

    static DownloadEvent downloaded(String key, CacheDownload download)
    {
        DownloadEvent event = new DownloadEvent(EventType.DOWNLOADED, key);
        event.setProgress(1.0, download.getCompletedCount(), download.getTrackCount());
        return event;
    }

    /**
     * The fraction and counts stay at their zero defaults.
     */
    static DownloadEvent failed(String key, String errorMessage)
    {
        DownloadEvent event = new DownloadEvent(EventType.ERROR, key);
        event.setErrorMessage(errorMessage);
        return event;
    }

    private DownloadEvent(EventType type, String key)
    {
        this.type = type;
        this.key = key;
    }

    /**
     * The argument order is completed count, then total.
     */
    private void setProgress(double fraction, int completedCount, int trackCount)
    {
        this.fraction = fraction;
        this.trackCount = trackCount;
        this.completedCount = completedCount;
    }

    private void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
}
