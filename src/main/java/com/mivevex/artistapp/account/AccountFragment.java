/*
 * Shows and edits the account settings of the logged-in user's selected band: name, photo, bio,
 * location, genre, tags and web sites. When the activity is created it fills the views from the
 * band's cached settings, registers as an observer of the sync controller and starts a sync;
 * update() then refreshes the views and enables the settings rows. Each edit opens a dialog whose
 * target request code selects the presenter or controller built in createPresenter or
 * createController. That object sends an update-settings request on an AsyncTask and, on success,
 * writes the new value into currentBand or currentSettings and into the matching view. Photo
 * changes arrive as activity results, which are held in the pending fields until the views are
 * bound, and then run ImageUploadTask or ImageDeleteTask.
 */
package com.mivevex.artistapp.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.SecretSettingsActivity;
import com.mivevex.android.shared.gallery.ImageGalleryActivity;
import com.mivevex.android.shared.location.Location2;
import com.mivevex.android.shared.location.LocationSearchDialogFragment;
import com.mivevex.android.shared.widget.ConfigurationDialogFragment;
import com.mivevex.android.shared.widget.EditTextDialogFragment;
import com.mivevex.android.shared.widget.ImagePicker;
import com.mivevex.android.shared.widget.ListDialogFragment;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.android.shared.widget.SecretTapListener;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.RootTabActivity;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.Settings;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.image.ImageUtils;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

/**
 * The interfaces let the dialogs this fragment opens ask it for their presenters and controllers,
 * let the photo view report when a load ends, and let the sync controller notify it through
 * update().
 */
public class AccountFragment extends TabPageFragment implements BCImageView.LoadListener, LocationSearchDialogFragment.ControllerFactory, ConfigurationDialogFragment.ConfigurationTargetFragment, EditTextDialogFragment.EditTextTargetFragment, ListDialogFragment.ControllerProvider, Observer {
    /**
     * The upload in flight, if any. uploadBandPhoto cancels the one held here before starting a
     * new one, and onUploadFinished sets it back to null.
     */
    private ImageUploadTask imageUploadTask;
    /**
     * The delete in flight, if any, handled with the same cancel-then-replace pattern as
     * imageUploadTask and cleared in onDeleteFinished.
     */
    private ImageDeleteTask imageDeleteTask;
    /**
     * Created lazily in showPhotoPicker, or rebuilt from saved state in onCreateView. It is set to
     * null after a cancelled result or once a 501 or 502 result has been handed to it, and those
     * two branches need it to be non-null.
     */
    private ImagePicker photoPicker;
    /**
     * Set in onActivityCreated from the logged-in user's selected band. Every save path reads its
     * ID, and refreshViews throws if it is still null.
     */
    Band currentBand;
    /**
     * Cached settings of currentBand. Successful saves update it in place, so the views and the
     * cache agree without waiting for another sync.
     */
    Settings currentSettings;
    /**
     * These three fields hold one activity result that arrived while mSettingsPanel was still
     * null. A second early result overwrites the first.
     */
    private int pendingRequestCode;
    private int pendingResultCode;
    /**
     * onResume treats a non-null value here as the sign that a result is waiting to be replayed.
     */
    private Intent pendingData;
    @BindView(R.id.settings_add_photo)
    Button mAddPhoto;
    @BindView(R.id.app_version_number)
    TextView mAppVersion;
    @BindView(R.id.settings_photo)
    BCImageView mPhoto;
    @BindView(R.id.settings_name_label)
    TextView mNameLabel;
    @BindView(R.id.settings_name)
    TextView mNameValue;
    @BindView(R.id.settings_user_value)
    TextView mUsernameValue;
    @BindView(R.id.settings_genre_item)
    View mGenreItem;
    @BindView(R.id.settings_genre)
    TextView mGenreValue;
    @BindView(R.id.settings_tags_item)
    View mTagsItem;
    @BindView(R.id.settings_tags)
    TextView mTagsValue;
    @BindView(R.id.settings_location)
    TextView mLocationValue;
    @BindView(R.id.settings_switch)
    Button mSwitchBandButton;
    @BindView(R.id.settings_bio)
    TextView mBioValue;
    @BindView(R.id.settings_sites)
    TextView mSitesValue;
    @BindView(R.id.settings_bio_hint)
    View mBioHint;
    @BindView(R.id.settings_photo_spinny)
    ProgressBar mPhotoSpinny;
    @BindView(R.id.settings_scroller)
    ScrollView mSettingsScroller;
    @BindView(R.id.spinny)
    ModalSpinnyView mSpinny;

    /**
     * Besides being the root whose subtree setEditable enables or disables, its null state tells
     * onActivityResult whether ButterKnife has bound the views yet.
     */
    @BindView(R.id.settings_panel)
    View mSettingsPanel;

    /**
     * Gates the client-side limits. When true, names need at least 1 character, names and bios are
     * capped at the SettingsModule maximums, and photos are checked for minimum size and aspect;
     * when false, the presenters report 0 for those limits and the photo checks are skipped.
     */
    private static boolean enforceLimits = true;

    /**
     * Only binds views and sets up listeners and the picker. Filling the views with band data
     * waits for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account, container, false);

        ButterKnife.bind(this, root);
        // Lets onLoadFinished hide mPhotoSpinny once updatePhotoViews has started loading a new
        // image.
        mPhoto.setOnLoadListener(this);

        // Taps on the username open the secret settings activity.
        new SecretTapListener(mUsernameValue, 3, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getContext(), SecretSettingsActivity.class));
            }
        });

        // A picker whose state was written in onSaveInstanceState is rebuilt here. This lets a
        // camera or picked-image result delivered after the fragment is recreated still find a
        // picker instead of being dropped at the null check in handleActivityResult.
        if (savedInstanceState != null) {
            photoPicker = new ImagePicker(getContext(), savedInstanceState);
        }

        return root;
    }

    /**
     * The picker's state goes into the same bundle that the ImagePicker constructor in
     * onCreateView reads back. It is written only while a picker exists, that is, from the time a
     * source picker is shown until its result is consumed or cancelled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoPicker != null) {
            photoPicker.saveInstanceState(outState);
        }
    }

    // Processes an activity result that arrived before the view was inflated.
    @Override
    public void onResume() {
        super.onResume();
        // handleActivityResult clears the pending fields before anything else, so a replayed
        // result runs once even if handling returns early.
        if (pendingData != null) {
            handleActivityResult(pendingRequestCode, pendingResultCode, pendingData);
        }
    }

    /**
     * The observer is removed before the view goes away. Otherwise a later sync would call
     * update(), which redraws views and walks mSettingsPanel.
     */
    @Override
    public void onDestroyView() {
        SyncController.getInstance().getSyncObservable().deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Records an account-view metric each time this tab page is shown, not only when the view is
     * first created.
     */
    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        Metrics.record(Metrics.EventType.ACCOUNT_VIEW);
    }

