/*
 * Collects settings for an image request through chained setters. In the code here, only the
 * caching flag (through the constructor) and the maximum size can be set.
 */
package com.mivevex.shared.image;

import java.util.ArrayList;
import java.util.List;

// Builder for image requests.
public class ImageRequestBuilder {


    private List<ImageSpec> primarySpecs = new ArrayList<ImageSpec>();
    private List<ImageSpec> secondarySpecs = new ArrayList<ImageSpec>();
    private boolean fallbackEnabled = false;
    private boolean allowCaching = false;
    private int maxSize = 1;

    private static boolean debugOnly;

    private int attempts = 0;
    private boolean lossy = false;

    //////// CONSTRUCTOR /////////////////////////////////////////////////////////////////////////

    public ImageRequestBuilder() {
    }

    /**
     * Caching is off unless this constructor is given true.
     */
    public ImageRequestBuilder(boolean allowCaching) {
        this.allowCaching = allowCaching;
    }

    //////// PUBLIC ACCESSORS ///////////////////////////////////////////////////////////////////

    public ImageRequestBuilder setMaxSize(int maxSize) {
        // Non-positive sizes are ignored and the previous value is kept, so setMaxSize(0) leaves
        // the initial 1 in place; the builder is returned for chaining either way.
        if (maxSize > 0) {
            this.maxSize = maxSize;
        }
        return this;
    }

}
