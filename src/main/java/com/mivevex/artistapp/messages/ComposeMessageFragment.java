/*
 * Builds the screen where the logged-in user writes a message to fans of the selected band, with
 * optional text, an optional image and a recipient filter. A FanFilter built from the band reports
 * recipient-count changes to this fragment as an Observer, and refreshRecipients redraws the
 * count, the filter description and the Post button. Attaching an image runs through an
 * ImagePicker: showImagePicker creates it, onActivityResult routes the result by request code into
 * the picker, and imagePickerCallback stores the bitmap, shows a scaled preview and drops the
 * picker. The fragment also implements ConfirmationDetails, supplying the message, image and
 * filter, and records metrics on view, on the first postable input and on cancel.
 */
package com.mivevex.artistapp.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.android.shared.widget.ImagePicker;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.FanFilter;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

public class ComposeMessageFragment extends BaseFragment implements MessageConfirmationDialogFragment.ConfirmationDetails, Observer {

    @BindView(R.id.band_photo)
    BCImageView mBandPhoto;
    @BindView(R.id.filter_description)
    TextView mFilterDescription;
    @BindView(R.id.message_text)
    EditText mMessageText;
    @BindView(R.id.image_preview)
    ImageView mImagePreview;
    @BindView(R.id.post)
    Button mPostButton;
    @BindView(R.id.recipient_count)
    TextView mRecipientCount;
    @BindView(R.id.recipient_updating)
    View mRecipientUpdating;
    @BindView(R.id.spinny)
    ModalSpinnyView mSpinny;

    /**
     * Non-null only from showImagePicker, or a state restore, until a result, callback or cancel
     * sets it back to null.
     */
    private ImagePicker imagePicker;
    /**
     * The full picked bitmap, not the scaled preview; getImage returns it and canPost counts it as
     * content.
     */
    private Bitmap attachedImage;
    private FanFilter filter;
    /**
     * Keeps MESSAGE_COMPOSE_START to at most one record per fragment instance.
     */
    private boolean messageTracked = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // ADJUST_RESIZE shrinks the window above the keyboard, and STATE_ALWAYS_VISIBLE asks for
        // the keyboard whenever the window takes focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.compose_message_fragment, container, false);
        ButterKnife.bind(this, root);

        Band band = User.getLoggedInSelectedBand();
        // The filter and the photo both need a band, so the method fails fast instead of
        // continuing with null.
        if (band == null) {
            throw new AssertionError("No selected band");
        }

        filter = new FanFilter(band);
        // Registering before the first refresh means every later count change calls update and
        // then refreshRecipients.
        filter.getRecipientCountObservable().addObserver(this);
        refreshRecipients();

        mBandPhoto.setImageId(band.getPhotoID());

