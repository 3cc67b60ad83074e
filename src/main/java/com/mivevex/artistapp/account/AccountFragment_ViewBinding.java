/*
 * Connects an AccountFragment to the views of its settings layout. The constructor looks up each
 * view by id inside source, writes it into the fragment's fields, and attaches click listeners
 * that call the fragment's handler methods. Views that only carry a listener are kept in this
 * object's own fields so unbind can detach their listeners later. unbind reverses every assignment
 * and may run only once; a second call throws because target has already been cleared. The
 * constructor throws at the first id that is missing or has the wrong type, and any fields
 * assigned before that point stay set.
 */
package com.mivevex.artistapp.account;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AccountFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind treats null here as the sign that it already
     * ran.
     */
    private AccountFragment target;

    /**
     * Each of these holds a view that has a click listener, whether or not it is also stored on
     * the fragment, so unbind can remove the listener without looking the view up again.
     */
    private View photoView;
    private View addPhotoView;
    private View genreItemView;
    private View tagsItemView;
    private View switchBandView;
    private View nameItemView;
    private View photoContainerView;
    private View bioItemView;
    private View locationItemView;
    private View sitesItemView;
    private View pushNotificationsView;
    private View proView;
    private View logoutView;
    private View legalView;

    /**
     * Every lookup searches within source, so source must be the fragment's inflated root or an
     * ancestor of all the listed ids.
     */
    public AccountFragment_ViewBinding(final AccountFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException naming the quoted field when the id
        // is absent from source or the view is not the requested class, so a layout change fails
        // here rather than as a later null.
        target.mSettingsScroller = Utils.findRequiredViewAsType(source, R.id.settings_scroller, "field 'mSettingsScroller'", ScrollView.class);
        target.mSettingsPanel = Utils.findRequiredView(source, R.id.settings_panel, "field 'mSettingsPanel'");
        // The photo is both a field and a click target, so it is found once as a plain View, then
        // cast for the field, and that same instance gets the listener.
        View viewPhoto = Utils.findRequiredView(source, R.id.settings_photo, "field 'mPhoto' and method 'onPhotoClick'");
        target.mPhoto = Utils.castView(viewPhoto, R.id.settings_photo, "field 'mPhoto'", BCImageView.class);
        this.photoView = viewPhoto;
        // DebouncingOnClickListener ignores further clicks on any debounced view until the main
        // thread finishes its current frame, so a fast double tap calls onPhotoClick once.
        viewPhoto.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPhotoClick();
            }
        });
        target.mPhotoSpinny = Utils.findRequiredViewAsType(source, R.id.settings_photo_spinny, "field 'mPhotoSpinny'", ProgressBar.class);
        // The add-photo button, the photo itself and the photo container bound further down all
        // route to onPhotoClick, so three views start the same action.
        View viewAddPhoto = Utils.findRequiredView(source, R.id.settings_add_photo, "field 'mAddPhoto' and method 'onPhotoClick'");
        target.mAddPhoto = Utils.castView(viewAddPhoto, R.id.settings_add_photo, "field 'mAddPhoto'", Button.class);
        this.addPhotoView = viewAddPhoto;
        viewAddPhoto.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPhotoClick();
            }
        });
        target.mNameLabel = Utils.findRequiredViewAsType(source, R.id.settings_name_label, "field 'mNameLabel'", TextView.class);
        target.mNameValue = Utils.findRequiredViewAsType(source, R.id.settings_name, "field 'mNameValue'", TextView.class);
        target.mBioHint = Utils.findRequiredView(source, R.id.settings_bio_hint, "field 'mBioHint'");
        target.mBioValue = Utils.findRequiredViewAsType(source, R.id.settings_bio, "field 'mBioValue'", TextView.class);
        target.mLocationValue = Utils.findRequiredViewAsType(source, R.id.settings_location, "field 'mLocationValue'", TextView.class);
        // mGenreItem is stored as a plain View, so no cast is needed; the whole row takes the
        // clicks, while mGenreValue below only shows text.
        View viewGenreItem = Utils.findRequiredView(source, R.id.settings_genre_item, "field 'mGenreItem' and method 'onGenreClick'");
        target.mGenreItem = viewGenreItem;
        this.genreItemView = viewGenreItem;
        viewGenreItem.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGenreClick();
            }
        });
        target.mGenreValue = Utils.findRequiredViewAsType(source, R.id.settings_genre, "field 'mGenreValue'", TextView.class);
        View viewTagsItem = Utils.findRequiredView(source, R.id.settings_tags_item, "field 'mTagsItem' and method 'onTagsClick'");
        target.mTagsItem = viewTagsItem;
        this.tagsItemView = viewTagsItem;
        viewTagsItem.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTagsClick();
            }
        });
        target.mTagsValue = Utils.findRequiredViewAsType(source, R.id.settings_tags, "field 'mTagsValue'", TextView.class);
        target.mSitesValue = Utils.findRequiredViewAsType(source, R.id.settings_sites, "field 'mSitesValue'", TextView.class);
        target.mUsernameValue = Utils.findRequiredViewAsType(source, R.id.settings_user_value, "field 'mUsernameValue'", TextView.class);
        View viewSwitch = Utils.findRequiredView(source, R.id.settings_switch, "field 'mSwitchBandButton' and method 'onSwitchBandClick'");
        target.mSwitchBandButton = Utils.castView(viewSwitch, R.id.settings_switch, "field 'mSwitchBandButton'", Button.class);
        this.switchBandView = viewSwitch;
        viewSwitch.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSwitchBandClick();
            }
        });
        target.mAppVersion = Utils.findRequiredViewAsType(source, R.id.app_version_number, "field 'mAppVersion'", TextView.class);
        target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
        // From here on the views get listeners but no fragment field; this one local is reused for
        // each lookup, and each description string names only the method.
        View view;
        view = Utils.findRequiredView(source, R.id.settings_name_item, "method 'onNameClick'");
        this.nameItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNameClick();
            }
        });
        // The third entry point to onPhotoClick, alongside mPhoto and mAddPhoto.
        view = Utils.findRequiredView(source, R.id.settings_photo_container, "method 'onPhotoClick'");
        this.photoContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPhotoClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_bio_item, "method 'onBioClick'");
        this.bioItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBioClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_location_item, "method 'onLocationClick'");
        this.locationItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLocationClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_sites_item, "method 'onSitesClick'");
        this.sitesItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSitesClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_push_notifications, "method 'onPushNotificationsClick'");
        this.pushNotificationsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPushNotificationsClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_pro, "method 'onProClick'");
        this.proView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onProClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_logout, "method 'onLogoutClick'");
        this.logoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLogoutClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.legal, "method 'onLegalClick'");
        this.legalView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLegalClick();
            }
        });
    }

    @Override
    public void unbind() {
        // Reads target into a local before clearing the field, so the fragment's fields can still
        // be reset after this binding is marked as cleared.
        AccountFragment target = this.target;
        // Without this guard a second call would go on to fail with a NullPointerException on
        // listener fields that the first call already nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fragment's view fields lets the view hierarchy be released while the
        // fragment object lives on; any fragment code that touches these fields after unbind sees
        // null.
        target.mSettingsScroller = null;
        target.mSettingsPanel = null;
        target.mPhoto = null;
        target.mPhotoSpinny = null;
        target.mAddPhoto = null;
        target.mNameLabel = null;
        target.mNameValue = null;
        target.mBioHint = null;
        target.mBioValue = null;
        target.mLocationValue = null;
        target.mGenreItem = null;
        target.mGenreValue = null;
        target.mTagsItem = null;
        target.mTagsValue = null;
        target.mSitesValue = null;
        target.mUsernameValue = null;
        target.mSwitchBandButton = null;
        target.mAppVersion = null;
        target.mSpinny = null;

        // Removing each listener detaches the anonymous listener, which holds the fragment, from
        // the view; this object's reference to the view is then dropped too.
        this.photoView.setOnClickListener(null);
        this.photoView = null;
        this.addPhotoView.setOnClickListener(null);
        this.addPhotoView = null;
        this.genreItemView.setOnClickListener(null);
        this.genreItemView = null;
        this.tagsItemView.setOnClickListener(null);
        this.tagsItemView = null;
        this.switchBandView.setOnClickListener(null);
        this.switchBandView = null;
        this.nameItemView.setOnClickListener(null);
        this.nameItemView = null;
        this.photoContainerView.setOnClickListener(null);
        this.photoContainerView = null;
        this.bioItemView.setOnClickListener(null);
        this.bioItemView = null;
        this.locationItemView.setOnClickListener(null);
        this.locationItemView = null;
        this.sitesItemView.setOnClickListener(null);
        this.sitesItemView = null;
        this.pushNotificationsView.setOnClickListener(null);
        this.pushNotificationsView = null;
        this.proView.setOnClickListener(null);
        this.proView = null;
        this.logoutView.setOnClickListener(null);
        this.logoutView = null;
        this.legalView.setOnClickListener(null);
        this.legalView = null;
    }
}
