/*
 * Connects an EditMerchFragment to the views of its merch editing layout. The constructor finds
 * each view by id within source, stores it on the fragment, and wires clicks, plus one
 * checked-change listener, to the fragment's edit methods. Views that carry listeners are also
 * kept here so unbind can detach them. unbind clears the fragment's fields and the listeners, and
 * throws if called again because target is already null.
 */
package com.mivevex.artistapp.account;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EditMerchFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind; this is how unbind detects a repeated call.
     */
    private EditMerchFragment target;

    private View addImageButtonView;
    private View nypSwitchView;
    private View inspirationLinkView;
    private View titleRowView;
    private View descriptionRowView;
    private View priceRowView;
    private View typeRowView;
    private View visibilityRowView;
    private View shippingRowView;
    private View bigAddImageButtonView;

    public EditMerchFragment_ViewBinding(final EditMerchFragment target, View source) {
        this.target = target;

        target.mNoImageContainer = Utils.findRequiredView(source, R.id.no_image_container, "field 'mNoImageContainer'");
        // The add-photo button is both a field and a click target, so the one view found is cast
        // for the field and also given the listener.
        View viewAddImageButton = Utils.findRequiredView(source, R.id.add_photo_button, "field 'mAddImageButton' and method 'showImageOptions'");
        target.mAddImageButton = Utils.castView(viewAddImageButton, R.id.add_photo_button, "field 'mAddImageButton'", Button.class);
        this.addImageButtonView = viewAddImageButton;
        // Debounced: after one handled click, further clicks on any debounced view are ignored
        // until the main thread's current frame ends, so a double tap opens the image options
        // once.
        viewAddImageButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showImageOptions();
            }
        });
        target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
        target.mAlbumTitleRow = Utils.findRequiredView(source, R.id.album_title_row, "field 'mAlbumTitleRow'");
        target.mAlbumTitleView = Utils.findRequiredViewAsType(source, R.id.album_title, "field 'mAlbumTitleView'", TextView.class);
        target.mTypeView = Utils.findRequiredViewAsType(source, R.id.type, "field 'mTypeView'", TextView.class);
        target.mVisibilityView = Utils.findRequiredViewAsType(source, R.id.visibility, "field 'mVisibilityView'", TextView.class);
        target.mDescriptionView = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescriptionView'", TextView.class);
        target.mPriceView = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPriceView'", TextView.class);
        // The NYP switch reports state changes instead of clicks, so it gets an
        // OnCheckedChangeListener that passes the new checked value to saveNYP.
        View viewNypSwitch = Utils.findRequiredView(source, R.id.nyp, "field 'mNYPSwitch' and method 'saveNYP'");
        target.mNYPSwitch = Utils.castView(viewNypSwitch, R.id.nyp, "field 'mNYPSwitch'", Switch.class);
        // This listener is not debounced, and it also fires when code calls setChecked with a
        // value different from the current state, not only when the user taps.
        this.nypSwitchView = viewNypSwitch;
        ((CompoundButton) viewNypSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                target.saveNYP(checked);
            }
        });
        target.mShippingView = Utils.findRequiredViewAsType(source, R.id.shipping, "field 'mShippingView'", TextView.class);
        target.mQuantityRegions = Utils.findRequiredViewAsType(source, R.id.quantity_regions, "field 'mQuantityRegions'", LinearLayout.class);
        target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
        // The remaining rows only need a listener, so they are not stored on the fragment; this
        // one local is reused for each lookup.
        View view;
        view = Utils.findRequiredView(source, R.id.no_img_inspiration_link, "method 'openWhyMerch'");
        this.inspirationLinkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.openWhyMerch();
            }
        });
        view = Utils.findRequiredView(source, R.id.title_row, "method 'editTitle'");
        this.titleRowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editTitle();
            }
        });
        view = Utils.findRequiredView(source, R.id.description_row, "method 'editDescription'");
        this.descriptionRowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editDescription();
            }
        });
        view = Utils.findRequiredView(source, R.id.price_row, "method 'editPrice'");
        this.priceRowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editPrice();
            }
        });
        view = Utils.findRequiredView(source, R.id.type_row, "method 'editType'");
        this.typeRowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editType();
            }
        });
        view = Utils.findRequiredView(source, R.id.visibility_row, "method 'editVisibility'");
        this.visibilityRowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editVisibility();
            }
        });
        view = Utils.findRequiredView(source, R.id.shipping_row, "method 'editShipping'");
        this.shippingRowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editShipping();
            }
        });
        // A second trigger for showImageOptions, alongside mAddImageButton.
        view = Utils.findRequiredView(source, R.id.big_add_image_button, "method 'showImageOptions'");
        this.bigAddImageButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showImageOptions();
            }
        });

        // findRequiredViewAsType throws if any of the five ids is missing, so arrayFilteringNull
        // has no null to drop here. mImageViews therefore holds five views in this order: the big
        // image first, then small images 1 to 4.
        target.mImageViews = Utils.arrayFilteringNull(Utils.findRequiredViewAsType(source, R.id.big_image, "field 'mImageViews'", BCImageView.class),
                Utils.findRequiredViewAsType(source, R.id.small_image_1, "field 'mImageViews'", BCImageView.class),
                Utils.findRequiredViewAsType(source, R.id.small_image_2, "field 'mImageViews'", BCImageView.class),
                Utils.findRequiredViewAsType(source, R.id.small_image_3, "field 'mImageViews'", BCImageView.class),
                Utils.findRequiredViewAsType(source, R.id.small_image_4, "field 'mImageViews'", BCImageView.class));
    }

    @Override
    public void unbind() {
        // Reads target into a local before clearing the field, so the fragment's fields can still
        // be reset below.
        EditMerchFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mNoImageContainer = null;
        target.mAddImageButton = null;
        target.mTitleView = null;
        target.mAlbumTitleRow = null;
        target.mAlbumTitleView = null;
        target.mTypeView = null;
        target.mVisibilityView = null;
        target.mDescriptionView = null;
        target.mPriceView = null;
        target.mNYPSwitch = null;
        target.mShippingView = null;
        target.mQuantityRegions = null;
        target.mSpinny = null;
        target.mImageViews = null;

        // Each listener is removed before the view reference is dropped. The switch needs a cast
        // because its listener was set through CompoundButton rather than through
        // setOnClickListener.
        this.addImageButtonView.setOnClickListener(null);
        this.addImageButtonView = null;
        ((CompoundButton) this.nypSwitchView).setOnCheckedChangeListener(null);
        this.nypSwitchView = null;
        this.inspirationLinkView.setOnClickListener(null);
        this.inspirationLinkView = null;
        this.titleRowView.setOnClickListener(null);
        this.titleRowView = null;
        this.descriptionRowView.setOnClickListener(null);
        this.descriptionRowView = null;
        this.priceRowView.setOnClickListener(null);
        this.priceRowView = null;
        this.typeRowView.setOnClickListener(null);
        this.typeRowView = null;
        this.visibilityRowView.setOnClickListener(null);
        this.visibilityRowView = null;
        this.shippingRowView.setOnClickListener(null);
        this.shippingRowView = null;
        this.bigAddImageButtonView.setOnClickListener(null);
        this.bigAddImageButtonView = null;
    }
}
