/*
 * Lets the user get an image either from a camera capture app or from a content picker, started
 * for result from an activity or fragment, and turns what comes back into a Bitmap handed to an
 * ImagePickerCallback. showImageSourcePicker either shows a chooser dialog or starts the single
 * available source through launchCamera or launchGallery, using the stored request codes.
 * getCameraImage and getPickedBitmap take the result back and post the decoding to the main
 * looper. The state shared across calls is outputUri, a FileProvider URI of a temp JPEG the camera
 * app writes into; it is carried across recreation by saveInstanceState and the Bundle
 * constructor, and cleared by deleteCameraOutputFile.
 */
package com.mivevex.android.shared.widget;

import com.mivevex.artistapp.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;


import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows user to take a picture with internal camera app, or select a picture
 * from the gallery.  Handles returning the bitmap to the caller.
 */
@SuppressWarnings("unused")
public class ImagePicker {

    /**
     * Single logger used by every method here, including the static helpers and the nested dialog.
     */
    private static final BCLog LOG = BCLog.UI;

    @Deprecated
    public ImagePicker() {
        // With no context, init cannot create a temp file, so outputUri stays null until
        // launchCamera creates one.
        init(null, null);
    }

    /**
     * ImagePicker helps retrieve images from camera app or gallery picker.
     * Supports resuming results after activity transitions and configuration changes.
     * @param context the activity or application context
     */
    public ImagePicker(Context context) {
        // No saved state is passed, so init creates a fresh temp output file at once, and
        // outputUri is set before any camera launch.
        init(context, null);
    }

    /**
     * ImagePicker helps retrieve images from camera app or gallery picker.
     * Supports resuming results after activity transitions and configuration changes.
     * @param context the activity or application context
     * @param savedInstanceState from a fragment/activity's onCreate method
     */
    public ImagePicker(Context context, Bundle savedInstanceState) {
        // If the Bundle holds the key written by saveInstanceState, the camera target from before
        // recreation is reused; otherwise a new temp file is created.
        init(context, savedInstanceState);
    }

    /**
     * Restoring has to come first: a new temp file is created only when no URI was restored, so
     * the camera result written before a configuration change is still found.
     */
    protected void init(Context context, Bundle savedInstanceState) {

        // Get the output file to store the image if we return from saved instance
        // state.
        if (savedInstanceState != null) {
            // getParcelable yields null when the key is absent, which is the case whenever
            // outputUri was null at save time.
            outputUri = savedInstanceState.getParcelable(KEY_OUTPUT_URI);
            if (outputUri != null) {
                LOG.debug("ImagePicker.init re-using temp output file uri", outputUri);
            } else {
                LOG.debug("ImagePicker.init no temp file uri found in instance state");
            }
        }

        // Else we weren't going to get a camera result, but we may be called
        // to resolve an image.
        if (outputUri == null && context != null) {
            try {
                // A failure here is only logged; outputUri stays null and launchCamera tries to
                // create the file again.
                createCameraOutputFile(context);
                LOG.debug("ImagePicker.init temp creating new output file uri", outputUri);
            } catch (IOException ex) {
                LOG.errorThrowable(ex);
            }
        }
    }

    /**
     * These label getters are public and not final, so a subclass can supply other string
     * resources; the chooser dialog uses them both for its item text and to tell clicks apart.
     */
    public int getTakePhotoLabelId() {
        return R.string.takePhoto;
    }

    public int getGalleryLabelId() {
        return R.string.chooseFromGallery;
    }

    public int getDeleteLabelId() {
        return R.string.deletePhoto;
    }

    public int getMessageResId() {
        return R.string.deletePhotoConfirm;
    }

    /**
     * An indefinite snackbar stays on screen until it is dismissed or replaced; a null window or
     * decor view silently shows nothing.
     */
    public void showNoCameraSnackbar(Window window) {
        if (window == null) {
            return;
        }
        View view = window.getDecorView();
        if (view != null) {
            Snackbar snack = Snackbar.make(view, R.string.noCamera, Snackbar.LENGTH_INDEFINITE);
            snack.show();
        }
    }

    /**
     * Same pattern as the camera snackbar, with the gallery message.
     */
    public void showNoGallerySnackbar(Window window) {
        if (window == null) {
            return;
        }
        View view = window.getDecorView();
        if (view != null) {
            Snackbar snack = Snackbar.make(view, R.string.noGallery, Snackbar.LENGTH_INDEFINITE);
            snack.show();
        }
    }

