package com.mivevex.shared.image;

import android.util.Pair;

import com.mivevex.shared.platform.ImageProcessor;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Locale;

/**
 * Connects an ImageId with the ImageSize to create an ImageSpec.
 * ImageSpec, then, is a request for a specific size/format of image.
 * Also scales requested dimensions by the screen density when
 * choosing the size codes.
 */
public class ImageSpec {
    /**
     * Multiplier applied to every density-adjusted dimension in scaledDimensions.
     */
    private static float baseScale = 1.0f;

    /**
     * The ImageSize interface defines the rules to convert from one image size
     * to another, to produce the caching key for it, and to report preferred
     * size codes.
     *
     */
    public interface ImageSize {
        /**
         * A shared empty array. ImageRequest.start null-checks fallbacks and then loops, so empty
         * and null both mean no preview.
         */
        public static final int[] NO_SIZES = new int[0];

        /**
         * Process or scale a full original image (from cache or server)
         * to create a size-converted image.
         * @param fullImage
         * @return size-converted version of the image
         */
        public Object transform(Object fullImage);

        public Object reverse(Object img);
        
        /**
         * Returns the preferred image size that the client prefers to receive.
         * @return the preferred size code
         */
        public int getSizeCode();
        
        /**
         * Returns a list of all the sizes that could be scaled down with
         * this size to produce an approximation of this image.
         * @return size codes, or null if there are none
         */
        public int[] getFallbackSizes();
    }

    /**
     * The ImageSize implementation for regular square artwork.
     */
    public static class SquareSize implements ImageSize {
        /**
         * Codes are tried in this order, 9 before 3. The first one found in memory becomes the
         * preview.
         */
        private static final int[] squareSizes = new int[] {9, 3};
        public final int side;
        public SquareSize(int side) {
            if (side <= 0) {
                throw new AssertionError("size must be positive");
            }
            this.side = side;
        }
        /**
         * Hashes on toString, which holds every compared field. Subclasses that override toString
         * keep hashCode consistent with their own equals.
         */
        public int hashCode() { return toString().hashCode(); }
        public boolean equals(Object o) {
            return (o instanceof SquareSize && this.side == ((SquareSize)o).side);
        }
        public String toString() {
            return "square-" + side;
        }
        public Object transform(Object fullImage) {
            return Platform.getImageProcessor().scale(fullImage, side, side);
        }

        /**
         * Maps size codes to pixel sides 3→100, 9→210, 2→350 and 16→700. Only the width of img is
         * compared.
         */
        public Object reverse(Object img) {
            Pair<Integer, Integer> size = Platform.getImageProcessor().getImageSize(img);
            switch (getSizeCode()) {
                case 3 :
                    // if it is *not* what it should be already
                    if (size.first != 100) {
                        // then scale it
                        return Platform.getImageProcessor().scale(img, 100, 100);
                    }
                    break;
                case 9 :
                    // if it is *not* what it should be already
                    if (size.first != 210) {
                        // then scale it
                        return Platform.getImageProcessor().scale(img, 210, 210);
                    }
                    break;
                case 2 :
                    // if it is *not* what it should be already
                    if (size.first != 350) {
                        // then scale it
                        return Platform.getImageProcessor().scale(img, 350, 350);
                    }
                    break;
                case 16 :
                    // if it is *not* what it should be already
                    if (size.first != 700) {
                        // then scale it
                        return Platform.getImageProcessor().scale(img, 700, 700);
                    }
                    break;
                default:
                    break;
            }
            return img;
        }
        
        public int getSizeCode() {
            // Picks the smallest code whose side covers the density-adjusted side. For example,
            // side 100 gives code 3 at screen scale 2 (100px) and code 9 at screen scale 1
            // (200px).
            Pair<Integer, Integer> norm = scaledDimensions(side, side);
            if (norm.first <= 100) return 3;
            if (norm.first <= 210) return 9;
            if (norm.first <= 350) return 2;
            return 16;
        }
        
        public int[] getFallbackSizes() {
            // Compares the raw side, not the scaled one. Sides over 100 try cached codes 9 and 3
            // as previews.
            if (side <= 100) return null;
            return squareSizes;
        }
    }
    
    /**
     * The ImageSize implementation for rounded square artwork.
     */
    private static class RoundedSquareSize extends SquareSize {
        public final float radius;
        public final int fillColor;
        public final float quality;
        public RoundedSquareSize(int size, float radius, int fillColor, float quality) {
            super(size);
            this.radius = radius;
            this.fillColor = fillColor;
            this.quality = quality;
        }
        public boolean equals(Object o) {
            return (o instanceof RoundedSquareSize && 
                    this.side == ((RoundedSquareSize)o).side &&
                    this.radius == ((RoundedSquareSize)o).radius &&
                    this.fillColor == ((RoundedSquareSize)o).fillColor && 
                    this.quality == ((RoundedSquareSize)o).quality);
        }
        public String toString() {
            // Locale.US keeps "%.2f" using a period on every device locale. The string feeds
            // hashCode, so it must be stable.
            return String.format(Locale.US, "roundedsquare-%d-r%.2f-#%x-%.2f", side, radius, fillColor, quality);
        }
        public Object transform(Object fullImage) {
            return Platform.getImageProcessor().cropAndScale(
                    fullImage, side, side, 0, 0, radius, fillColor, quality);
        }
        public Object reverse(Object img) {
            return img;
        }
    }
    
