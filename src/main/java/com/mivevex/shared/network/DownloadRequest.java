/*
 * Streams an HTTP response body into a file and reports progress to observers along the way.
 * parseResponse hands the connection to downloadToFile, which writes the body in 8192-byte chunks
 * to the destination and returns that file. The destination is either a caller-given file or a
 * numbered temp file. ProgressEvents go out through a weak observable, throttled to about one per
 * 100 ms. On any failure or thread interruption the partial file is deleted and the error is
 * rethrown.
 */
package com.mivevex.shared.network;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest extends HttpRequest<File> {
    /**
     * Shared by all instances so temp names such as download-000000 and download-000001 stay
     * distinct within a process, even when constructors run concurrently.
     */
    private final static AtomicInteger fileCounter = new AtomicInteger(0);

    public static class ProgressEvent {
        private long total;
        private long downloaded;

        ProgressEvent(long total, long downloaded) {
            this.total = total;
            this.downloaded = downloaded;
        }

        public long getTotal() { return total; }
        public long getDownloaded() { return downloaded; }
    }

    /**
     * Null until the first notification, so the first notifyProgress call always fires.
     */
    private Long lastProgressTime = null;
    private File destination;
    private final WeakObservable progressObservable = new WeakObservable("DownloadRequest.progressObservable");

    public DownloadRequest(URL url, File destination) {
        super(url);
        // A null destination falls back to a fresh temp file, so destination is never null
        // afterwards.
        this.destination = destination == null ? newTempFile() : destination;
    }

    // Generates a uniquely numbered file in the temp directory
    private static File newTempFile() {
        int count = fileCounter.getAndIncrement();
        String name = String.format(Locale.US, "download-%06d", count);
        File root = Platform.getConfiguration().getTempDir();
        return new File(root, name);
    }

    // --------------------------------------------------------------------------
    // Downloading data
    // --------------------------------------------------------------------------

    public WeakObservable getProgressObservable() {
        return progressObservable;
    }

    protected File downloadToFile(HttpURLConnection connection) throws IOException, InterruptedException {
        if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
            LOG.verbose(this, "downloading to", destination);
        }

        // mkdirs returns false when the directory already exists, so only a newly created parent
        // is logged.
        if (destination.getParentFile().mkdirs()) {
            LOG.debug("created parent directory for", destination);
        }

        // Setup state, the server is going to give us content length... will this ever be wrong?
        String lengthHeader = connection.getHeaderField("Content-Length");
        // A missing header is reported to observers as a total of -1.
        Long contentLength = Long.parseLong(lengthHeader == null ? "-1" : lengthHeader);
        long downloaded = 0L;
        notifyProgress(contentLength, downloaded);

        try {
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
                byte[] buffer = new byte[8192];

                // Interruption is checked before the first read and after each chunk, so a
                // cancelled thread stops within one chunk and the catch below removes the partial
                // file.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                while (true) {
                    int count = input.read(buffer);
                    if (count == -1) {
                        break;
                    }

                    output.write(buffer, 0, count);
                    downloaded += count;
                    notifyProgress(contentLength, downloaded);

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
            }


            return destination;

        } catch (Throwable t) {
            if (!destination.delete()) { // remove partial download
                LOG.error("Failed to delete download file", destination, "after exception", t);
            }
            throw t;
        }
    }

    @Override
    protected File parseResponse(HttpURLConnection connection) throws IOException, InterruptedException {
        return downloadToFile(connection); // always return the download destination path
    }

    /**
     * Notifies progress at most every 100ms.
     * @param contentLength
     * @param downloaded
     */
    private void notifyProgress(long contentLength, long downloaded) {
        // Example: calls at 0, 50 and 120 ms notify only at 0 and 120. A final chunk landing
        // within 100 ms of the last event is not reported, so observers may never see downloaded
        // equal total.
        if (lastProgressTime == null || System.currentTimeMillis() - lastProgressTime > 100) {
            lastProgressTime = System.currentTimeMillis();
            progressObservable.notifyObservers(new ProgressEvent(contentLength, downloaded));
        }
    }

}