    /**
     * Result channel for both sources; onImageError receives a short text and a throwable that may
     * be null.
     */
    @SuppressWarnings("WeakerAccess")
    public interface ImagePickerCallback {
        void onImageReady(Bitmap bitmap);
        void onImageError(String info, Throwable t);
    }


    ////////////////////
    // MAIN ENTRY POINT
    ////////////////////

    private Uri outputUri;

    // saved instance keys
    private static final String KEY_OUTPUT_URI = "imagePickerOutputUri";
    // activity result request codes
    private int cameraRequestCode = 501;
    /**
     * Request codes are passed to startActivityForResult so the host's onActivityResult can tell
     * camera and gallery results apart.
     */
    private int galleryRequestCode = 502;
    /**
     * Never sent to another activity; showDeleteDialog calls onActivityResult directly with this
     * code, RESULT_OK and a null Intent.
     */
    private int deleteRequestCode = 503;

    // used in top level chooser dialog
    private boolean showDeleteOption;
    /**
     * Serves as the chooser dialog title and also as the title of the system chooser in
     * launchCamera and launchGallery, so it must be set before either launch runs.
     */
    private int titleResId;

    /**
     * Same as showImageSourcePicker with the delete option turned off.
     */
    public void showDefaultImageSourcePicker(BaseActivity parentActivity,
                                             BaseFragment arFragment,
                                             int titleResId) {
        showImageSourcePicker(parentActivity, arFragment, titleResId, false);
    }

    public void showImageSourcePicker(BaseActivity parentActivity,
                                      BaseFragment arFragment,
                                      int titleResId,
                                      boolean showDeleteOption) {
        this.showDeleteOption = showDeleteOption;
        boolean canCapture = ImagePicker.canCapture(parentActivity);
        boolean canPickImage = ImagePicker.canPickImage(parentActivity);
        // && binds tighter than ||: with both sources the chooser always shows; with one source it
        // shows only when delete is offered. Example: camera only and no delete gives false, so
        // the camera starts directly; camera only with delete gives true.
        boolean showImageSourceChooser = canCapture && canPickImage || (canCapture || canPickImage) && showDeleteOption;
        this.titleResId = titleResId;
        if (showImageSourceChooser) {
            // The dialog gets the host, fragment and picker through its constructor, not through
            // an arguments Bundle.
            new ImageSourcePickerDialog(parentActivity, arFragment,this)
                    .show(parentActivity.getFragmentManager(), "ImageSourcePickerDialog");
        }

        // If only one source (or no sources) is available, skip the chooser.
        else if (canCapture) {
            // Only reached when the chooser is skipped, so at most one source resolved and, if one
            // did, delete was not requested.
            launchCamera(parentActivity, arFragment);
        } else if (canPickImage) {
            launchGallery(parentActivity, arFragment);
        } else if (showDeleteOption) {
            // This can happen when showDelete is true but no sources are available.
            LOG.warn("ImagePicker showDelete option set w/o access to any image sources");
        }
    }

    /**
     * If we're brought back from the camera app, make sure the image Uri
     * gets returned to the activity after a config change.
     * @param outState passed from overridden onSaveInstanceState
     */
    public void saveInstanceState(Bundle outState) {
        // Writes only when non-null, so after a restore init finds either a valid URI or no key at
        // all.
        if (outputUri != null) {
            LOG.info("ImagePicker.onSaveInstanceState saving uri instance", outputUri);
            outState.putParcelable(KEY_OUTPUT_URI, outputUri);
        }
    }

    /**
     * Deletes the temp output through the content resolver and nulls outputUri, so the next camera
     * launch creates a new file.
     */
    public void cleanupCameraOutput(Context context) {
        LOG.debug("calling deleteCameraOutputFile (2)");
        deleteCameraOutputFile(context);
    }

    ////////////////////////////////////////
    // TOP-LEVEL CHOOSER
    ////////////////////////////////////////

    /**
     * Since there's more than one potential way to get an image, we prompt
     * with the top-level chooser.
     */
    public static class ImageSourcePickerDialog extends DialogFragment  {
        /**
         * Plain fields, not fragment arguments, so an instance recreated by the framework through
         * the no-arg constructor has all three null.
         */
        private final BaseActivity host;
        private final BaseFragment callback;
        private final ImagePicker picker;