    /**
     * Order matters here. The user and band are validated first, cached settings are drawn, the
     * observer is registered before the sync starts so update() sees its outcome, and the rows
     * stay disabled until then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LOG.info("AccountFragment.onActivityCreated");

        // Without a view, none of the bound widgets below can be touched, so setup is skipped.
        if (getView() == null) {
            return;
        }
        // Without a logged-in user, log out and go back to the login screen.
        User loggedInUser = User.getLoggedInUser();
        if (loggedInUser == null) {
            Login.getInstance().logout();
            ArtistApp.getInstance().showLoginActivity(getActivity());
            return;
        }
        mUsernameValue.setText(loggedInUser.getName());
        mSitesValue.setHorizontallyScrolling(true);

        // A user with no selected band is treated like a missing login, because every edit below
        // needs currentBand.
        currentBand = loggedInUser.getSelectedBand();
        if (currentBand == null) {
            Login.getInstance().logout();
            ArtistApp.getInstance().showLoginActivity(getActivity());
            return;
        }
        // Labels have no genre or tags, so those rows are hidden and the name row gets the label
        // wording.
        if (currentBand.isLabel()) {
            mGenreItem.setVisibility(View.GONE);
            mTagsItem.setVisibility(View.GONE);
            mNameLabel.setText(R.string.label_name_colon);
        }
        // Showing the cached settings at once keeps the page from being blank while the sync runs.
        currentSettings = currentBand.getSettings();
        refreshViews();

        SyncController.getInstance().getSyncObservable().addObserver(this);

        mSwitchBandButton.setVisibility(loggedInUser.canSwitchBands() ? View.VISIBLE : View.GONE);
        // Rows stay disabled until the next update() call, so nothing is edited against settings
        // that are about to be replaced.
        setEditable(false);
        // The modal spinner starts hidden. Only the photo tasks show it.
        setBusy(false);

        loadSettings();

        mAppVersion.setText(getString(R.string.version_template, "1.0.16", 211053));
    }

    @Override
    public String getTitle() {
        return ArtistApp.getInstance().getString(R.string.account_page_title);
    }

    /**
     * Request code 1 must match the NameEditor case in createPresenter. Labels get their own
     * dialog title.
     */
    @OnClick
    void onNameClick() {
        EditTextDialogFragment.EditTextDialogBuilder builder = new EditTextDialogFragment.EditTextDialogBuilder(
            currentBand.isLabel() ? R.string.settings_edit_label_name_title : R.string.settings_edit_name_title)
            .setLayoutId(R.layout.edit_text_dialog_fragment)
            .setText(currentBand.getName());
        builder.show(getFragmentManager(), this, 1);
    }

    @OnClick
    void onPhotoClick() {
        handlePhotoTap();
    }

    /**
     * Request code 2 selects BioEditor in createPresenter, and the dialog starts with the cached
     * bio text.
     */
    @OnClick
    void onBioClick() {
        EditTextDialogFragment.EditTextDialogBuilder builder = new EditTextDialogFragment.EditTextDialogBuilder(
            R.string.settings_edit_bio_title)
            .setLayoutId(R.layout.edit_text_dialog_fragment)
            .setText(currentSettings.getBio());
        builder.show(getFragmentManager(), this, 2);
    }

    @OnClick
    void onLocationClick() {
        showLocationSearch();
    }

    @OnClick
    void onGenreClick() {
        showGenrePicker();
    }

    /**
     * Request code 3 yields a TagsEditor only because this builder produces a TagsDialogFragment.
     * The genre ID is passed so the dialog can work with the current genre.
     */
    @OnClick
    void onTagsClick() {
        TagsDialogFragment.TagsDialogBuilder builder = new TagsDialogFragment.TagsDialogBuilder(
            R.string.settings_edit_tags_title)
            .setGenreId((int) currentSettings.getGenreID())
            .setTagText(currentSettings.getTagList())
            .setMessage(getString(R.string.settings_tags_message));
        builder.showForResult(getFragmentManager(), this, 3);
    }

    @OnClick
    void onSitesClick() {
        showSitesEditor();
    }

    /**
     * The metric is recorded before navigation, so the tap is counted even if the next screen
     * fails to open.
     */
    @OnClick
    void onPushNotificationsClick() {
        Metrics.record(Metrics.EventType.ACCOUNT_PUSH_NOTIFICATIONS_TAP);
        ArtistApp.getInstance().showPushNotifications(getActivity());
    }

    @OnClick
    void onProClick() {
        Metrics.record(Metrics.EventType.ACCOUNT_PRO_TAP_ANDROID);
        ArtistApp.getInstance().showProInfo(getActivity());
    }

    @OnClick
    void onLogoutClick() {
        showLogoutConfirm();
    }

    @OnClick
    void onSwitchBandClick() {
        ArtistApp.getInstance().showBandSwitcher(getActivity(), false);
    }

    @OnClick
    void onLegalClick() {
        ArtistApp.getInstance().showLegal(getActivity());
    }

    /**
     * Every notification from the sync observable must carry a SyncController.SyncResult, because
     * data is cast without a check.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Refresh the views when a successful sync changed the band's data.
        SyncController.SyncResult result = (SyncController.SyncResult) data;
        // Views are redrawn only after a sync that succeeded and changed something. A failed or
        // unchanged sync leaves the cached values on screen.
        if (result.error == null && result.didChange) {
            currentSettings = currentBand.getSettings();
            refreshViews();
        }
        // The sync started by loadSettings has ended, so the rows can be edited.
        setEditable(true);
    }

    /**
     * Enables or disables the rows of the settings panel, so that nothing is edited while the
     * settings are loading.
     */
    private void setEditable(boolean editable) {
        setEnabled(mSettingsPanel, editable);
    }

    /**
     * Walks the tree depth-first, because enabling or disabling a ViewGroup in Android does not
     * change its children. Each descendant, including nested groups, gets the same state.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Animated show or hide of the modal spinner. It is used here only to hide it at start, while
     * the photo tasks call mSpinny directly.
     */
    private void setBusy(boolean busy) {
        if (busy) {
            mSpinny.show(true);
        } else {
            mSpinny.hide(true);
        }
    }

    /**
     * The settings come with the band sync, so a fresh sync loads them; update() then shows them
     * and makes the rows editable.
     */
    private void loadSettings() {
        SyncController.getInstance().syncNow();
    }

