/*
 * Tracks one download of an album, track or playlist. Track events come in through onTrackProgress
 * and onTrackCompleted, and both recompute the overall fraction, the counts and the completion
 * status through updateProgress. Status moves to DOWNLOADING through startDownloading and to
 * STOPPED through the error setters, while COMPLETE is set only by updateProgress. The progress
 * map must already hold an entry for a track before its events arrive, because an event for a
 * track without one throws. Equality uses only the download type and item id, and downloads can be
 * ordered by the time they were added.
 */
package com.mivevex.fanapp.player.cache;

import com.mivevex.fanapp.collection.data.TrackSizeInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A single download of an album, track or playlist, with per-track progress
 * and overall status.
 */
public class CacheDownload
{
    public enum DownloadType
    {
        ALBUM, TRACK, PLAYLIST;

        @Override
        public String toString()
        {
            // Each type maps to a single character, and key() relies on that when it takes the
            // first character as the key prefix.
            switch (this) {
                case ALBUM:
                    return "a";
                case TRACK:
                    return "t";
                case PLAYLIST:
                    return "q";
                default:
                    throw new RuntimeException("Unknown value for UserDownload.Type");
            }
        }
    }

    private DownloadType downloadType;

    private long itemId;

    private long addedTime;

    // ordered list of track item ids eligible for download
    private List<Long> trackIds;

    // map of track item id -> value between 0.0 and 1.0 representing track download progress
    private Map<Long, Double> trackProgress;

    // map of track item id -> completedAt time (for track items)
    private Map<Long, Long> trackCompletedAt;

    // map of track item id -> audio file information
    private Map<Long, TrackSizeInfo> trackFiles;

    public enum Status
    {
        QUEUED, DOWNLOADING, COMPLETE, STOPPED
    }

    private Status status;

    private double progress;

    private int trackCount;

    private int completedCount;

    public enum DownloadError
    {
        NONE, ERROR, OFFLINE, MOBILE_PERMISSION
    }

    private DownloadError error;

    private String errorMessage;

    // download identifier, e.g. "a12345"
    public String key()
    {
        return downloadType.toString().substring(0, 1) + itemId;
    }

    public long getAddedTime()
    {
        return addedTime;
    }

    /**
     * Keeps the order of trackIds. A track is pending when it has no progress entry or its
     * fraction is below 1, so a download whose tracks are all finished gives an empty list.
     */
    public List<Long> getPendingTrackIds()
    {
        List<Long> pendingTrackIds = new ArrayList<>();
        for (Long trackId : trackIds) {
            Double trackPercent = trackProgress.get(trackId);
            if (trackPercent == null || trackPercent < 1) {
                pendingTrackIds.add(trackId);
            }
        }
        return pendingTrackIds;
    }

    public double getProgress()
    {
        return progress;
    }

    /**
     * Returns 0 instead of failing when the file map is absent or has no entry for the track.
     */
    public long getTrackSize(long trackId)
    {
        long trackSize = 0;
        if (trackFiles != null) {
            TrackSizeInfo trackFile = trackFiles.get(trackId);
            if (trackFile != null) {
                trackSize = trackFile.getPreferredAudioSize();
            }
        }
        return trackSize;
    }

    public int getTrackCount()
    {
        return trackCount;
    }

    public int getCompletedCount()
    {
        return completedCount;
    }

    public boolean isComplete()
    {
        return status == Status.COMPLETE;
    }

    /**
     * Returns true only when the status actually changes, so calling it again while already
     * downloading returns false.
     */
    public boolean startDownloading()
    {
        boolean changing = status != Status.DOWNLOADING;
        status = Status.DOWNLOADING;
        return changing;
    }

    public void failWithError(String error)
    {
        this.status = Status.STOPPED;
        this.error = DownloadError.ERROR;
        this.errorMessage = error;
    }

    /**
     * Unlike failWithError, this leaves any earlier errorMessage in place.
     */
    public void markOffline()
    {
        this.status = Status.STOPPED;
        this.error = DownloadError.OFFLINE;
    }

    /**
     * Also leaves errorMessage as it was.
     */
    public void setError(DownloadError error)
    {
        this.status = Status.STOPPED;
        this.error = error;
    }

    public boolean onTrackProgress(long trackId, double trackProgress)
    {
        // Only keys that already exist are updated, so the set of tracks that updateProgress
        // counts never grows here.
        if (this.trackProgress.get(trackId) == null) {
            throw new RuntimeException("Track progress event received for an unknown track");
        }
        this.trackProgress.put(trackId, trackProgress);
        // Returns true only when the two-decimal overall progress moves, so a small track update
        // can report no change.
        return updateProgress();
    }

    public void onTrackCompleted(long trackId, long completedAt)
    {
        if (trackProgress.get(trackId) == null) {
            throw new RuntimeException("Track completed event received for an unknown track");
        }
        trackProgress.put(trackId, 1.0d);
        trackCompletedAt.put(trackId, completedAt);
        // The changed flag is ignored here.
        updateProgress();
    }

    private boolean updateProgress()
    {
        boolean progressChanged = false;

        // The trackCount field counts the progress entries, while the average below divides by the
        // number of ids in trackIds.
        trackCount = trackProgress.size();
        if (trackCount == 0) {
            // empty downloads are always complete
            completedCount = 0;
            // progressChanged stays false, so an empty download always reports no change.
            progress = 1.0;
            status = Status.COMPLETE;
        }
        else {
            double trackPercent = 0.0;
            double trackCount = 0.0;
            int completedCount = 0;

            for (Long id : trackIds) {
                Double trackProgress = this.trackProgress.get(id);
                if (trackProgress != null) {
                    trackPercent += trackProgress;
                    // Only an exact 1.0 counts as completed, and onTrackCompleted always stores
                    // exactly that value.
                    if (trackProgress == 1.0) {
                        completedCount++;
                    }
                }
                trackCount++;
            }
            this.completedCount = completedCount;
            // Truncates to whole percent. For tracks at 1.0, 1.0 and 0.0, 2/3 is about 0.667,
            // which casts to 66 and becomes 0.66. It never rounds up.
            double newProgress = (int) ((trackPercent / trackCount) * 100.0);
            newProgress /= 100.0;

            double existingProgress = progress;
            progress = newProgress;

            // COMPLETE is set here but never cleared, so a finished download keeps that status
            // even if its progress later drops below 1.
            if (newProgress == 1.0) {
                status = Status.COMPLETE;
            }
            if (progress != existingProgress) {
                progressChanged = true;
            }
        }
        return progressChanged;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheDownload that = (CacheDownload)o;
        // Status and progress are ignored, so two objects for the same item are equal whatever
        // their state.
        return downloadType == that.downloadType &&
            itemId == that.itemId;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(downloadType, itemId);
    }

    /**
     * Compares by added time, earliest first
     */
    public int compareByAddedTime(CacheDownload that)
    {
        // Uses Long.compareTo rather than subtraction, so large gaps between times cannot overflow
        // the int result.
        return Long.valueOf(this.getAddedTime()).compareTo(that.getAddedTime());
    }

    public static Comparator<CacheDownload> addedTimeComparator()
    {
        return new Comparator<CacheDownload>() {
            @Override
            public int compare(CacheDownload o1, CacheDownload o2)
            {
                return o1.compareByAddedTime(o2);
            }
        };
    }
}