        public ImageSourcePickerDialog(BaseActivity host, BaseFragment callback, ImagePicker picker) {
            this.host = host;
            this.callback = callback;
            this.picker = picker;
        }

        /**
         * DialogFragment needs a public no-arg constructor so the framework can recreate it after
         * a configuration change.
         */
        public ImageSourcePickerDialog() {
            this(null, null, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system (e.g. on rotation), it has no picker to choose for, so it goes.
            if (picker == null) {
                // Turning off dialog mode before dismissing means no dialog is built from the null
                // host and picker.
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            // Holds up to three labels: camera and gallery are always added, and delete only when
            // showDeleteOption is set.
            ArrayList<CharSequence> choices = new ArrayList<>(4);
            final CharSequence cameraLabel = host.getString(picker.getTakePhotoLabelId());
            final CharSequence galleryLabel = host.getString(picker.getGalleryLabelId());
            final CharSequence deleteLabel = host.getString(picker.getDeleteLabelId());
            choices.add(cameraLabel);
            choices.add(galleryLabel);
            if (picker.showDeleteOption) {
                choices.add(deleteLabel);
            }
            final CharSequence[] items = choices.toArray(new CharSequence[choices.size()]);
            // Clicks are matched by label text rather than by position, so one handler works with
            // or without the delete item; if two labels had the same text, the earlier branch
            // would win.
            builder.setTitle(picker.titleResId).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // Ignores out-of-range positions, such as negative button codes passed to the
                    // same listener type.
                    if (which < 0 || which >= items.length) {
                        return;
                    }

                    CharSequence choice = items[which];
                    LOG.debug("image picker choice: ", choice);

                    if (choice.equals(cameraLabel)) {
                        picker.launchCamera(host, callback);
                    } else if (choice.equals(galleryLabel)) {
                        picker.launchGallery(host, callback);
                    } else if (choice.equals(deleteLabel)) {
                        // Posting defers the confirmation dialog until after this click handler
                        // returns, and with it the dismiss below.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                picker.showDeleteDialog(host, callback);
                            }
                        });
                    }
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }

    /**
     * Asks for confirmation; on the positive button it reports the delete through a direct
     * onActivityResult call, preferring the fragment, so the handler there must accept a null
     * Intent for deleteRequestCode.
     */
    private void showDeleteDialog(BaseActivity activity, BaseFragment fragment) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(getMessageResId())
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (fragment != null) {
                        fragment.onActivityResult(deleteRequestCode, android.app.Activity.RESULT_OK, null);
                    } else {
                        activity.onActivityResult(deleteRequestCode, android.app.Activity.RESULT_OK, null);
                    }
                    dialog.cancel();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

    ////////////////////////////////////////
    // RETRIEVING PICKED IMAGE FROM GALLERY APP
    ////////////////////////////////////////

    private static boolean canPickImage(Context ctx) {
        // Checks that some activity handles GET_CONTENT for images; unlike launchGallery, no
        // CATEGORY_OPENABLE is added here.
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        return pickIntent.resolveActivity(ctx.getPackageManager()) != null;
    }