    /**
     * The bio counts as empty after trimming, so a bio of only spaces or newlines shows the hint
     * row instead of blank text.
     */
    private void updateBioVisibility() {
        if (! mBioValue.getText().toString().trim().isEmpty()) {
            mBioValue.setVisibility(View.VISIBLE);
            mBioHint.setVisibility(View.GONE);
        }
        else {
            mBioValue.setVisibility(View.GONE);
            mBioHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-private and final, and also called after a genre save. getTagList must not return
     * null; an empty string means no tags.
     */
    final void updateTagsDisplay() {
        String tagStr = currentSettings.getTagList();
        // A null text leaves the TextView empty, so the hint is shown. The hint is one ellipsized
        // line, while real tags may wrap over several lines.
        if (tagStr.isEmpty()) {
            tagStr = null;
        }
        mTagsValue.setText(tagStr);
        // The hint comes from the current genre ID, so after a genre change the next call shows
        // that genre's hint.
        String hint = Genre.getTagsHint((int) currentSettings.getGenreID());
        LOG.info("setting hints", hint, "for tags", tagStr);
        if (tagStr == null) {
            mTagsValue.setHint(hint);
            mTagsValue.setSingleLine(true);
            mTagsValue.setEllipsize(TextUtils.TruncateAt.END);
        }
        else {
            mTagsValue.setHint(null);
            mTagsValue.setSingleLine(false);
            mTagsValue.setEllipsize(null);
        }
    }

    private String[] normalizeSiteUrls(String[] in) {
        int len = in.length;
        for (int i = 0; i < len; i++) {
            String url = in[i];
            if ((! url.contains("http://")) && (! url.contains("https://"))) {
                LOG.info("cleaned url", url);
                in[i] = "http://" + url;
            }
        }
        return in;
    }

    /**
     * Callers must have set both currentBand and currentSettings; otherwise it throws. It redraws
     * every row from those two objects.
     */
    private void refreshViews() {
        if ((currentBand == null) || (currentSettings == null)) {
            throw new AssertionError("null band or settings in AccountFragment");
        }
        mNameValue.setText(currentBand.getName());
        updatePhotoViews();
        int genreId = (int) currentSettings.getGenreID();
        mBioValue.setText(currentSettings.getBio());
        updateBioVisibility();
        mLocationValue.setText(currentSettings.getLocation());
        // An unknown genre ID leaves whatever genre text the row already shows.
        Genre genre = Genre.getGenre(genreId);
        if (genre != null) {
            mGenreValue.setText(genre.toString());
        }
        updateTagsDisplay();
        // getSites must not return null. Each site is shown on its own line, the same format the
        // sites save path writes.
        mSitesValue.setText(TextUtils.join("\n", currentSettings.getSites()));
    }


    /**
     * Confirming logs out and opens the login activity. The cancel button's empty listener just
     * lets the dialog close.
     */
    private void showLogoutConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setMessage(R.string.settings_logout_confirm)
                .setPositiveButton(R.string.settings_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Login.getInstance().logout();
                        ArtistApp.getInstance().showLoginActivity(getActivity());
                    }
                })
                .setNegativeButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }


    /**
     * With no photo, the tap goes straight to choosing a source to add one. With a photo, the
     * gallery opens, and its replace or delete result comes back as request code 200.
     */
    private void handlePhotoTap() {
        if (currentBand.getPhotoID() == null) {
            showPhotoPicker();
        } else {
            openPhotoGallery();
        }
    }

    /**
     * Request code 200 must match the gallery case in handleActivityResult.
     */
    private void openPhotoGallery() {
        Intent galleryIntent = ImageGalleryActivity.createSingleImageIntent(
            getContext(), getString(R.string.settings_gallery_label), currentBand.getPhotoID(), true, true);
        startActivityForResult(galleryIntent, 200);
    }

    /**
     * Does nothing when no BaseActivity is attached. An existing picker is reused, so state
     * restored in onCreateView is kept.
     */
    private void showPhotoPicker() {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        if (photoPicker == null) {
            photoPicker = new ImagePicker(getContext());
        }
        photoPicker.showImageSourcePicker(activity, this,
            currentBand.isLabel() ? R.string.add_label_photo_title : R.string.add_artist_photo_title,
            false);
    }


    // Processes an activity result, either right away or once the view has been inflated.
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Clearing the pending result first means neither the cancel path nor the no-view path can
        // leave it to be replayed again on the next onResume.
        clearPendingState();
        // A cancel for any request code drops the picker, so the next photo tap builds a fresh
        // one.
        if (resultCode == Activity.RESULT_CANCELED) {
            LOG.info("AccountFragment.onActivityResult: cancelled, ignoring");
            photoPicker = null;
            return;
        }
        // Without a view, a non-cancelled result is dropped here, since each branch below updates
        // views or shows a Snackbar on them.
        if (getView() == null) {
            return;
        }

        switch (requestCode) {
            case 200:
                // The gallery reports what the user chose: replace the photo through the picker,
                // or delete it. Any other result code that is not a cancel is an assertion
                // failure.
                switch (resultCode) {
                    case ImageGalleryActivity.RESULT_REPLACE:
                        showPhotoPicker();
                        break;
                    case ImageGalleryActivity.RESULT_DELETE:
                        deleteBandPhoto();
                        break;
                    default:
                        throw new AssertionError("Unknown result code from image gallery: " + resultCode);
                }
                break;
            // Results with code 501 are handled as camera captures. The picker, which must have
            // come from showPhotoPicker or saved state, turns them into a bitmap for
            // uploadBandPhoto.
            case 501:
                if (photoPicker == null) {
                    LOG.error("AccountFragment.onActivityResult: unexpected missing image picker on take picture success");
                    return;
                }
                LOG.info("AccountFragment.onActivityResult: take photo success");
                photoPicker.getCameraImage(getActivity(), null, new ImagePicker.ImagePickerCallback() {
                    @Override
                    public void onImageReady(Bitmap bitmap) {
                        LOG.debug("AccountFragment.onActivityResult: photo taken, size:", bitmap.getWidth(), bitmap.getHeight());
                        uploadBandPhoto(bitmap);
                    }

                    @Override
                    public void onImageError(String errMessage, Throwable exception) {
                        Snackbar.make(getView(), "Problem accessing camera image", Snackbar.LENGTH_INDEFINITE).show();
                    }
                });
                // The picker reference is dropped once the request is handed off. The callback
                // does not use it, and the next photo tap starts a new picker.
                photoPicker = null;
                break;
            case 502:
                if (photoPicker == null) {
                    LOG.error("AccountFragment.onActivityResult: unexpected missing image picker on select image success");
                    return;
                }
                LOG.info("AccountFragment.onActivityResult: select image success");
                // Unlike the camera branch, a picked image needs the result intent, which is
                // passed on to the picker.
                photoPicker.getPickedBitmap(getActivity(), data, null, new ImagePicker.ImagePickerCallback() {
                    @Override
                    public void onImageReady(Bitmap bitmap) {
                        LOG.debug("AccountFragment.onActivityResult: selected image, size:", bitmap.getWidth(), bitmap.getHeight());
                        uploadBandPhoto(bitmap);
                    }

                    @Override
                    public void onImageError(String errMessage, Throwable exception) {
                        Snackbar.make(getView(), "Problem accessing image", Snackbar.LENGTH_INDEFINITE).show();
                    }
                });
                photoPicker = null;
                break;
            // Code 503 deletes the band photo directly, without the gallery.
            case 503:
                deleteBandPhoto();
                break;
            default:
                LOG.warn("AccountFragment: unexpected activity requestCode", requestCode);
        }
        pendingRequestCode = 0;
        pendingResultCode = 0;
        pendingData = null;
    }

    /**
     * Resets the three pending fields, so onResume sees no waiting result.
     */
    private void clearPendingState() {
        pendingRequestCode = 0;
        pendingResultCode = 0;
        pendingData = null;
    }

    /**
     * Client-side checks run first, then any upload in flight is cancelled and a new
     * ImageUploadTask is started. For example, a 1200 by 800 bitmap passes the size check when
     * PHOTO_MIN_DIM is at most 800, and gives an aspect of 1.5, which must lie between
     * PHOTO_MIN_ASPECT and PHOTO_MAX_ASPECT.
     */
    private void uploadBandPhoto(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (enforceLimits) {
            // check image size
            if ((width < SettingsModule.PHOTO_MIN_DIM) || (height < SettingsModule.PHOTO_MIN_DIM)) {
                showSettingsError(SettingsModule.SettingsExceptionType.BioImageDimensionTooSmall);
                return;
            }
        }
        // The cast to float keeps the fraction; integer division would turn 1200 / 800 into 1.
        float aspect = (float) width / height;
        if (enforceLimits) {
            if ((aspect < SettingsModule.PHOTO_MIN_ASPECT) || (aspect > SettingsModule.PHOTO_MAX_ASPECT)) {
                showSettingsError(SettingsModule.SettingsExceptionType.BioImageBadAspect);
                return;
            }
        }
        if (imageUploadTask != null) {
            imageUploadTask.cancel(true);
        }
        imageUploadTask = new ImageUploadTask(bitmap);
        // execute() uses AsyncTask's default serial executor, so upload and delete tasks run one
        // after another, not side by side with each other.
        imageUploadTask.execute(new Void[0]);
    }

    /**
     * Reached from the gallery's delete choice and from request code 503. Any delete in flight is
     * cancelled before the new one starts.
     */
    private void deleteBandPhoto() {
        if (imageDeleteTask != null) {
            imageDeleteTask.cancel(true);
        }
        imageDeleteTask = new ImageDeleteTask();
        imageDeleteTask.execute(new Void[0]);
    }


    /**
     * Results are handled at once when the views are bound. Otherwise they wait in the pending
     * fields for onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.info("AccountFragment.onActivityResult", requestCode, resultCode, data);

        // If the view hasn't been inflated yet, keep the result and process it later.
        if (mSettingsPanel == null) {
            pendingRequestCode = requestCode;
            pendingResultCode = resultCode;
            pendingData = data;
            LOG.warn("AccountFragment.onActivityResult: saving info for restart", requestCode);
        }
        else {
            LOG.warn("AccountFragment.onActivityResult: processing synchronously", requestCode);
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The image ID is set only when it differs from what the view already holds, so refreshing an
     * unchanged photo does not reload it or show the spinner again. The spinner shown here is
     * hidden in onLoadFinished when loading ends.
     */
    private void updatePhotoViews() {
        // The width ratio and the button text are reset on every call, because both depend on the
        // band, which can switch between having a photo and not.
        ImageId imageID = currentBand.getPhotoID();
        mPhoto.setFixedWidthRatio(currentBand.getPhotoDisplayAspectRatio());
        // change text of Add|Change button based on artist|label
        mAddPhoto.setText(currentBand.isLabel() ? R.string.settings_add_photo_label : R.string.settings_add_photo);
        if (imageID == null) {
            mAddPhoto.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.GONE);
            mPhotoSpinny.setVisibility(View.GONE);
        } else {
            mAddPhoto.setVisibility(View.GONE);
            mPhoto.setVisibility(View.VISIBLE);
            // When the view already holds this image ID, it is not reloaded and the spinner is not
            // shown again.
            if (! imageID.equals(mPhoto.getImageId())) {
                mPhotoSpinny.setVisibility(View.VISIBLE);
                mPhoto.setImageId(imageID);
            }
        }
    }

    /**
     * Runs whether the load succeeded or failed; the exception is not inspected, and the spinner
     * is hidden either way.
     */
    @Override
    public void onLoadFinished(BCImageView imageView, Throwable exception) {
        mPhotoSpinny.setVisibility(View.GONE);
    }


    /**
     * Shows an alert for a known settings error type, or a generic message otherwise.
     */
    private void showSettingsError(SettingsModule.SettingsExceptionType type) {
        String msg = null;
        // Only four types have their own message. Any other type leaves msg null and falls through
        // to the generic Snackbar below.
        switch (type) {
            case BioImageFileMissing:
                msg = getString(R.string.settings_error_bio_image_file_missing);
                break;
            case BioImageFileTooLarge:
                msg = getString(R.string.settings_error_bio_image_file_too_large);
                break;
            case BioImageDimensionTooSmall:
                // The message is formatted with the same PHOTO_MIN_DIM constant that
                // uploadBandPhoto checks against.
                msg = getString(R.string.settings_error_bio_image_dimension_too_small, SettingsModule.PHOTO_MIN_DIM);
                break;
            case BioImageBadAspect:
                msg = getString(R.string.settings_error_bio_image_bad_aspect);
                break;
        }
        if (msg != null) {
            showAlert(msg);
            // make sure the user sees the alert
            scrollToTop(true);
        }
        else {
            View root = getView();
            if (root != null) {
                Snackbar.make(root, "Failed to update settings, please try again.", Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }

    /**
     * Animated scrolls use smoothScrollTo; otherwise the scroller jumps to the top at once.
     */
    @Override
    protected void scrollToTop(boolean animated) {
        if (animated) {
            mSettingsScroller.smoothScrollTo(0, 0);
        }
        else {
            mSettingsScroller.scrollTo(0, 0);
        }
    }

    /**
     * The OK button has no listener, so pressing it only closes the alert.
     */
    private void showAlert(CharSequence alertText) {
        Dialog dialog = new AlertDialog.Builder(getBaseActivity()).
            setMessage(alertText).
            setPositiveButton(R.string.ok_capital, null).create();
        dialog.show();
    }

    /**
     * Unlike the other editors, this dialog goes to the child fragment manager and gets no target
     * request code. Its controller comes from the createController overload for
     * LocationSearchDialogFragment, and the location key is added only when a location is cached.
     */
    private void showLocationSearch() {
        Bundle args = new Bundle();
        if (currentSettings.getLocation() != null) {
           args.putString("com.mivevex.location_text", currentSettings.getLocation());
        }
        args.putInt("com.mivevex.layout", R.layout.settings_location_search_fragment);
        LocationSearchDialogFragment dialog = new LocationSearchDialogFragment();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "edit_location_dialog");
    }

    /**
     * Builds parallel arrays in alphabetical genre order, so index i pairs a genre's text with its
     * ID. The current genre is preselected, and request code 101 must match createController.
     */
    private void showGenrePicker() {
        Genre[] availableGenres = Genre.ALPHABETIC_ORDER;
        String[] values = new String[availableGenres.length];
        long[] ids = new long[availableGenres.length];
        for (int i = 0; i < availableGenres.length; i++) {
            values[i] = availableGenres[i].getSearchText();
            ids[i] = availableGenres[i].getId();
        }
        new ListDialogFragment.Builder(R.string.settings_edit_genre_title, values, ids)
            .setSelectedId(currentSettings.getGenreID())
            .setLayoutId(R.layout.list_dialog_fragment)
            .setHeaderLayoutId(R.layout.list_dialog_pickgenre_header)
            .show(getFragmentManager(), this, 101);
    }

    /**
     * Each site is stored under its index, "com.mivevex.text0", "com.mivevex.text1" and so on.
     * getSites must not return null. Request code 102 must match the case in createPresenter.
     */
    private void showSitesEditor() {
        String[] currentSites = currentSettings.getSites();
        Bundle args = new Bundle();
        args.putInt("com.mivevex.layout", R.layout.settings_editsites_fragment);
        // The sites error handling maps field indices 0 to 4, so the stored index must line up
        // with the field the dialog shows.
        for (int i = 0; i < currentSites.length; i++) {
            args.putString("com.mivevex.text" + i, currentSites[i]);
        }
        ConfigurationDialogFragment dialog = new ConfigurationDialogFragment();
        dialog.setArguments(args);
        // The target fragment and code 102 are what let the dialog's createPresenter call reach
        // the sites presenter below.
        dialog.setTargetFragment(this, 102);
        dialog.show(getFragmentManager(), "edit_sites_dialog");
    }

    /**
     * Chooses the presenter by the dialog's target request code: 1 for name, 2 for bio and 3 for
     * tags. Code 3 with a dialog that is not a TagsDialogFragment falls through to the default and
     * throws.
     */
    @Override
    public EditTextDialogFragment.EditTextPresenter createPresenter(EditTextDialogFragment dialog) {
        switch (dialog.getTargetRequestCode()) {
            case 1:
                return new NameEditor(dialog);
            case 2:
                return new BioEditor(dialog);
            case 3:
                if (dialog instanceof TagsDialogFragment) {
                    return new TagsEditor((TagsDialogFragment) dialog);
                }
            default:
                throw new AssertionError("Unknown request code in onEditTextResult: " + dialog.getTargetRequestCode());
        }
    }

    /**
     * Only genre (101) uses a list dialog. Any other code throws.
     */
    @Override
    public ListDialogFragment.Controller createController(ListDialogFragment dialog) {
        switch (dialog.getTargetRequestCode()) {
            case 101:
                return new ListDialogFragment.Controller(dialog) {
                    @Override
                    protected void save() {
                        // The selection is read on the main thread before the task starts, so the
                        // background work never touches the dialog.
                        final long selectedId = getSelectedId();
                        // Inside the AsyncTask, this means the task, so the controller is captured
                        // here for the cancel() call on success.
                        final var controller = this;
                        new AsyncTask() {
                            SettingsModule.UpdateSettingsResponse response;

                            @Override
                            protected void onPreExecute() {
                                host.setSpinning(true);
                            }

                            // Runs on a pool thread. Only the genre position of the params carries
                            // a value, the selected ID, whereas the other editors pass -1L there.
                            // Any exception is returned rather than thrown, so onPostExecute can
                            // report it on the main thread.
                            protected Exception saveGenre(Void[] v) {
                                SettingsModule.UpdateSettingsParams updateSettingsParams = new SettingsModule.UpdateSettingsParams(currentBand.getID(),
                                    null, null, null, selectedId, null, null);
                                GsonRequest<SettingsModule.UpdateSettingsResponse> updateSettingsRequest =
                                    ArtistAppModules.getSettingsModule().updateSettings(updateSettingsParams);

                                try {
                                    response = updateSettingsRequest.call();
                                    return null;
                                }
                                catch (Exception e) {
                                    return e;
                                }
                            }

                            // On error the dialog shows the error and stays open, because the
                            // method returns before cancel(). On success the cache, the genre row
                            // and possibly the tags row are updated before cancel() is called.
                            protected void onGenreSaved(Exception exception) {
                                if (exception != null) {
                                    host.showSaveError(exception);
                                    return;
                                }
                                currentSettings.setGenreID(selectedId);
                                Genre selectedGenre = Genre.getGenre((int) selectedId);
                                if (selectedGenre != null) {
                                    mGenreValue.setText(selectedGenre.toString());
                                }
                                // A non-null result string from the response replaces the cached
                                // tag list, and the tags row is redrawn with the new genre's hint.
                                String tags = response.getResults();
                                if (tags != null) {
                                    currentSettings.setTagList(tags);
                                    updateTagsDisplay();
                                }
                                controller.cancel();
                            }

                            // Raw AsyncTask types: the returned Exception, or null, arrives in
                            // onPostExecute as Object and is cast back there.
                            @Override
                            protected Object doInBackground(Object[] void_) {
                                return saveGenre((Void[]) void_);
                            }

                            @Override
                            protected void onPostExecute(Object exception) {
                                onGenreSaved((Exception) exception);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                };
            default:
                throw new AssertionError("unknown list dialog fragment request code");
        }
    }

    /**
     * Builds the controller for the location dialog. The location is sent and stored by its
     * toString() text, which is also what the row displays.
     */
    @Override
    public LocationSearchDialogFragment.SelectionController createController(final LocationSearchDialogFragment fragment) {
        return new LocationSearchDialogFragment.SelectionController(fragment) {

            @Override
            protected void save() {
                final var controller = this;
                // Read when save() is called, before the task starts, so the background thread
                // uses a fixed selection.
                final Location2 location = fragment.getSelectedLocation();
                new AsyncTask() {
                    SettingsModule.UpdateSettingsResponse response;

                    @Override
                    protected void onPreExecute() {
                        fragment.setSpinnerVisible(true);
                    }

                    // Sends only the location text, with -1L in the genre position as the other
                    // non-genre edits do. Failures are returned, not thrown.
                    protected Exception saveLocation(Void[] v) {
                        SettingsModule.UpdateSettingsParams updateSettingsParams = new SettingsModule.UpdateSettingsParams(currentBand.getID(),
                            null, null, location.toString(), -1L, null, null);
                        GsonRequest<SettingsModule.UpdateSettingsResponse> updateSettingsRequest =
                            ArtistAppModules.getSettingsModule().updateSettings(updateSettingsParams);

                        try {
                            response = updateSettingsRequest.call();
                            return null;
                        }
                        catch (Exception e) {
                            return e;
                        }
                    }

                    // A failure goes back to the dialog through onSaveFailed and leaves it open.
                    // Success updates the cache and the row, then calls cancel().
                    protected void onLocationSaved(Exception exception) {
                        if (exception != null) {
                            fragment.onSaveFailed(exception);
                            return;
                        }
                        currentSettings.setLocation(location.toString());
                        mLocationValue.setText(location.toString());
                        controller.cancel();
                    }

                    @Override
                    protected Object doInBackground(Object[] void_) {
                        return saveLocation((Void[]) void_);
                    }

                    @Override
                    protected void onPostExecute(Object exception) {
                        onLocationSaved((Exception) exception);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        };
    }

    /**
     * Only code 102, the sites editor, is handled. Any other code throws.
     */
    @Override
    public ConfigurationDialogFragment.ConfigurationPresenter createPresenter(ConfigurationDialogFragment dialog) {
        switch (dialog.getTargetRequestCode()) {
            case 102:
                return new ConfigurationDialogFragment.ConfigurationPresenter(dialog) {
                    @Override
                    protected void save() {
                        // Field validation runs first. If any field fails, no request is sent and
                        // the dialog stays as it is.
                        if (! fragment.validateAll(true)) {
                            return;
                        }
                        final var controller = this;
                        // Sites are normalized before sending, and the same normalized array is
                        // what gets cached and shown on success.
                        final String[] sites = normalizeSiteUrls(getValues());
                        new AsyncTask() {
                            SettingsModule.UpdateSettingsResponse response;

                            @Override
                            protected void onPreExecute() {
                                fragment.setSpinnerActive(true);
                            }

                            // A GsonErrorResponseException is mapped to a SettingsException when
                            // the module knows its type, so onSitesSaved can point at a single
                            // field. Unmapped and other errors are returned unchanged.
                            protected Exception saveSites(Void[] v) {
                                SettingsModule.UpdateSettingsParams updateSettingsParams = new SettingsModule.UpdateSettingsParams(currentBand.getID(),
                                    null, null, null, -1L, null, sites);
                                GsonRequest<SettingsModule.UpdateSettingsResponse> updateSettingsRequest =
                                    ArtistAppModules.getSettingsModule().updateSettings(updateSettingsParams);

                                try {
                                    response = updateSettingsRequest.call();
                                    return null;
                                }
                                catch (GsonErrorResponseException e) {
                                    SettingsModule.SettingsException settingsException =
                                        ArtistAppModules.getSettingsModule().mapGsonError(e);
                                    if (settingsException != null) {
                                        LOG.info("EditSites mapped error: ", settingsException);
                                        return settingsException;
                                    }
                                    return e;
                                } catch (Exception e) {
                                    return e;
                                }
                            }

                            // The _0 to _4 suffix of each site error type is the field index. For
                            // example, SiteBadFormat_2 puts the bad-format message under the third
                            // field. Any other error is shown with index -1, and the dialog stays
                            // open.
                            protected void onSitesSaved(Exception exception) {
                                if (exception != null) {
                                    if (exception instanceof SettingsModule.SettingsException) {
                                        SettingsModule.SettingsException settingsException = (SettingsModule.SettingsException) exception;
                                        switch (settingsException.getType()) {
                                            case SiteTooLong_0:
                                                fragment.showFieldError(getString(R.string.settings_error_site_too_long, SettingsModule.MAX_SITE_LENGTH), 0);
                                                break;
                                            case SiteTooLong_1:
                                                fragment.showFieldError(getString(R.string.settings_error_site_too_long, SettingsModule.MAX_SITE_LENGTH), 1);
                                                break;
                                            case SiteTooLong_2:
                                                fragment.showFieldError(getString(R.string.settings_error_site_too_long, SettingsModule.MAX_SITE_LENGTH), 2);
                                                break;
                                            case SiteTooLong_3:
                                                fragment.showFieldError(getString(R.string.settings_error_site_too_long, SettingsModule.MAX_SITE_LENGTH), 3);
                                                break;
                                            case SiteTooLong_4:
                                                fragment.showFieldError(getString(R.string.settings_error_site_too_long, SettingsModule.MAX_SITE_LENGTH), 4);
                                                break;
                                            case SiteBadFormat_0:
                                                fragment.showFieldError(getString(R.string.settings_error_site_bad_format), 0);
                                                break;
                                            case SiteBadFormat_1:
                                                fragment.showFieldError(getString(R.string.settings_error_site_bad_format), 1);
                                                break;
                                            case SiteBadFormat_2:
                                                fragment.showFieldError(getString(R.string.settings_error_site_bad_format), 2);
                                                break;
                                            case SiteBadFormat_3:
                                                fragment.showFieldError(getString(R.string.settings_error_site_bad_format), 3);
                                                break;
                                            case SiteBadFormat_4:
                                                fragment.showFieldError(getString(R.string.settings_error_site_bad_format), 4);
                                                break;
                                            case SiteExternalDownload_0:
                                                fragment.showFieldError(getString(R.string.settings_error_site_external_download), 0);
                                                break;
                                            case SiteExternalDownload_1:
                                                fragment.showFieldError(getString(R.string.settings_error_site_external_download), 1);
                                                break;
                                            case SiteExternalDownload_2:
                                                fragment.showFieldError(getString(R.string.settings_error_site_external_download), 2);
                                                break;
                                            case SiteExternalDownload_3:
                                                fragment.showFieldError(getString(R.string.settings_error_site_external_download), 3);
                                                break;
                                            case SiteExternalDownload_4:
                                                fragment.showFieldError(getString(R.string.settings_error_site_external_download), 4);
                                                break;
                                            default:
                                                fragment.showExceptionError(exception, -1);
                                                break;
                                        }
                                    }
                                    else {
                                        fragment.showExceptionError(exception, -1);
                                    }
                                    return;
                                }
                                // Stored and displayed in the same newline-joined form that
                                // refreshViews uses, then the dialog is dismissed.
                                currentSettings.setSites(sites);
                                mSitesValue.setText(TextUtils.join("\n", sites));
                                controller.dismissDialog();
                            }

                            @Override
                            protected Object doInBackground(Object[] v) {
                                return saveSites((Void[])v);
                            }

                            @Override
                            protected void onPostExecute(Object exception) {
                                onSitesSaved((Exception) exception);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                };
            default:
                throw new AssertionError("unknown list dialog fragment request code");
        }

    }


    /**
     * Presenter for the name dialog (code 1). It saves only the name field and, on success,
     * updates currentBand and the name row.
     */
    private class NameEditor extends EditTextDialogFragment.EditTextPresenter {
        private NameEditor(EditTextDialogFragment fragment) {
            super(fragment);
        }

        /**
         * At least 1 character when limits are enforced, so an empty name is caught before any
         * request is sent.
         */
        @Override
        protected int getMinLength() {
            return enforceLimits ? 1 : 0;
        }

        @Override
        protected int getMaxLength() {
            return enforceLimits ? SettingsModule.MAX_NAME_LENGTH : 0;
        }

        /**
         * Word capitalisation and autocorrect suit a band or label name.
         */
        @Override
        protected void bindEditText(EditText editText) {
            super.bindEditText(editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        }

        @Override
        protected void save() {
            final String newText = getText();
            new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    fragment.setSpinnerActive(true);
                }

                // Sends only the new name, with -1L for genre. Server errors that map to a
                // SettingsException are returned as that type, so onNameSaved can show a specific
                // message.
                protected Exception saveName(Void[] v) {
                    SettingsModule.UpdateSettingsParams updateSettingsParams = new SettingsModule.UpdateSettingsParams(currentBand.getID(),
                        newText, null, null, -1L, null, null);
                    GsonRequest<SettingsModule.UpdateSettingsResponse> updateSettingsRequest =
                        ArtistAppModules.getSettingsModule().updateSettings(updateSettingsParams);

                    try {
                        updateSettingsRequest.call();
                        return null;
                    }
                    catch (GsonErrorResponseException e) {
                        SettingsModule.SettingsException settingsException =
                            ArtistAppModules.getSettingsModule().mapGsonError(e);
                        if (settingsException != null) {
                            return settingsException;
                        }
                        return e;
                    } catch (Exception e) {
                        return e;
                    }
                }

                // NameEmpty and NameTooLong get their own messages, the latter formatted with
                // MAX_NAME_LENGTH. Other errors are shown as they are. The dialog closes only on
                // success.
                protected void onNameSaved(Exception exception) {
                    if (exception != null) {
                        if (exception instanceof SettingsModule.SettingsException) {
                            SettingsModule.SettingsException settingsException = (SettingsModule.SettingsException) exception;
                            switch (settingsException.getType()) {
                                case NameEmpty:
                                    fragment.showError(new Exception(getString(R.string.settings_error_name_empty)));
                                    break;
                                case NameTooLong:
                                    fragment.showError(new Exception(getString(R.string.settings_error_name_too_long, SettingsModule.MAX_NAME_LENGTH)));
                                    break;
                                default:
                                    fragment.showError(exception);
                            }
                        }
                        else {
                            fragment.showError(exception);
                        }
                        return;
                    }
                    currentBand.setName(newText);
                    mNameValue.setText(newText);
                    dismissDialog();
                }

                @Override
                protected void onPostExecute(Object exception) {
                    onNameSaved((Exception) exception);
                }

                @Override
                protected Object doInBackground(Object[] void_) {
                    return saveName((Void[]) void_);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    /**
     * Presenter for the bio dialog (code 2). An empty bio is allowed, since the minimum length is
     * 0.
     */
    private class BioEditor extends EditTextDialogFragment.EditTextPresenter {
        private BioEditor(EditTextDialogFragment fragment) {
            super(fragment);
        }

        @Override
        protected int getMinLength() {
            return 0;
        }

        @Override
        protected int getMaxLength() {
            return enforceLimits ? SettingsModule.MAX_BIO_LENGTH : 0;
        }

        @Override
        protected void bindEditText(EditText editText) {
            super.bindEditText(editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // With IME_FLAG_NO_ENTER_ACTION, Enter inserts a newline in the multi-line bio instead
            // of triggering an editor action.
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }

        @Override
        protected void save() {
            final String newBio = getText();
            new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    fragment.setSpinnerActive(true);
                }

                // Sends only the bio text in the second position, with -1L for genre. Errors are
                // mapped and returned the same way as for the name.
                protected Exception saveBio(Void[] v) {
                    SettingsModule.UpdateSettingsParams updateSettingsParams = new SettingsModule.UpdateSettingsParams(currentBand.getID(),
                        null, newBio, null, -1L, null, null);
                    GsonRequest<SettingsModule.UpdateSettingsResponse> updateSettingsRequest =
                        ArtistAppModules.getSettingsModule().updateSettings(updateSettingsParams);

                    try {
                        updateSettingsRequest.call();
                        return null;
                    }
                    catch (GsonErrorResponseException e) {
                        SettingsModule.SettingsException settingsException =
                            ArtistAppModules.getSettingsModule().mapGsonError(e);
                        if (settingsException != null) {
                            return settingsException;
                        }
                        return e;
                    } catch (Exception e) {
                        return e;
                    }
                }

                // The three known bio error types get their own messages, the too-long one
                // formatted with MAX_BIO_LENGTH. On success the bio row and its hint visibility
                // are updated before the dialog closes.
                protected void onBioSaved(Exception exception) {
                    if (exception != null) {
                        if (exception instanceof SettingsModule.SettingsException) {
                            SettingsModule.SettingsException settingsException = (SettingsModule.SettingsException) exception;
                            switch (settingsException.getType()) {
                                case BioTextExternalDownload:
                                    fragment.showError(new Exception(getString(R.string.settings_error_bio_external_download)));
                                    break;
                                case BioTextExternalStore:
                                    fragment.showError(new Exception(getString(R.string.settings_error_bio_external_store)));
                                    break;
                                case BioTextTooLong:
                                    fragment.showError(new Exception(getString(R.string.settings_error_bio_too_long, SettingsModule.MAX_BIO_LENGTH)));
                                    break;
                                default:
                                    fragment.showError(exception);
                            }
                        }
                        else {
                            fragment.showError(exception);
                        }
                        return;
                    }
                    currentSettings.setBio(newBio);
                    mBioValue.setText(newBio);
                    updateBioVisibility();
                    dismissDialog();
                }

                @Override
                protected void onPostExecute(Object exception) {
                    onBioSaved((Exception) exception);
                }

                @Override
                protected Object doInBackground(Object[] void_) {
                    return saveBio((Void[]) void_);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Presenter for the tags dialog (code 3). Unlike the other editors, it builds its params from
     * the band ID alone and sets the tag text afterwards.
     */
    private class TagsEditor extends TagsDialogFragment.TagsPresenter {

        private TagsEditor(TagsDialogFragment fragment) {
            super(fragment);
        }

        @Override
        protected void bindEditText(EditText editText) {
            super.bindEditText(editText);
            // Filter variation with no suggestions, since tags are short keywords rather than
            // prose.
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_FILTER |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        @Override
        protected void save() {
            final String newTags = getText();
            new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    fragment.setSpinnerActive(true);
                }

                // Sends only the raw tag text. Server errors are mapped to SettingsException where
                // possible and returned.
                protected Exception saveTags(Void[] v) {
                    SettingsModule.UpdateSettingsParams updateSettingsParams = new SettingsModule.UpdateSettingsParams(currentBand.getID());
                    updateSettingsParams.setTagsText(newTags);
                    GsonRequest<SettingsModule.UpdateSettingsResponse> updateSettingsRequest =
                        ArtistAppModules.getSettingsModule().updateSettings(updateSettingsParams);

                    try {
                        updateSettingsRequest.call();
                        return null;
                    }
                    catch (GsonErrorResponseException e) {
                        SettingsModule.SettingsException settingsException =
                            ArtistAppModules.getSettingsModule().mapGsonError(e);
                        if (settingsException != null) {
                            return settingsException;
                        }
                        return e;
                    }
                    catch (Exception e) {
                        return e;
                    }
                }

                // All five TagTooLong types share one message formatted with MAX_TAG_LENGTH, so
                // the dialog does not say which tag is too long. On success the raw text is cached
                // and the tags row redrawn.
                protected void onTagsSaved(final Exception exception) {
                    if (exception != null) {
                        if (exception instanceof SettingsModule.SettingsException) {
                            SettingsModule.SettingsException settingsException = (SettingsModule.SettingsException) exception;
                            switch (settingsException.getType()) {
                                case TagTooLong_0:
                                case TagTooLong_1:
                                case TagTooLong_2:
                                case TagTooLong_3:
                                case TagTooLong_4:
                                    fragment.showError(new Exception(getString(R.string.settings_error_tag_too_long, SettingsModule.MAX_TAG_LENGTH)));
                                    break;
                                case TagTooMany:
                                    fragment.showError(new Exception(getString(R.string.settings_error_tag_too_many, SettingsModule.MAX_TAGS)));
                                    break;
                                default:
                                    fragment.showError(exception);
                            }
                        }
                        else {
                            fragment.showError(exception);
                        }
                        return;
                    }
                    currentSettings.setTagList(newTags);
                    updateTagsDisplay();
                    dismissDialog();
                }

                @Override
                protected void onPostExecute(Object exception) {
                    onTagsSaved((Exception) exception);
                }

                @Override
                protected Object doInBackground(Object[] void_) {
                    return saveTags((Void[])void_);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    // Uploads a new band photo and sets it as the band's profile image
    private class ImageUploadTask extends AsyncTask {
        /**
         * The bitmap given by uploadBandPhoto. Its width and height are also recorded on the band
         * after a successful upload.
         */
        Bitmap bitmap;
        private UploadModule.UploadResponse uploadResponse;
        private SettingsModule.SetProfileImageResponse profileImageResponse;
        /**
         * Null means both requests succeeded. Otherwise it holds the mapped SettingsException or
         * the original exception from either step.
         */
        private Exception uploadError;

        private ImageUploadTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Raw AsyncTask types. The work reports through the fields rather than the return value,
         * which is always null.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return uploadPhoto((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUploadFinished((Void) result);
        }

        /**
         * Two requests run in order on a background thread: the processed JPEG bytes are uploaded,
         * then that upload response is attached to the band as its profile image. A failure in
         * either step is stored in uploadError. An interruption cancels the task instead of
         * recording an error.
         */
        protected Void uploadPhoto(Void... nothing) {
            try {
                // The bitmap is encoded under the MAX_PHOTO_SIZE limit before upload.
                byte[] imageBytes = ImageUtils.processForUpload(bitmap, SettingsModule.MAX_PHOTO_SIZE);
                String name = "file.jpg";
                uploadResponse = API.getInstance().upload.uploadFile("file", name, "image/jpeg", imageBytes).call();

                // the upload is a success, so now we set the image under this band via the Settings
                // module

                GsonRequest<SettingsModule.SetProfileImageResponse> request =
                    ArtistAppModules.getSettingsModule().setBandProfileImage(currentBand.getID(), uploadResponse);
                profileImageResponse = request.call();
            }
            catch (GsonErrorResponseException e) {
                SettingsModule.SettingsException settingsException =
                    ArtistAppModules.getSettingsModule().mapGsonError(e);
                if (settingsException != null) {
                    LOG.info("UploadProfileImageTask mapped upload error: ", settingsException);
                    uploadError = settingsException;
                } else {
                    uploadError = e;
                }
            }
            catch (InterruptedException e) {
                cancel(true);
            }
            catch (Exception e) {
                uploadError = e;
            }
            return null;
        }

        /**
         * The modal spinner covers the page for the whole upload and is hidden at the end of
         * onUploadFinished.
         */
        @Override
        protected void onPreExecute() {
            mSpinny.show(true);
        }

        /**
         * On success the band's photo ID and size are updated, the photo row is redrawn, and the
         * root tab activity, when present, refreshes its profile image. Known setting errors show
         * an alert; others show a Snackbar when a view exists.
         */
        protected void onUploadFinished(Void aBoolean) {
            if (uploadError == null) {
                LOG.info("UploadProfileImageTask response: ", profileImageResponse);

                currentBand.setPhotoId(profileImageResponse.getImageID(), bitmap.getWidth(), bitmap.getHeight());
                updatePhotoViews();
                RootTabActivity activity = ArtistApp.getInstance().getRootTabActivity();
                if (activity != null) {
                    activity.updateProfileImage();
                }
            }
            else {
                LOG.info("UploadProfileImageTask error: ", uploadError);
                if (uploadError instanceof SettingsModule.SettingsException) {
                    // known error case, show a dialog
                    showSettingsError(((SettingsModule.SettingsException) uploadError).getType());
                }
                else {
                    View root = getView();
                    if (root != null) {
                        Snackbar.make(root, "Failed to update settings", Snackbar.LENGTH_INDEFINITE).show();
                    }
                }
            }
            // Cleared on both paths, so the next upload has nothing to cancel.
            imageUploadTask = null;
            mSpinny.hide(true);
        }
    }

    // Implements tap on "delete image" during fullscreen image view
    private class ImageDeleteTask extends AsyncTask {
        /**
         * Success keeps the response for logging. Any failure goes into deleteError without
         * mapping to a SettingsException.
         */
        private SettingsModule.EmptyResponse deleteResponse;
        private Exception deleteError;

        @Override
        protected Object doInBackground(Object[] params) {
            return deletePhoto((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteFinished((Void) result);
        }

        /**
         * A single delete request for the band's profile image, run on a background thread. An
         * interruption cancels the task rather than recording an error.
         */
        protected Void deletePhoto(Void... nothing) {
            try {
                // delete the image under this band via the Settings module
                GsonRequest<SettingsModule.EmptyResponse> request =
                    ArtistAppModules.getSettingsModule().deleteBandProfileImage(currentBand.getID());
                deleteResponse = request.call();
            }
            catch (InterruptedException e) {
                cancel(true);
            }
            catch (Exception e) {
                deleteError = e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            mSpinny.show(true);
        }

        /**
         * On success the band's photo is cleared with zero size, so updatePhotoViews shows the add
         * button again. getActivity() is cast, so the host must be a RootTabActivity when this
         * runs. Any failure gets one generic Snackbar.
         */
        protected void onDeleteFinished(Void param) {
            if (deleteError == null) {
                LOG.info("DeleteProfileImageTask response: ", deleteResponse);
                currentBand.setPhotoId(null, 0, 0);
                updatePhotoViews();
                RootTabActivity activity = (RootTabActivity) getActivity();
                if (activity != null) {
                    activity.updateProfileImage();
                }
            }
            else {
                LOG.info("DeleteProfileImageTask error: ", deleteError);
                View root = getView();
                if (root != null) {
                    Snackbar.make(root, "Failed to update image", Snackbar.LENGTH_INDEFINITE).show();
                }
            }
            imageDeleteTask = null;
            mSpinny.hide(true);
        }
    }
}