        if (savedInstanceState != null) {
            LOG.debug("onCreateView with savedInstanceState");
            // A picker is rebuilt only from saved state. It must exist again before
            // onActivityResult delivers a result, because that method asserts it is non-null.
            imagePicker = new ImagePicker(getContext(), savedInstanceState);
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // let the image picker save its state; it is restored in onCreateView
        if (imagePicker != null) {
            imagePicker.saveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LOG.debug("onStart with image preview object", mImagePreview, "and text", mMessageText.getText());
        Metrics.record(Metrics.EventType.MESSAGE_COMPOSE_VIEW);
    }

    @Override
    public String getMessage() {
        return mMessageText.getText().toString();
    }

    @Override
    public Bitmap getImage() {
        return attachedImage;
    }

    @Override
    public void update(Observable o, Object arg) {
        refreshRecipients();
    }

    private void refreshRecipients() {
        // An update can arrive while the fragment has no activity; returning early avoids touching
        // views and getString without a context.
        if (getBaseActivity() == null) {
            return;
        }
        int recipientCount = filter.getRecipientCount();
        // A negative count means not known yet. For example, -1 hides the count and shows the
        // updating view with no text set; 0 shows the template with "0"; 1 shows the singular
        // string.
        mRecipientCount.setVisibility(recipientCount < 0 ? View.GONE : View.VISIBLE);
        mRecipientUpdating.setVisibility(recipientCount < 0 ? View.VISIBLE : View.GONE);
        if (recipientCount == 1) {
            mRecipientCount.setText(R.string.one_recipient);
        } else if (recipientCount >= 0) {
            String count = Platform.getLocalizer().formatNumber(recipientCount);
            mRecipientCount.setText(getString(R.string.recipient_count_template, count));
        }
        // Refreshed on every count change so the description always matches the filter's current
        // spec.
        mFilterDescription.setText(filter.getSpec().getDescription());

        updatePostButton();
    }

    @OnTextChanged(R.id.message_text)
    void onMessageTextChanged() {
        updatePostButton();
    }

    private void updatePostButton() {
        mPostButton.setEnabled(canPost());
        // record a message compose start event once, as soon as we can post - i.e. there is some input
        if (!messageTracked && canPost()) {
            Metrics.record(Metrics.EventType.MESSAGE_COMPOSE_START);
            messageTracked = true;
        }
    }

    /**
     * Posting needs text or an image, plus a count strictly above zero. For example, text "Hi"
     * with count -1 or 0 gives false, and text "Hi" with count 12 gives true.
     */
    private boolean canPost() {
        boolean hasMessage = mMessageText.getText().length() > 0;
        boolean hasImage = attachedImage != null;
        boolean hasRecipients = filter.getRecipientCount() > 0;
        return (hasMessage || hasImage) && hasRecipients;
    }

    @Override
    public FanFilter getFanFilter() {
        return filter;
    }

    @OnClick(R.id.filter_button)
    void onFilterClick() {
        RecipientFilterDialogFragment filterDialog = new RecipientFilterDialogFragment();
        filterDialog.show(getChildFragmentManager(), null);
    }

    @OnClick(R.id.attach_image_button)
    void onAttachImageClick() {
        // When an image is already attached, this behaves like tapping the preview and shows the
        // edit title.
        showImagePicker(attachedImage != null);
    }

    @OnClick(R.id.image_preview)
    void onImagePreviewClick() {
        showImagePicker(true);
    }

    // the ImagePickerCallback for imagePicker, which can be invoked by imagePicker.getCameraImage or getPickedBitmap
    private final ImagePicker.ImagePickerCallback imagePickerCallback = new ImagePicker.ImagePickerCallback() {
        @Override
        public void onImageReady(final Bitmap image) {
            // Bytes are scaled by 1e-6, so 8,294,400 bytes logs as 8.29 MB.
            LOG.debug(String.format("image heft: %.2f MB", image.getByteCount() * .000001d));
            attachedImage = image;
            updatePostButton();

            // size the preview to the message text's width, keeping the image's aspect ratio
            int desiredWidthPx = mMessageText.getWidth();
            if (desiredWidthPx == 0) {
                // the layout may not be measured yet; if so, use 2x the window width for sufficient resolution
                if (getContext() != null) {
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    // For example, widthPixels 1080 gives 2 × 1080 = 2160.
                    desiredWidthPx = (int) (2.0f * metrics.widthPixels);
                    LOG.debug("mImagePickerCallback using window size x2 because view is not ready to measure yet:", desiredWidthPx);
                } else {
                    desiredWidthPx = 700;
                }
            }
            // Multiplying in float before dividing keeps the fraction until the cast. For example,
            // width 1000 and a 4000×3000 image give 1000×3000/4000 = 750.
            int desiredHeightPx = (int) ( ((float) desiredWidthPx * image.getHeight() ) / image.getWidth() );
            Bitmap scaledImage = Bitmap.createScaledBitmap(image, desiredWidthPx, desiredHeightPx, true);
            LOG.debug("created thumb bitmap sized", scaledImage.getWidth(), scaledImage.getHeight());
            mImagePreview.setImageBitmap(scaledImage);
            mImagePreview.setVisibility(View.VISIBLE);
            // the picker is done; release it
            imagePicker.cleanupCameraOutput(getContext());
            imagePicker = null;
        }

        @Override
        public void onImageError(final String msg, final Throwable e) {
            // With no view the snackbar is skipped, but the picker is still released.
            if (getView() != null) {
                Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
            }
            imagePicker.cleanupCameraOutput(getContext());
            imagePicker = null;
        }
    };

    private void showImagePicker(boolean omitDetail) {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getContext());
        }
        // true selects edit_attached_image and false selects attach_an_image; the same flag is
        // also passed on to the picker.
        final int detailTitleResId = omitDetail ? R.string.edit_attached_image : R.string.attach_an_image;
        imagePicker.showImageSourcePicker(getBaseActivity(), this, detailTitleResId, omitDetail);
    }

    // forwards the image picker's results to imagePicker
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED) {
            imagePicker.cleanupCameraOutput(getContext());
            imagePicker = null;
            return;
        }

        if (imagePicker == null) {
            throw new AssertionError("Image picker completed but mImagePicker is null");
        }
        // Codes 502 and 501 hand the work to the picker, which reports back through
        // imagePickerCallback, and that callback releases the picker. Code 503 removes the
        // attachment here and releases the picker directly.
        switch (requestCode) {
            case 502:
                imagePicker.getPickedBitmap(getActivity(), data, 4096, imagePickerCallback);
                break;
            case 501:
                imagePicker.getCameraImage(getActivity(), 4096, imagePickerCallback);
                break;
            case 503:
                // Clearing the bitmap may leave nothing to post, so the button state is
                // recomputed.
                attachedImage = null;
                mImagePreview.setVisibility(View.GONE);
                updatePostButton();
                imagePicker.cleanupCameraOutput(getContext());
                imagePicker = null;
                break;
            default:
                // The picker is released before the throw so no path leaves it set.
                imagePicker.cleanupCameraOutput(getContext());
                imagePicker = null;
                throw new AssertionError("Unexpected request code from image picker: " + requestCode);
        }
    }

    @OnClick(R.id.post)
    void onPostClick() {
        MessageConfirmationDialogFragment confirmationDialog = new MessageConfirmationDialogFragment();
        // Makes this fragment, which implements ConfirmationDetails, the dialog's target.
        confirmationDialog.setTargetFragment(this, 0);
        confirmationDialog.show(getParentFragmentManager(), "confirmation");
    }

    @OnClick(R.id.cancel)
    void onCancelClick() {
        // The abandon event is recorded only when there was postable content at cancel; the host
        // activity is then finished either way.
        if (canPost()) {
            Metrics.record(Metrics.EventType.MESSAGE_COMPOSE_ABANDON);
        }
        getActivity().finish();
    }
}