    /**
     * The resolve step is always posted to the main looper, so the callback fires later even when
     * this is called on the main thread, and all resolving work, network fetches included, runs on
     * that thread.
     */
    public void getPickedBitmap(final Context ctx,
                                final Intent returning,
                                final Integer imageMaxDimension,
                                final ImagePickerCallback ipCallback) {

        // Resolve on the context's main thread
        Handler uiThread = new Handler(ctx.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                resolvePickedBitmap(ctx, returning, imageMaxDimension, ipCallback);
            }
        });
    }

    /**
     * Picks a loading strategy from the returned URI's prefix: authority rewrite, direct stream
     * decode, or a MediaStore cursor lookup with stream and file-path fallbacks.
     */
    private void resolvePickedBitmap(final Context ctx,
                                     final Intent returning,
                                     final Integer imageMaxDimension,
                                     final ImagePickerCallback ipCallback) {

        Uri pickedUri = returning.getData();
        // A picker that returns RESULT_OK without data ends here with an error callback.
        if (pickedUri == null) {
            LOG.warn("ImagePicker.getPickedBitmap: got null from intent.getData", returning.toString());
            ipCallback.onImageError("No image selected.", null);
            return;
        }

        LOG.info("ImagePicker.getPickedBitmap attempting to resolve URI", pickedUri.toString());
        String pickedUriString = pickedUri.toString();
        // Rewrites the legacy gallery3d authority so that the rewritten URI then matches the
        // gallery3d check inside the cursor branch below; String.replace changes every occurrence
        // of the substring.
        if (pickedUriString.startsWith("content://com.android.gallery3d.provider")) {
            pickedUri = Uri.parse(pickedUriString.replace("com.android.gallery3d", "com.google.android.gallery3d"));
            LOG.info("ImagePicker.getPickedBitmap fixed URI with com.android");
        }
        else if (pickedUriString.startsWith("content://com.google.android.apps.photos.content")
                || pickedUriString.startsWith("file://")) {
            // Photos-app and file URIs are decoded straight from their stream at full size; a null
            // decode is turned into an error by deliver.
            LOG.info("ImagePicker.getPickedBitmap handling photos app or file system URI");
            // This path returns before the cursor block, so the camera temp file is not deleted
            // here.
            try {
                InputStream inputStream = ctx.getContentResolver().openInputStream(pickedUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                closeQuietly(inputStream);
                deliver(ipCallback, bitmap);
            } catch (FileNotFoundException ex) {
                ipCallback.onImageError("File not found", ex);
            }
            return;
        }

        // Asks for the file path column and the display name; the path serves as the last fallback
        // for local images.
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};  // get the column name to query the contentResolver
        Cursor cursor = ctx.getContentResolver().query(pickedUri, filePathColumn, null, null, null);

        // The finally block closes the cursor and deletes the camera temp output on every exit
        // from this try, successful or not.
        try {
            if (cursor == null) {
                LOG.info("ImagePicker.getPickedBitmap got null cursor for URI", pickedUri.toString());
                ipCallback.onImageError("No image found.", null);
                return;
            }

            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider lacks the DATA column.
                final int pathColumnIndex = cursor.getColumnIndex(filePathColumn[0]);

                // For gallery3d URIs the stream is first copied to a local file and decoded from
                // there by fetchBitmapFromUrl.
                if (pickedUri.toString().startsWith("content://com.google.android.gallery3d")) {
                    LOG.info("ImagePicker.getPickedBitmap processing Picasa URI");
                    int idx_name = cursor.getColumnIndex(filePathColumn[1]);
                    if (idx_name == -1) {
                        return;
                    }
                    // A fixed name, so each fetch overwrites the previous copy in the save
                    // directory.
                    String filename = "image_file_name.jpg";
                    Bitmap bmp = fetchBitmapFromUrl(ctx, filename, pickedUri);
                    if (bmp != null) {
                        LOG.info("ImagePicker.getPickedBitmap succceeded fetching Picasa URI");
                        ipCallback.onImageReady(bmp);
                    }
                } else {
                    // For content URIs, a direct stream decode is tried first;
                    // FileNotFoundException falls through to the cursor's file path.
                    if (pickedUri.getScheme().equals("content")) {
                        LOG.info("ImagePicker.getPickedBitmap processing local image URI (content:)");
                        try {
                            InputStream inputStream = ctx.getContentResolver().openInputStream(pickedUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            closeQuietly(inputStream);
                            LOG.info("ImagePicker.getPickedBitmap succeeded with local file (content:): URI");
                            deliver(ipCallback, bitmap);
                            return;
                        } catch (FileNotFoundException ex) {
                            LOG.info("ImagePicker.getPickedBitmap failed with local file (content:): trying old code", ex);
                        }
                    }

                    // If the above didn't work, fall back to the file path from the cursor.
                    LOG.info("ImagePicker.getPickedBitmap processing local image URI (other:)");
                    // Fallback for non-content schemes, or when opening the content stream failed.
                    String thePathOFPIcture = cursor.getString(pathColumnIndex);
                    LOG.debug("ImagePicker.getPickedBitmap found path", thePathOFPIcture);
                    if (thePathOFPIcture == null) {
                        LOG.info("ImagePicker.getPickedBitmap failed to open file (other:) from cursor");
                        ipCallback.onImageError("No file path available.", null);
                        return;
                    }
                    // BitmapFactory.decodeFile returns null for an unreadable or undecodable file,
                    // which deliver reports as an error.
                    Bitmap bmp = decodeFile(new File(thePathOFPIcture));
                    LOG.info("ImagePicker.getPickedBitmap succeeded with local file (other:): URI");
                    deliver(ipCallback, bmp);
                }
            } else {
                LOG.info("ImagePicker.getPickedBitmap got null cursor for URI", pickedUri.toString());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            // delete Uri from camera
            LOG.debug("calling deleteCameraOutputFile (1)");
            deleteCameraOutputFile(ctx);
        }
    }

    /**
     * Copies the URI's bytes into a file and decodes that file, returning null on a failure to
     * create the directory or on any Exception during copy or decode.
     */
    private static Bitmap fetchBitmapFromUrl(Context ctx, String filename, Uri uri) {

        File saveDir;
        String storageState = Environment.getExternalStorageState();
        // With external storage mounted, the copy goes into a subdirectory of its root; otherwise
        // it goes into the app's cache directory.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            LOG.error("ImagePicker.getBitmapFromURL using external storage:", uri.toString());
            saveDir = new File(Environment.getExternalStorageDirectory(), ".OCFL311");
        } else {
            LOG.error("ImagePicker.getBitmapFromURL using internal cache dir:", uri.toString());
            saveDir = ctx.getCacheDir();
        }
        if (!saveDir.exists()) {
            if (!saveDir.mkdirs()) {
                LOG.error("ImagePicker.getBitmapFromURL: error creating cache directory");
                return null;
            }
        }

        File file = new File(saveDir, filename);
        try {
            InputStream input = null;
            Bitmap bmp;
            // gallery3d URIs are opened through the content resolver; any other URI is fetched as
            // a java.net.URL stream.
            if ( uri.toString().startsWith("content://com.google.android.gallery3d")) {
                LOG.error("ImagePicker.getBitmapFromURL decoding Picasa bitmap:", uri.toString());
                input = ctx.getContentResolver().openInputStream(uri);
            } else {
                LOG.error("ImagePicker.getBitmapFromURL decoding other web bitmap:", uri.toString());
                input = new URL(uri.toString()).openStream();
            }
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
                // Copies until end of stream; an IOException here or from closing the output
                // reaches the outer catch and yields null.
                input.transferTo(output);
            } finally {
                closeQuietly(input);
                if (output != null) {
                    output.close();
                }
            }
            bmp = decodeFile(file);
            return bmp;
        } catch (Exception e) {
            LOG.error("ImagePicker.getBitmapFromURL: error decoding bitmap: " + e.getMessage(), e);
            return null;
        }
    }

    private static Bitmap decodeFile(File file) {

        // Decodes at full resolution with default options.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    ////////////////////////////////////////
    // RETRIEVING IMAGE FROM CAMERA APP
    ////////////////////////////////////////

    private static boolean canCapture(Context ctx) {
        // True when some activity can handle image capture; launchCamera repeats the same check
        // before starting.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        return (cameraIntent.resolveActivity(ctx.getPackageManager()) != null);
    }

    public void getCameraImage(final Context ctx,
                               final Integer imageMaxDimension,
                               final ImagePickerCallback ipCallback) {
        if (outputUri != null) {
            // Rebuilds the temp file from the external cache "images" directory and the URI's last
            // segment, relying on that segment being the file name createCameraOutputFile gave it.
            postCameraImage(ctx, outputUri, new File(new File(ctx.getExternalCacheDir(), "images"), outputUri.getLastPathSegment()), imageMaxDimension, ipCallback);
        } else {
            // The bare Exception carries only a stack trace for logging.
            ipCallback.onImageError("No camera temp file", new Exception());
        }
    }

    private static void postCameraImage(final Context ctx,
                                        final Uri outputUri,
                                        final File outputFile,
                                        final Integer imageMaxDimension,
                                        final ImagePickerCallback ipCallback) {

        // Process on the context's main thread
        Handler uiThread = new Handler(ctx.getMainLooper());
        // Posting makes delivery asynchronous and runs decoding on the context's main thread.
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                processCameraImage(ctx, outputUri, outputFile, imageMaxDimension, ipCallback);
            }
        });
    }

    /**
     * Decodes the camera output in two passes, bounds first and then pixels with a power-of-two
     * sample size, and deletes the temp file afterward; the bitmap is also returned for
     * synchronous callers.
     */
    public static Bitmap processCameraImage(final Context ctx,
                                            final Uri outputUri,
                                            final File outputFile,
                                            final Integer imageMaxDimension,
                                            final ImagePickerCallback ipCallback) {
        InputStream inputStream = null;
        // A null or non-positive limit falls back to 1000 pixels on the longer side.
        Integer imageMaxDimOverride = (imageMaxDimension != null && imageMaxDimension > 0) ? imageMaxDimension : 1000;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap;
        try {
            // first check the size so we can scale it down as required
            LOG.info("ImagePicker.getCameraImage uri:", outputUri);
            inputStream = openUriStream(ctx, outputUri);
            LOG.info("ImagePicker.getCameraImage input stream:", inputStream);
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);

            int imgHeight = opts.outHeight;
            int imgWidth = opts.outWidth;
            String imgType = opts.outMimeType;

            // Scaling is driven by the longer side, so portrait and landscape shots are treated
            // alike.
            int dimensionLimit = imgHeight > imgWidth ? imgHeight : imgWidth;
            int scale = 1;
            // Doubles scale while halving again would stay above the limit. Example: 4000x3000
            // with limit 1000: at scale 1, 4000/2=2000>1000 so scale becomes 2; then 4000/4=1000
            // is not greater, so it stops at 2 and decodes about 2000x1500.
            while (true) {
                double testScale = (dimensionLimit / (scale * 2.0d));
                if (testScale > imageMaxDimOverride) {
                    LOG.debug("ImagePicker.getCameraImage testing sample factor", scale, "at imageMaxDimension", testScale);
                    scale *= 2;
                } else {
                    break;
                }
            }
            LOG.info("ImagePicker.getCameraImage raw camera image info:", imgHeight, imgWidth, imgType);

            // Now fall through to normal image load with computed scale
            opts.inJustDecodeBounds = false;
            // Since scale is always a power of two, BitmapFactory uses it exactly rather than
            // rounding it down.
            if (scale > 1) {
                LOG.debug("ImagePicker.getCameraImage computed sample factor", scale);
                opts.inSampleSize = scale;
            }

            // The bounds pass has consumed the stream, so it is closed and reopened before the
            // real decode.
            inputStream.close();
            inputStream = openUriStream(ctx, outputUri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
            // A null bitmap means the data could not be decoded; the error is reported and the
            // finally block still deletes the temp file.
            if (bitmap == null) {
                ipCallback.onImageError("Can't decode file", null);
                return null;
            }
            LOG.debug("ImagePicker.getCameraImage bitmap from camera: " + bitmap.getWidth() + "x" + bitmap.getHeight(), "from uri", outputUri);
        } catch (IOException e) {
            ipCallback.onImageError("Can't read file", e);
            return null;
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the decode is retried once at double the sample size; when none
            // was set, the retry uses 2. Example: a first attempt at 2 retries at 4.
            System.gc();
            // Retry once with a doubled sample size.
            if (opts.inSampleSize > 0) {
                opts.inSampleSize *= 2;
            } else {
                opts.inSampleSize = 2;
            }
            opts.inJustDecodeBounds = false;
            LOG.info("ImagePicker.getCameraImage retrying at sample factor:", opts.inSampleSize);
            closeQuietly(inputStream);
            try {
                inputStream = openUriStream(ctx, outputUri);
                bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                LOG.debug("ImagePicker.getCameraImage bitmap from camera (second try): " + bitmap.getWidth() + "x" + bitmap.getHeight(), "from uri", outputUri);
            } catch (IOException e2) {
                ipCallback.onImageError("Can't read file", e2);
                return null;
            } catch (OutOfMemoryError e2) {
                LOG.error("ImagePicker.processImage: out of memory error (second try).", e2);
                ipCallback.onImageError("Out of memory", e2);
                return null;
            }
        }
        finally {
            closeQuietly(inputStream);
            if (outputFile != null) {
                LOG.info("Deleting camera upload temporary file", outputFile);
                if (!outputFile.delete()) {
                    LOG.warn("Failed to delete camera upload temporary file", outputFile);
                }
            }
        }
        // Reached only after a successful first or second decode; each failure path has already
        // returned.
        ipCallback.onImageReady(bitmap);
        return bitmap;
    }

    /**
     * content, file and android.resource URIs open through the ContentResolver; any other scheme
     * is fetched with java.net.URL.
     */
    private static InputStream openUriStream(Context ctx, Uri uri) throws IOException {
        InputStream inStream;
        String scheme = uri.getScheme();
        if ( scheme.equals("content") ||
                scheme.equals("file") ||
                scheme.equals("android.resource")) {
            inStream = ctx.getContentResolver().openInputStream(uri);
        } else {
            inStream = new URL(uri.toString()).openStream ();
        }
        return inStream;
    }

    /**
     * Turns a null decode result into an error callback, so callers need no null check of their
     * own.
     */
    private static void deliver(ImagePickerCallback ipCallback, Bitmap bitmap) {
        if (bitmap == null) {
            ipCallback.onImageError("Can't decode file", null);
        } else {
            ipCallback.onImageReady(bitmap);
        }
    }

    /**
     * Close failures are ignored on purpose, since they happen only after the bitmap is decoded or
     * the copy is done.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void launchCamera(BaseActivity parentActivity, BaseFragment arFragment) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            try {
                // A URI restored or created by init is reused; a new temp file is made only when
                // none exists.
                if (outputUri == null) {
                    // Store the value for a potential subsequent retrieval from a saved instance
                    createCameraOutputFile(parentActivity);
                }
                // EXTRA_OUTPUT asks the camera app to write the full image to this URI instead of
                // returning a small thumbnail in the result Intent.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                LOG.info("ImagePicker.takePhoto output file uri", outputUri);
            } catch (IOException ex) {
                // Without an output file nothing is started, and no snackbar is shown.
                LOG.errorThrowable(ex);
                return;
            }

            // Before Lollipop, grant write access to the output uri to every camera app explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                List<ResolveInfo> resInfoList = parentActivity.getPackageManager()
                        .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    parentActivity.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            // The chooser wraps the capture intent; the chooser intent is what gets started.
            cameraIntent = Intent.createChooser(cameraIntent, parentActivity.getString(titleResId));

            // Starting from the fragment when one is given makes the result arrive in that
            // fragment's onActivityResult rather than the activity's.
            if (arFragment != null) {
                arFragment.startActivityForResult(cameraIntent, cameraRequestCode);
            } else {
                parentActivity.startActivityForResult(cameraIntent, cameraRequestCode);
            }

        } else {
            LOG.warn("ImagePicker.takePhoto: no camera available or can't handle the intent (shouldn't get here)");
            showNoCameraSnackbar(parentActivity.getWindow());
        }
    }

    /**
     * Creates a uniquely named ImagePicker*.jpg in the external cache "images" directory and
     * exposes it through FileProvider; the authority built here must match a provider declared for
     * the app, or getUriForFile throws IllegalArgumentException.
     */
    private void createCameraOutputFile(Context ctx) throws IOException {
        File imagePath = new File(ctx.getExternalCacheDir(), "images");
        imagePath.mkdirs();
        // The mkdirs result is not checked; if the directory is missing, createTempFile throws
        // IOException to the caller.
        File tempImageOutputFile = File.createTempFile( "ImagePicker",  ".jpg", imagePath);
        outputUri = FileProvider.getUriForFile(ctx, Platform.getConfiguration().getPackageName() + ".ImagePicker.FileProvider", tempImageOutputFile);
        LOG.debug("ImagePicker.makeCameraOutputFile created camera output file ", outputUri);
    }

    /**
     * Deletes through the ContentResolver so the FileProvider URI is used directly; a count of 1
     * means one row or file was removed. outputUri is cleared either way, so the next launch makes
     * a fresh file.
     */
    private void deleteCameraOutputFile(Context ctx) {
        if (outputUri != null) {
            int count = ctx.getContentResolver().delete(outputUri, null, null);
            if (count == 1) {
                LOG.info("ImagePicker.deleteCameraOutputFile (2) deleted file for uri", outputUri);
            } else {
                LOG.info("ImagePicker.deleteCameraOutputFile (2) failed to delete file for uri", outputUri);
            }
            outputUri = null;
        }
    }

    ////////////////////////////////////////
    // RETRIEVING IMAGE FROM GALLERY APP
    ////////////////////////////////////////

    private void launchGallery(BaseActivity parentActivity, BaseFragment arFragment) {
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams, which the
        // resolvers above need.
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");
        // The same resolve check guards direct launches from showImageSourcePicker and picks from
        // the chooser dialog.
        if (pickIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            pickIntent = Intent.createChooser(pickIntent, parentActivity.getString(titleResId));
            if (arFragment != null) {
                arFragment.startActivityForResult(pickIntent, galleryRequestCode);
            } else {
                parentActivity.startActivityForResult(pickIntent, galleryRequestCode);
            }
        } else {
            LOG.warn("ImagePicker.selectImage: no image selecting activity available");
            showNoGallerySnackbar(parentActivity.getWindow());
        }
    }

}
