package com.mivevex.shared.image;

import android.util.LruCache;
import android.util.Pair;

import com.mivevex.shared.platform.Platform;

/**
 * LruCache implementation that weighs the cached images by their
 * pixel count instead of counting entries.
 * fits() tells whether a single image is within the pixel limit.
 */
class ImageSizeCache extends LruCache<ImageSpec, Object> {
    private int maxPixels;

    public ImageSizeCache(int maxPixels, int maxTotalPixels) {
        // LruCache compares this limit against the sum of sizeOf. Here sizeOf counts pixels, so
        // this value caps total pixels.
        super(maxTotalPixels);
        this.maxPixels = maxPixels;
    }

    @Override
    protected int sizeOf(ImageSpec key, Object img) {
        // LruCache requires an entry's size to stay constant while it is cached.
        return pixelCount(key, img);
    }

    protected int pixelCount(ImageSpec spec, Object img) {
        Pair<Integer, Integer> size = Platform.getImageProcessor().getImageSize(img);
        return size.first * size.second;
    }

    public boolean fits(Object img) {
        // The spec argument is unused here, so null is passed. For example, an 800x600 image
        // counts as 480,000 pixels.
        return pixelCount(null, img) <= this.maxPixels;
    }

}
