/*
 * Compresses an image into bytes no larger than maxBytes, for upload. It caps the longer side at
 * 4096 pixels, then compresses into one reused buffer up to five times, first lowering quality and
 * afterwards shrinking the dimensions, and throws FileTooBig with both sizes if the last attempt
 * is still too big.
 */
package com.mivevex.shared.image;

import android.util.Pair;

import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.ImageProcessor;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.ByteArrayOutputStream;

public abstract class ImageUtils {
    private static final BCLog LOG = BCLog.GENERAL;

    /**
     * Scales and compresses the image until it fits within maxBytes,
     * for upload to the server.
     * @param image
     * @return compressed image data fit for upload
     */
    public static byte[] processForUpload(Object image, int maxBytes) throws UploadException.FileTooBig {
        ImageProcessor proc = Platform.getImageProcessor();
        ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytes);
        Pair<Integer, Integer> size = proc.getImageSize(image);
        float scale;
        // The longer side sets the factor, so aspect ratio is kept: 8000x6000 gives 4096/8000 =
        // 0.512, or 4096x3072.
        if (size.first > 4096 || size.second > 4096) {
            scale = 4096f/Math.max(size.first, size.second);
        }
        else {
            scale = 1f;
        }
        float quality = 0.90f;
        for (int iteration = 0; iteration < 5; iteration++) {
            // Without the reset, buf.size() would add up the output of earlier attempts.
            buf.reset();
            int scaledWidth, scaledHeight;
            Object scaled = image;
            if (scale < 1) {
                scaledWidth = (int)(size.first * scale);
                scaledHeight = (int)(size.second * scale);
                scaled = proc.scale(image, scaledWidth, scaledHeight);
            }
            else {
                scaledWidth = size.first; scaledHeight = size.second;
            }
            proc.compress(scaled, buf, quality);
            LOG.debug("ImageUtils.processForUpload() iteration", 
                    iteration, "original " + size.first + "x" + size.second, 
                        "scaled to " + scaledWidth + "x" + scaledHeight, 
                        "quality", quality, "size", buf.size());
            if (buf.size() <= maxBytes) {
                break;
            }
            // Quality drops from 0.90 to 0.70 only once; later failures multiply scale by 0.8, so
            // the attempts use 1, 1, 0.8, 0.64 and 0.512 of the capped size.
            if (quality > 0.70f) {
                quality = 0.70f;
            }
            else {
                scale = scale * 0.80f;
            }
        }
        if (buf.size() > maxBytes) {
            throw new UploadException.FileTooBig(maxBytes, buf.size());
        }
        return buf.toByteArray();
    }
}