    /**
     * ImageSize implementation for rectangular 4x3 images,
     * specified only by the width.
     */
    private static class Thumb4x3Size implements ImageSize {
        private static final int[] thumbSizes = new int[] {36, 38};
        public final int width;
        public final int fillColor;
        public final float quality;
        public Thumb4x3Size(int width, int fillColor, float quality) {
            if (width <= 0) {
                throw new AssertionError("width must be positive");
            }
            this.width = width;
            this.fillColor = fillColor;
            this.quality = quality;
        }
        public boolean equals(Object o) {
            return (o instanceof Thumb4x3Size && 
                    this.width == ((Thumb4x3Size)o).width &&
                    this.fillColor == ((Thumb4x3Size)o).fillColor &&
                    this.quality == ((Thumb4x3Size)o).quality);
        }
        public String toString() {
            return String.format(Locale.US, "4x3thumb-%d-#%x-%.2f", width, fillColor, quality);
        }
        public Object transform(Object fullImage) {
            // Rounded 3:4 height. For example, width 144 gives 108, and width 150 gives 112.5,
            // which rounds to 113.
            int height = Math.round(width * 3f / 4f);
            return Platform.getImageProcessor().cropAndScale(
                    fullImage, width, height, 0, 0, 0f, fillColor, quality);
        }
        public Object reverse(Object img) {
            return img;
        }
        public int getSizeCode() {
            int height = Math.round(width * 3f / 4f);
            Pair<Integer, Integer> norm = scaledDimensions(width, height);
            // Only the scaled width picks the code. At screen scale 2, width 144 gives 144 and so
            // code 38.
            if (norm.first <= 144) return 38; // 144x108
            if (norm.first <= 400) return 36; // 400x300
            return 26; // wider than 400
        }
        
        public int[] getFallbackSizes() {
            // Widths up to 144 have no preview. Wider thumbs try cached codes 36, then 38.
            if (width <= 144) return null;
            return thumbSizes;
        }
    }
    
    /**
     * ImageSize implementation which covers a rectangular area with image,
     * scaling it to fill the entire area width or height, and truncating 
     * whatever overflows the edges of the specified size.
     */
    private static class AspectFillSize implements ImageSize {
        private static final int[] fallbackSizes = new int[] {23, 21};
        public final int width;
        public final int height;
        public final int fillColor;
        public final float quality;
        public AspectFillSize(int width, int height, int fillColor, float quality) {
            if (width <= 0 || height <= 0) {
                throw new AssertionError("width and height must be positive");
            }
            this.width = width;
            this.height = height;
            this.fillColor = fillColor;
            this.quality = quality;
        }
        public int hashCode() { return toString().hashCode(); }
        public boolean equals(Object o) {
            return (o instanceof AspectFillSize &&
                    this.width == ((AspectFillSize)o).width &&
                    this.height == ((AspectFillSize)o).height &&
                    this.fillColor == ((AspectFillSize)o).fillColor &&
                    this.quality == ((AspectFillSize)o).quality);
        }
        public String toString() {
            return String.format(Locale.US, "aspectfill-%dx%d-#%x-%.2f", width, height, fillColor, quality);
        }
        public Object transform(Object fullImage) {
            ImageProcessor proc = Platform.getImageProcessor();
            // fullImage aspect ratio:
            Pair<Integer, Integer> fullWH = proc.getImageSize(fullImage);
            float targetAspect = (float)width /(float)height;
            float fullAspect = (float)fullWH.first / (float)fullWH.second;
            // to fill vertical or horizontally?
            float scalefactor;
            // Example: a 300x200 target (aspect 1.5) with a 1000x500 image (aspect 2.0) matches
            // height. The scale factor is 200/500 = 0.4, giving 400x200, so x = (300-400)/2 = -50
            // and y = 0.
            if (targetAspect < fullAspect) {
                // match the height; the sides overflow and get cropped
                scalefactor = (float)height / fullWH.second;
            }
            else {
                // match the width; top and bottom overflow and get cropped
                scalefactor = (float)width / fullWH.first;
            }
            int scaledWidth = (int)(scalefactor * fullWH.first);
            int scaledHeight = (int)(scalefactor* fullWH.second);
            // The offsets are half the overflow on each axis, negative or zero. The float
            // truncation above can leave a one-pixel shortfall, which divides to 0.
            int x = (width - scaledWidth) / 2;
            int y = (height- scaledHeight) / 2;
            return proc.cropAndScale(fullImage, width, height, x, y, 0f, fillColor, quality);
        }
        public Object reverse(Object img) {
            BCLog.DATA.warn("AspectFillSize asked to convert from other format; unsupported, returning original");
            return img;
        }
        public int getSizeCode() {
            Pair<Integer, Integer> scaledDimen = scaledDimensions(width, height);
            // Only the scaled width chooses the code; height does not affect it.
            if (scaledDimen.first <= 180) return 21;
            if (scaledDimen.first <= 300) return 23;
            if (scaledDimen.first <= 700) return 25;
            return 20;
        }
        
