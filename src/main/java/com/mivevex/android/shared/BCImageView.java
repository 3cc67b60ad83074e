/*
 * A view that fetches an image by id through an ImageRequest sized to its own laid-out dimensions,
 * optionally drawing a cached placeholder bitmap beneath it. Layout drives loading: onLayout marks
 * the view laid out and posts reloadRunnable, which calls loadImage and refreshPlaceholder.
 * loadImage starts at most one request at a time. The ImageRequestCallback methods show the
 * result, clear imageLoadTask and notify the LoadListener. Setting a new id cancels the current
 * request first, because loadImage does nothing while imageLoadTask is non-null.
 */
package com.mivevex.android.shared;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.image.ImageRequest;
import com.mivevex.shared.image.ImageSpec;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;
import com.mivevex.shared.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

public class BCImageView extends ViewGroup implements ImageRequest.ImageRequestCallback {
  private static final BCLog LOG = BCLog.UI;

  public interface LoadListener {
    /**
     * Notifies that an image request has finished, either successfully or with an error.
     *
     * @param view Reference to this BCImageView instance which is finishing the request, for the callback implementer's convenience.
     * @param ex Exception, if the request finished with an error; null if successful.
     */
    void onLoadFinished(BCImageView view, Throwable ex);
  }

  /**
   * Selects how onMeasure sizes the view and which ImageSpec loadImage builds.
   */
  private enum AspectRatioType {
    /** Sized explicitly in layout. */
    FIXED_SIZE,
    /** Fixed width, variable height. */
    FIXED_WIDTH
  }

  private final ImageView placeholderView;
  private final ImageView imageView;

  /**
   * Non-null only while a request is in flight; loadImage uses it as the "busy" flag and
   * onComplete clears it.
   */
  private @Nullable ImageRequest imageLoadTask;
  private LoadListener loadListener;

  private @Nullable ImageId imageId;
  /**
   * Set by onLayout once a non-zero size is assigned and cleared by setFixedWidthRatio; loadImage
   * does nothing until it is true.
   */
  private boolean laidOut = false;
  private AspectRatioType aspectRatioType = AspectRatioType.FIXED_SIZE;
  private float aspectRatio;
  private float cornerRadius;
  private int placeholderResId;
  /**
   * Set when a partial bitmap has been shown, so onComplete can skip the fade-in.
   */
  private boolean imageShown = false;

  /**
   * Posted from onLayout so that loading and placeholder rendering run after the current layout
   * pass, when getWidth and getHeight report the new size.
   */
  private final Runnable reloadRunnable = new Runnable() {
    @Override
    public void run() {
      loadImage();
      if (placeholderView != null) {
        refreshPlaceholder();
      }
    }
  };

  public BCImageView(Context context) {
    this(context, null);
  }

