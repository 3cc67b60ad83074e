/*
 * A PhotoView that loads the original-size image for an ImageId through ImageRequest. The load
 * starts only once the view has a non-zero size, either from setImageId or from onSizeChanged.
 * imageLoadTask acts as an in-flight guard, so at most one request runs at a time. The callbacks
 * display partial and final bitmaps. On failure an error drawable is shown and the id is
 * forgotten.
 */
package com.mivevex.android.shared;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.image.ImageRequest;
import com.mivevex.shared.image.ImageSpec;
import com.mivevex.shared.util.BCLog;
import uk.co.senab.photoview.PhotoView;

public class BCPhotoView extends PhotoView implements ImageRequest.ImageRequestCallback {
    private ImageId imageId;
    private @Nullable ImageRequest imageLoadTask;

    public BCPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageId(ImageId imageId) {
        // The reference check covers two nulls and the same object; equals then handles distinct
        // instances, and a null new id differs from any non-null current id.
        if (imageId != this.imageId && (imageId == null || !imageId.equals(this.imageId))) {
            cancelLoad();
            this.imageId = imageId;
            loadImage();
        }
    }

    private void loadImage() {
        final int w = getWidth();
        final int h = getHeight();

        if (imageLoadTask != null) {
            // load in progress; wait for callback
            return;
        }

        if (w == 0 || h == 0) {
            // not laid out yet, or no space
            return;
        }

        // The previous bitmap is cleared before the null-id check, so a null id leaves the view
        // empty.
        setImageBitmap(null);

        if (imageId == null || imageId.numericId <= 0) {
            return;
        }

        // Always requests the original image, regardless of view size; size only gates when
        // loading starts.
        ImageSpec spec = ImageSpec.ofOriginal(imageId);
        imageLoadTask = new ImageRequest(spec, this);
        imageLoadTask.start();
    }

    public void cancelLoad() {
        if (imageLoadTask != null) {
            imageLoadTask.cancel();
            imageLoadTask = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize with an id set retries a load that setImageId skipped because the view had zero
        // size; loadImage returns early if a request is running.
        if (imageId != null) {
            loadImage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelLoad();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPartial(Object o) {
        setImageBitmap((Bitmap) o);
    }

    @Override
    public void onComplete(Object o) {
        setImageBitmap((Bitmap) o);
        imageLoadTask = null;
    }

    @Override
    public void onError(Throwable ex) {
        BCLog.UI.debug("image load failed", ex);
        // Besides showing the error image, this clears imageId, so calling setImageId again with
        // the same id starts a fresh load.
        setImageBitmapRaw(BitmapFactory.decodeResource(getResources(), R.drawable.photo_error));
        imageLoadTask = null;
    }

    /**
     * Calls the superclass setter directly and clears imageId, so a later setImageId with any
     * non-null id reloads.
     */
    public void setImageBitmapRaw(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        imageId = null;
    }
}