        public int[] getFallbackSizes() {
            // Both sides must exceed 180 before the cached codes 23 and 21 are tried as previews.
            if (width > 180 && height > 180) {
                return fallbackSizes;
            }
            return null;
        }
    }
    
    /**
     * ImageSize implementation that applies no transformations, 
     * which basically just wraps an ImageId for convenience.
     */
    public static class OriginalSize implements ImageSize {
        public final int size;
        public OriginalSize(int size) {
            this.size = size;
        }
        public int hashCode() { return toString().hashCode(); }
        public boolean equals(Object o) {
            return (o instanceof OriginalSize && this.size == ((OriginalSize)o).size);
        }
        public String toString() {
            return "original-" + size;
        }
        /**
         * The stored value is returned as the server size code unchanged.
         */
        public int getSizeCode() {
            return size;
        }
        public int[] getFallbackSizes() {
            return NO_SIZES;
        }
        /**
         * True only for the six codes listed. Codes such as 2, 16, 25 or 10 return false.
         */
        public static boolean isKnownSize(int size) {
            return (size == 3 || size == 9 || size == 21 ||
                    size == 23 || size == 38 || size == 36);
        }
        public Object transform(Object fullImage) {
            return fullImage; // returns it as-is
        }
        public Object reverse(Object img) {
            return img;
        }
    }

    
    public static ImageSpec ofSquareOrRounded(ImageId imageId, int size, float radius, int fillColor, float quality) {
        // no corner radius and a fully transparent fill color make a plain square
        if (radius == 0f && ((fillColor & 0xff000000) == 0)) {
            return new ImageSpec(imageId, new SquareSize(size));
        }
        return new ImageSpec(imageId, new RoundedSquareSize(size, radius, fillColor, quality));
    }
    public static ImageSpec ofThumb4x3(ImageId imageId, int width, int fillColor, float quality) {
        return new ImageSpec(imageId, new Thumb4x3Size(width, fillColor, quality));
    }
    public static ImageSpec ofAspectFill(ImageId imageId, int scaleToWidth, int scaleToHeight, int fillColor, float quality) {
        return new ImageSpec(imageId, new AspectFillSize(scaleToWidth, scaleToHeight, fillColor, quality));
    }
    public static ImageSpec ofOriginal(ImageId imageId) {
        return new ImageSpec(imageId, new OriginalSize(10));
    }
    
    
    private final ImageId imageId;
    private final ImageSize size;
    
    public ImageSpec(ImageId imageId, ImageSize size) {
        this.imageId = imageId;
        this.size = size;
    }
    
    public ImageId getImageId() {
        return this.imageId;
    }
    
    public ImageSize getSize() {
        return this.size;
    }
    
    ImageSpec toOriginal() {
        // Keys by server size code, so different sizes that share a code map to the same original.
        // For example, sides 90 and 100 at screen scale 2 both become OriginalSize(3).
        return new ImageSpec(imageId, new OriginalSize(this.size.getSizeCode()));
    }
    
    @Override
    public String toString() {
        return "#<ImageSpec " + imageId + " " + size + ">";
    }

    /**
     * Two specs are equal if they have the same ImageId and ImageSize.
     */
    @Override
    public boolean equals(Object o) {
        // Both imageId and size must match, so each size of one image is a separate cache key.
        return (o instanceof ImageSpec && 
                this.imageId.equals(((ImageSpec)o).imageId) && 
                this.size.equals(((ImageSpec)o).size));
    }
    /**
     * ImageSpec hashes on its toString() value.
     */
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
    
    /**
     * Take the width and height of the thumbnail, and scale it according to the 
     * display scale of the screen.
     * @param width thumbnail width.
     * @param height thumbnail height.
     * @return a pair, with the scaled width, and the scaled height.
     */
    static Pair<Integer, Integer> scaledDimensions(int width, int height) {
        ImageProcessor imageProcessor = Platform.getImageProcessor();
        float screenScale = imageProcessor.getScale();
        // Screens below scale 1 are treated as scale 1, so dimensions are at most doubled.
        if (screenScale < 1f) {
            screenScale = 1f;
        }
        // With baseScale 1 the factor is 2/screenScale. Scale 1 gives 2x, scale 2 gives 1x, and
        // scale 3 turns width 150 into round(100) = 100.
        float finalScale = baseScale * 1f * 2f / screenScale;
        int scaledWidth = Math.round(width * finalScale);
        int scaledHeight = Math.round(height * finalScale);
        return new Pair<Integer, Integer>(scaledWidth, scaledHeight);
    }

}