  public BCImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BCImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public BCImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BCImageView, defStyleAttr, defStyleRes);
    cornerRadius = a.getDimensionPixelSize(R.styleable.BCImageView_cornerRadius, 0);
    placeholderResId = a.getResourceId(R.styleable.BCImageView_placeholder, 0);
    a.recycle();

    // A default background is applied only when there are no rounded corners and no placeholder.
    if (cornerRadius == 0 && placeholderResId == 0) {
      setBackgroundColor(0x0A000000);
    }

    imageView = new ImageView(context);
    addView(imageView);

    if (placeholderResId == 0) {
      placeholderView = null;
    } else {
      placeholderView = new ImageView(getContext());
      // Index 0 puts the placeholder beneath imageView in drawing order, so a loaded image covers
      // it.
      addView(placeholderView, 0);
    }
  }

  public ImageId getImageId() {
    return imageId;
  }

  public float getCornerRadius() {
    return cornerRadius;
  }

  /**
   * Only the placeholder is re-rendered with the new radius; the image picks up the radius on its
   * next load.
   */
  public void setCornerRadius(float radius) {
    float oldRadius = cornerRadius;
    cornerRadius = radius;
    if (radius != oldRadius) {
      // A positive radius clears the background so that the rounded image or placeholder corners
      // are not drawn over a square fill.
      if (radius > 0) {
        setBackgroundColor(0);
      }
      refreshPlaceholder();
    }
  }

  public void setOnLoadListener(LoadListener cb) {
    loadListener = cb;
  }

  /**
   * Clearing laidOut makes loadImage wait for the layout pass that requestLayout triggers, since
   * the old size no longer matches the ratio.
   */
  public void setFixedWidthRatio(float ratio) {
    if (aspectRatioType != AspectRatioType.FIXED_WIDTH || ratio != aspectRatio) {
      aspectRatioType = AspectRatioType.FIXED_WIDTH;
      aspectRatio = ratio;
      laidOut = false;
      requestLayout();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    switch (aspectRatioType) {
      case FIXED_SIZE:
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        break;
      case FIXED_WIDTH:
        // Width must come from the parent and height must not be fixed, because height is derived
        // from width: width 300 with ratio 1.5 gives height 200.
        int wspec = MeasureSpec.getSize(widthMeasureSpec);
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        if (wmode == MeasureSpec.UNSPECIFIED) {
          throw new AssertionError("Cannot use BCImageView.AspectRatioType.FIXED_WIDTH without an explicit width defined in the layout");
        } else if (hmode == MeasureSpec.EXACTLY) {
          throw new AssertionError("Cannot use BCImageView.AspectRatioType.FIXED_WIDTH with an explicit height defined in the layout");
        }
        
        int width = wspec;
        int height = (int)(width / aspectRatio);
        setMeasuredDimension(width, height);
        break;
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Children are laid out and a reload is posted only when the bounds change and both sides are
    // non-zero.
    if (changed) {
      int h = b - t;
      int w = r - l;
      if (h != 0 && w != 0) {
        laidOut = true;
        imageView.layout(0, 0, w, h);
        if (placeholderView != null) {
          placeholderView.layout(0, 0, w, h);
        }

        post(reloadRunnable);
      }
    }
  }

  /**
   * An equal id is ignored, so rebinding the same id does not restart a load.
   */
  public void setImageId(ImageId imageId) {
    if (ObjectUtils.areEqual(imageId, this.imageId)) {
      return;
    }

    // Cancelling first clears imageLoadTask; otherwise loadImage would see a request in flight and
    // keep the old one.
    cancelLoad();
    this.imageId = imageId;
    loadImage();
  }

  private void loadImage() {
    if (!laidOut) { return; }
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

    // A missing or non-positive id clears the image without starting a request.
    if (imageId == null || imageId.numericId <= 0) {
      imageView.setImageBitmap(null);
      return;
    }

    ImageSpec spec = null;

    // A fixed-width view must have been measured to its ratio within 0.05, and the request
    // aspect-fills the exact size.
    if (aspectRatioType == AspectRatioType.FIXED_WIDTH) {
      float actualRatio = w / (float)h;
      if (Math.abs(actualRatio-aspectRatio) > 0.05) {
        throw new AssertionError("BCImageView with fixed width was sized with mismatched aspect ratio: " + aspectRatio + " expected; found " + actualRatio);
      }
      spec = ImageSpec.ofAspectFill(imageId, w, h, 0x19000000, 1.0f);
    } else if (w == h) { // square
      // Square views get a square or rounded spec using cornerRadius; for non-square views,
      // cornerRadius does not enter the spec.
      spec = ImageSpec.ofSquareOrRounded(imageId, w, cornerRadius, 0x19000000, 1.0f);
    } else if (Math.abs((w / (float)h) - (4.0/3)) < 0.05) {
      // 4:3 thumbnail
      spec = ImageSpec.ofThumb4x3(imageId, w, 0x19000000, 1.0f);
    } else {
      throw new AssertionError("BCImageView must have an externally-defined square or 4:3 aspect ratio. " + w + " x " + h);
    }

    // The image stays hidden at alpha 0 until onPartial or onComplete shows it.
    imageShown = false;
    imageView.setAlpha(0f);
    imageLoadTask = new ImageRequest(spec, this);
    imageLoadTask.start();
  }

  private void cancelLoad() {
    if (imageLoadTask != null) {
      imageLoadTask.cancel();
      imageLoadTask = null;
    }
  }

  /** Cancels any pending load and hides the current image without changing the image id. */
  public void clearImage() {
    cancelLoad();
    imageView.setAlpha(0f);
  }

  /**
   * Reloads after reattachment, since onDetachedFromWindow cancels any load in progress.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    loadImage();
  }

  @Override
  protected void onDetachedFromWindow() {
    cancelLoad();
    super.onDetachedFromWindow();
  }

  @Override
  public void onPartial(Object o) {
    imageView.setAlpha(1f);
    imageView.setImageBitmap((Bitmap)o);
    imageShown = true;
  }

  @Override
  public void onComplete(Object o) {
    // getStartedAt must be read before imageLoadTask is cleared below. A partial already shown, or
    // a request that finished within 100 units of its start, appears immediately; otherwise the
    // image fades in over 250 ms.
    if (imageShown || !DateUtils.isOlderThan(imageLoadTask.getStartedAt(), 100)) {
      // this was loaded synchronously, or partial request already finished; show immediately
      imageView.setAlpha(1f);
    } else {
      // this was probably loaded asynchronously; fade in
      imageView.setAlpha(0f);
      imageView.animate().setDuration(250).alpha(1).start();
    }

    imageView.setImageBitmap((Bitmap)o);
    imageLoadTask = null;

    if (loadListener != null) {
      loadListener.onLoadFinished(this, null);
    }
  }

  @Override
  public void onError(Throwable ex) {
    if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
      LOG.verbose("image load failed", ex);
    }

    // Cancels the request, clears imageLoadTask and hides the image before the listener is told of
    // the failure.
    clearImage();

    if (loadListener != null) {
      loadListener.onLoadFinished(this, ex);
    }
  }

  /**
   * Static, so every instance shares rendered placeholders; the key combines resource id, size and
   * radius.
   */
  private static final Map<String, Bitmap> placeholderCache = new HashMap<String, Bitmap>();


  private void refreshPlaceholder() {
    applyPlaceholder(this);
  }

  /** Loads and applies placeholder art for the given view. */
  private static void applyPlaceholder(BCImageView view) {
    int placeholderResId = view.placeholderResId;
    if (placeholderResId == 0) {
      if (view.placeholderView != null) {
        view.placeholderView.setImageBitmap(null);
      }

      // nothing to display
      return;
    }

    assert view.placeholderView != null;

    final int w = view.getWidth();
    final int h = view.getHeight();
    final float radius = view.getCornerRadius();

    if (w == 0 || h == 0) {
      // not laid out yet, or no space
      return;
    }

    // For example, resource 42 at 300x200 with radius 8 gives the key "42-300x200-r8.0".
    final String cacheKey = placeholderResId + "-" + w + "x" + h + "-r" + radius;
    Bitmap image = placeholderCache.get(cacheKey);
    if (image != null) {
      view.placeholderView.setImageBitmap(image);
      return;
    }

    LOG.debug("Generating placeholder bitmap", cacheKey);
    // On a cache miss the resource is decoded and then cropped and scaled to the view's size and
    // corner radius, so the cached bitmap matches the key.
    image = BitmapFactory.decodeResource(view.getResources(), view.placeholderResId);
    image = (Bitmap) Platform.getImageProcessor().cropAndScale(image, w, h, 0, 0, radius, 0x19000000, 1.0f);
    placeholderCache.put(cacheKey, image);
    view.placeholderView.setImageBitmap(image);
  }
}
