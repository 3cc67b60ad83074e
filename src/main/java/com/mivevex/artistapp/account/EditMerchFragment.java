/*
 * Lets a user edit one merch item's fields and images, holding its Deets object and saving each
 * change through it. The view starts under a spinner that stays until setDetails supplies the
 * Deets, builds one quantity row per inventory region and fills every view through refreshViews.
 * Text fields open EditTextDialogFragment and choices open ListDialogFragment, each with this
 * fragment as target and a request code. The dialog then asks createPresenter or createController
 * for a handler by that code, which writes to the Deets and refreshes the views on success. Images
 * are viewed in a gallery activity and added or replaced through ImagePicker, with results
 * arriving in onActivityResult and sent on by uploadImage, where selectedImageIndex decides
 * between adding and replacing.
 */
package com.mivevex.artistapp.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.gallery.ImageGalleryActivity;
import com.mivevex.android.shared.widget.EditTextDialogFragment;
import com.mivevex.android.shared.widget.ImagePicker;
import com.mivevex.android.shared.widget.ListDialogFragment;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.MerchType;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.snackbar.Snackbar;

import java.util.Currency;
import java.util.List;

/**
 * Implements both dialog host interfaces so the shared dialogs, once shown with this fragment as
 * target, can call back into createPresenter or createController. Every edit path reads the Deets,
 * so setDetails has to run before any editor opens.
 */
public class EditMerchFragment extends BaseFragment implements EditTextDialogFragment.EditTextTargetFragment, ListDialogFragment.ControllerProvider {

    //Injections:
    @BindView(R.id.add_photo_button)
    Button mAddImageButton;

    @BindView(R.id.type)
    TextView mTypeView;

    @BindView(R.id.title)
    TextView mTitleView;

    @BindView(R.id.album_title_row)
    View mAlbumTitleRow;

    @BindView(R.id.album_title)
    TextView mAlbumTitleView;

    @BindView(R.id.description)
    TextView mDescriptionView;

    @BindView(R.id.price)
    TextView mPriceView;

    @BindView(R.id.nyp)
    Switch mNYPSwitch;

    @BindView(R.id.visibility)
    TextView mVisibilityView;

    @BindView(R.id.shipping)
    TextView mShippingView;

    @BindView(R.id.quantity_regions)
    LinearLayout mQuantityRegions;

    @BindViews({R.id.big_image, R.id.small_image_1, R.id.small_image_2, R.id.small_image_3, R.id.small_image_4})
    BCImageView[] mImageViews;

    @BindView(R.id.spinny)
    ModalSpinnyView mSpinny;

    @BindView(R.id.no_image_container)
    View mNoImageContainer;

    /**
     * The item's editable details. Null until setDetails runs, and the edit handlers and
     * refreshViews read it without a null check; only saveNYP and the picker results test for
     * null.
     */
    MerchItem.Deets deets;
    /**
     * Index of the image to replace on the next upload; -1 means add a new image. Set from the
     * gallery result and reset by showImageOptions.
     */
    private int selectedImageIndex = -1;
    /**
     * Created on demand by showImagePicker or rebuilt from saved state, and set to null once a
     * picker result or a cancellation has been handled.
     */
    private ImagePicker imagePicker;

    /**
     * Codes 1 to 4 are routed by createPresenter and 5 and 6 by createController through the
     * dialog's target request code, so each value must differ from the others.
     */
    static public final int REQUEST_CODE_EDIT_TITLE = 1; // EditTextTargetFragment
    static public final int REQUEST_CODE_EDIT_DESC = 2; // EditTextTargetFragment
    static public final int REQUEST_CODE_EDIT_PRICE = 3; // EditTextTargetFragment
    static public final int REQUEST_CODE_EDIT_QUANTITY = 4; // EditTextTargetFragment
    static public final int REQUEST_CODE_EDIT_TYPE = 5; // ListDialogFragment.ControllerProvider
    static public final int REQUEST_CODE_EDIT_VISIBILITY = 6; // ListDialogFragment.ControllerProvider
    /**
     * Given to the shipping dialog as its target request code; neither createPresenter nor
     * createController has a case for it.
     */
    static public final int REQUEST_CODE_EDIT_SHIPPING = 7;
    /**
     * Request code of the image gallery activity, kept apart from 501 and 502, which
     * onActivityResult also switches on.
     */
    static public final int REQUEST_CODE_IMAGE_GALLERY = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_merch_fragment, container, false);
        ButterKnife.bind(this, view);
        // The spinner covers the form until setDetails hides it, because the views have nothing to
        // show before the Deets arrive.
        mSpinny.show(false);
        setImageClickListeners();
        // After recreation the picker is rebuilt from the bundle, so a camera or gallery result
        // arriving under 501 or 502 still finds a non-null picker instead of being logged and
        // dropped.
        if (savedInstanceState != null) {
            imagePicker = new ImagePicker(getContext(), savedInstanceState);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Picker state is written only while a pick is in progress; onCreateView rebuilds the
        // picker only when a bundle exists.
        if (imagePicker != null) {
            imagePicker.saveInstanceState(outState);
        }
    }

    MerchItem.Deets getDetails() {
        return deets;
    }

    void setDetails(MerchItem.Deets deets) {
        this.deets = deets;
        // refreshViews fills the quantity rows by position, so the rows have to exist before it
        // runs.
        populateQuantityRegions();
        refreshViews();
        // Ends the spinner shown in onCreateView.
        mSpinny.hide(true);
    }

    /**
     * Shows the item's primary image in the first image view, and the placeholder when there is
     * none. The album title row appears only for music types. Unlike refreshViews, it reads from
     * the MerchItem, not the Deets.
     */
    public void bindMerchItem(MerchItem merchItem) {
         // set image on first image view
        mImageViews[0].setImageId(merchItem.getImageID());
        mNoImageContainer.setVisibility(merchItem.getImageID() == null ? View.VISIBLE : View.INVISIBLE);

        mAlbumTitleRow.setVisibility(merchItem.getType().isMusic() ? View.VISIBLE : View.GONE);
    }

    @OnClick
    void openWhyMerch() {
        Intent openBrowser = new Intent(Intent.ACTION_VIEW);
        openBrowser.setData(Uri.parse("https://www.merch-help.example/why_merch#merch-pics"));
        // The browser intent is started only when some activity resolves it, which avoids
        // ActivityNotFoundException on a device with no handler.
        if (openBrowser.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(openBrowser);
        }
    }


    /**
     * The dialog is shown with this fragment as target and REQUEST_CODE_EDIT_TITLE, which
     * createPresenter later uses to build the title presenter. Description and price follow the
     * same pattern.
     */
    @OnClick
    void editTitle() {
        new EditTextDialogFragment.EditTextDialogBuilder(R.string.merch_edit_title_title)
                .setLayoutId(R.layout.edit_text_dialog_fragment)
                .setText(deets.getTitle())
                .show(getFragmentManager(), this, REQUEST_CODE_EDIT_TITLE);
    }

    @OnClick
    void editDescription() {
        new EditTextDialogFragment.EditTextDialogBuilder(R.string.merch_edit_description_title)
                .setLayoutId(R.layout.edit_text_dialog_fragment)
                .setText(deets.getDescription())
                .show(getFragmentManager(), this, REQUEST_CODE_EDIT_DESC);
    }

    @OnClick
    void editPrice() {
        // The selected band supplies the payment email formatted into the price dialog's message.
        Band band = User.getLoggedInSelectedBand();
        assert band != null;
        // The field is prefilled with the bare numeric amount and the currency symbol goes in a
        // separate prefix, so the editable text is just the number the price presenter later
        // parses with Money.parse.
        new EditTextDialogFragment.EditTextDialogBuilder(R.string.merch_edit_price_title)
                .setLayoutId(R.layout.edit_text_dialog_fragment)
                .setText(deets.getPriceMoney().toNumericString())
                .setPrefix(deets.getCurrency().getSymbol())
                .setMessage(getString(R.string.edit_price_message_format, band.getPaypalEmail()))
                .show(getFragmentManager(), this, REQUEST_CODE_EDIT_PRICE);
    }

    /**
     * Opens the quantity editor for one inventory region. If the Deets forbid setting quantities,
     * only an alert is shown.
     */
    private void editQuantity(MerchItem.InventoryRegion region) {
        if (!deets.canSetQuantityAvailable()) {
            showAlert(getString(R.string.quantity_edit_restriction_message));
            return;
        }
        // A null quantity is shown as an empty field, and saving an empty field sends null back
        // through parseQuantity.
        Integer quantityAvailable = region.getQuantityAvailable();
        // The region's origin travels with the dialog as its extra, so the quantity presenter can
        // look the region up again with findInventoryRegion when saving.
        new EditTextDialogFragment.EditTextDialogBuilder(R.string.merch_edit_quantity_title)
                .setLayoutId(R.layout.edit_text_dialog_fragment)
                .setText(quantityAvailable == null ? "" : quantityAvailable.toString())
                .setMessage(getString(R.string.edit_quantity_message))
                .setExtra(region.getOrigin())
                .show(getFragmentManager(), this, REQUEST_CODE_EDIT_QUANTITY);
    }

    @OnClick
    void editType() {
        // The choices come from MerchType.getTypes for the current type's music flag, so the
        // offered list depends on whether the item is music.
        MerchType current = deets.getType();
        List<MerchType> options = MerchType.getTypes(current.isMusic());
        // names and ids are parallel arrays: position i holds one type's name and its ID, and the
        // list dialog hands the chosen ID to saveSelection.
        String[] names = new String[options.size()];
        long[] ids = new long[options.size()];
        int index = 0;
        for (MerchType opt : options) {
            names[index] = opt.getName();
            ids[index] = opt.getID();
            index++;
        }
        new ListDialogFragment.Builder(R.string.merch_edit_type_title, names, ids)
                .setLayoutId(R.layout.list_dialog_fragment)
                .setSelectedId(current.getID())
                .show(getFragmentManager(), this, REQUEST_CODE_EDIT_TYPE);
    }

    @OnClick
    void editVisibility() {
        // When the Deets disallow visibility changes, an alert about adding an image is shown
        // instead of the list.
        if (!deets.canEditVisibility()) {
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.add_an_image_title)
                    .setMessage(R.string.visibility_image_alert_text)
                    .setPositiveButton(R.string.ok_capital, null)
                    .create();
            dialog.show();
            return;
        }
        Band band = User.getLoggedInSelectedBand();
        assert band != null;
        // Only the band's valid visibilities are offered, each mapped to a label below.
        List<MerchItem.Visibility> rawOpts = band.getValidMerchItemVisibility();
        String[] names = new String[rawOpts.size()];
        long[] ids = new long[rawOpts.size()];
        int index = 0;
        for (MerchItem.Visibility opt : rawOpts) {
            switch (opt) {
                case PUBLIC:
                    names[index] = getString(R.string.visibility_option_public);
                    break;
                case PRIVATE:
                    names[index] = getString(R.string.visibility_option_private);
                    break;
                case SUBSCRIBER_ONLY:
                    names[index] = getString(R.string.visibility_option_subscriber_only);
                    break;
                // Reached only by a Visibility constant that has no label here.
                default:
                    throw new AssertionError("unknown visibility");
            }
            // The enum ordinal serves as the list ID and is turned back into a Visibility with
            // values() in createController, so both sides rely on the enum's constant order.
            ids[index] = opt.ordinal();
            index++;
        }
        new ListDialogFragment.Builder(R.string.merch_edit_visibility_title, names, ids)
                .setLayoutId(R.layout.list_dialog_fragment)
                .setSelectedId(deets.getVisibility().ordinal())
                .show(getFragmentManager(), this, REQUEST_CODE_EDIT_VISIBILITY);
    }

    /**
     * Runs on every checked change of the switch, including the changes refreshViews and the error
     * path below make with setChecked.
     */
    @OnCheckedChanged
    void saveNYP(boolean value) {
        // Skips before setDetails and whenever the switch already matches the Deets, so
        // programmatic setChecked calls do not start another save.
        if (deets == null || value == deets.isNYP()) {
            return;
        }
        mSpinny.show(true);
        deets.setNYP(value, new MerchItem.UpdateCallback() {
            @Override
            public void onMerchItemUpdateCompleted(Throwable error) {
                mSpinny.hide(true);
                if (error != null) {
                    // After a failure the switch is set back to the Deets value. That value then
                    // equals deets.isNYP(), so the listener fires again but returns at the guard
                    // above.
                    mNYPSwitch.setChecked(deets.isNYP());
                    View parent = getView();
                    // The Snackbar needs a view, and getView is null once the fragment's view is
                    // destroyed before the callback runs.
                    if (parent != null) {
                        Snackbar.make(parent, "Failed to update setting", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @OnClick
    void editShipping() {
        ShippingDialogFragment fragment = new ShippingDialogFragment();
        // The shipping dialog gets this fragment as target with REQUEST_CODE_EDIT_SHIPPING.
        fragment.setTargetFragment(this, REQUEST_CODE_EDIT_SHIPPING);
        fragment.show(getFragmentManager(), "edit shipping dialog");
    }

    // Rebuilds the quantity rows, one per inventory region.
    private void populateQuantityRegions() {
        // Clearing first lets the method run again without leaving old rows behind.
        mQuantityRegions.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final List<MerchItem.InventoryRegion> regions = deets.getInventoryRegions();
        for (final MerchItem.InventoryRegion region : regions) {
            View row = inflater.inflate(R.layout.edit_merch_quantity_row, mQuantityRegions, false);
            mQuantityRegions.addView(row);
            // With a single region the row keeps its layout's own label; only with several regions
            // is each row labelled with its origin name.
            if (regions.size() > 1) {
                TextView label = row.findViewById(R.id.label);
                label.setText(getString(R.string.quantity_row_label_template, region.getOriginName()));
            }
            // Each listener captures its own region, so tapping a row opens the quantity editor
            // for that region.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editQuantity(region);
                }
            });
        }
    }

    /**
     * Copies every field from the Deets into the views; it is called from setDetails and after
     * each successful save. The quantity loop reads rows by position, so it expects
     * populateQuantityRegions to have built one row per region in the same order.
     */
    void refreshViews() {
        mTitleView.setText(deets.getTitle());
        mAlbumTitleView.setText(deets.getAlbumTitle());
        mDescriptionView.setText(deets.getDescription());
        mPriceView.setText(deets.getPriceMoney().toString());
        // This setChecked triggers saveNYP, whose guard makes it do nothing when the value already
        // matches.
        mNYPSwitch.setChecked(deets.isNYP());
        mTypeView.setText(deets.getType().getName());
        switch (deets.getVisibility()) {
            case PUBLIC:
                mVisibilityView.setText(R.string.visibility_public);
                break;
            case PRIVATE:
                mVisibilityView.setText(R.string.visibility_private);
                break;
            case SUBSCRIBER_ONLY:
                mVisibilityView.setText(R.string.visibility_subscriber_only);
                break;
            default:
                throw new AssertionError("unknown visibility");
        }
        // The visibility row is disabled when the Deets disallow changing it, matching the check
        // at the start of editVisibility.
        mVisibilityView.setEnabled(deets.canEditVisibility());
        Localizer locale = Platform.getLocalizer();
        int index = 0;
        for (MerchItem.InventoryRegion region : deets.getInventoryRegions()) {
            Integer quantityAvailable = region.getQuantityAvailable();
            View row = mQuantityRegions.getChildAt(index);
            TextView value = row.findViewById(R.id.value);
            // For example, a null quantity shows the "unlimited" string, while 12 is passed
            // through the localizer's number formatting.
            value.setText(quantityAvailable == null ? getString(R.string.unlimited) : locale.formatNumber(quantityAvailable));
            index++;
        }
        MerchItem.ShippingMode shippingMode = deets.getShippingMode();
        // A null shipping mode is shown as a price range built from the currency symbol, the
        // currency code and the minimum and maximum shipping prices.
        if (shippingMode == null) {
            mShippingView.setText(getString(R.string.shipping_price_range_template, deets.getCurrency().getSymbol(),
                    deets.getCurrency().getCurrencyCode(), deets.getMinShippingPrice().toNumericString(),
                    deets.getMaxShippingPrice().toNumericString()));
        } else {
            // A mode with no case here leaves the previous shipping text in place.
            switch (shippingMode) {
                case WILL_CALL:
                    mShippingView.setText(R.string.no_shipping_will_call_door_list);
                    break;
                case NO_SHIPPING:
                    mShippingView.setText(R.string.no_shipping);
                    break;
            }
        }

        // Up to five images show, one per bound view, and the rest are hidden. With 3 images,
        // views 0 to 2 show and views 3 and 4 are GONE.
        int numImages = deets.getImageIDs().size();
        for (int i = 0; i < mImageViews.length; i++) {
            if (i < numImages) {
                mImageViews[i].setVisibility(View.VISIBLE);
                mImageViews[i].setImageId(deets.getImageIDs().get(i));
            } else {
                mImageViews[i].setVisibility(View.GONE);
            }
        }
        // The add button appears only for 1 to 4 images. With 0 the no-image container below is
        // shown instead, and with 5 every image view is in use.
        mAddImageButton.setVisibility((numImages > 0 && numImages < 5) ? View.VISIBLE : View.GONE);
        mNoImageContainer.setVisibility(deets.getImageID() != null ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Base for the list dialog controllers. save() starts the host's spinner and hands the chosen
     * ID to saveSelection, which calls a Deets setter with this object as its completion callback.
     */
    abstract class ListSelectCallback extends ListDialogFragment.Controller implements MerchItem.UpdateCallback {
        ListSelectCallback(ListDialogFragment fragment) { super(fragment); }

        @Override
        protected void save() {
            host.setSpinning(true);
            saveSelection(getSelectedId());
        }

        @Override
        public void onMerchItemUpdateCompleted(Throwable error) {
            // On error the dialog stays open and shows the error, so the user can choose again;
            // only on success are the views refreshed before cancel() is called.
            if (error != null) {
                host.showSaveError(error);
                return;
            }
            refreshViews();
            cancel();
        }

        protected abstract void saveSelection(long id);
    }

    /**
     * Base for the text dialog presenters. save() starts the dialog's spinner and passes the
     * entered text to saveValue, which calls a Deets setter with this object as its completion
     * callback.
     */
    abstract class TextEditCallback extends EditTextDialogFragment.EditTextPresenter implements MerchItem.UpdateCallback {
        TextEditCallback(EditTextDialogFragment dialog) { super(dialog); }

        @Override
        protected void save() {
            fragment.setSpinnerActive(true);
            saveValue(getText());
        }

        @Override
        public void onMerchItemUpdateCompleted(Throwable error) {
            // On error the dialog stays open with the error shown; only on success are the views
            // refreshed and the dialog dismissed.
            if (error != null) {
                fragment.showError(error);
                return;
            }
            refreshViews();
            dismissDialog();
        }

        protected abstract void saveValue(String value);
    }

    //EditTextTargetFragment:
    @Override
    public EditTextDialogFragment.EditTextPresenter createPresenter(final EditTextDialogFragment dialog) {
        // The dialog's target request code selects the presenter, so each text dialog must be
        // shown with one of the first four codes; any other code reaches the AssertionError in the
        // default branch.
        switch (dialog.getTargetRequestCode()) {
            case REQUEST_CODE_EDIT_TITLE:
                return new TextEditCallback(dialog) {
                    @Override
                    protected void bindEditText(EditText input) {
                        super.bindEditText(input);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                        input.setHint(deets.getType().getTitleHint());
                    }

                    @Override
                    protected void saveValue(String value) {
                        deets.setTitle(value, this);
                    }

                    // The title's length bounds, 1 to 100 characters, are supplied to the base
                    // presenter.
                    @Override
                    protected int getMinLength() { return 1; }

                    @Override
                    protected int getMaxLength() { return 100; }
                };
            case REQUEST_CODE_EDIT_DESC:
                return new TextEditCallback(dialog) {
                    @Override
                    protected void bindEditText(EditText input) {
                        super.bindEditText(input);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                                InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                        input.setVerticalScrollBarEnabled(true);
                        input.setHint(deets.getType().getDescHint());
                    }

                    @Override
                    protected void saveValue(String value) {
                        deets.setDescription(value, this);
                    }

                    // The description overrides only the maximum length, 1000, and not the
                    // minimum.
                    @Override
                    protected int getMaxLength() { return 1000; }
                };
            case REQUEST_CODE_EDIT_PRICE:
                return new TextEditCallback(dialog) {
                    // The currency is captured when the presenter is created and is used both to
                    // choose the keyboard and to parse the text.
                    private final Currency currency = deets.getCurrency();

                    @Override
                    protected void bindEditText(EditText input) {
                        super.bindEditText(input);
                        // The default fraction digits of java.util.Currency choose the keyboard.
                        // The Japanese yen has 0, so it gets a plain number keyboard; the US
                        // dollar has 2, so it allows a decimal point.
                        if (currency.getDefaultFractionDigits() > 0) {
                            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        } else {
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }

                    @Override
                    protected boolean isValid() {
                        Money value = Money.parse(getText(), currency);
                        // Valid only when the base check passes, the text parses in this currency,
                        // and its amount lies between the Deets' min and max price, both ends
                        // inclusive.
                        return super.isValid() && value != null && value.getAmount() >= deets.getMinPrice() && value.getAmount() <= deets.getMaxPrice();
                    }

                    @Override
                    protected void saveValue(String value) {
                        Money v = Money.parse(value, currency);
                        // isValid already required a successful parse of the same text, so this
                        // branch is reached only if save runs on text that never passed
                        // validation.
                        if (v == null) {
                            throw new AssertionError("invalid money value");
                        }
                        deets.setPrice(v, this);
                    }
                };
            case REQUEST_CODE_EDIT_QUANTITY:
                return new TextEditCallback(dialog) {
                    @Override
                    protected void bindEditText(EditText input) {
                        super.bindEditText(input);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                    // Empty text gives null, meaning unlimited. Text that Integer.parseInt
                    // rejects, such as 3000000000, which overflows int, becomes -1 so that isValid
                    // refuses it.
                    private Integer parseQuantity() {
                        Integer value = null;
                        try {
                            if (!TextUtils.isEmpty(getText())) {
                                value = Integer.parseInt(getText());
                            }
                        } catch (NumberFormatException ex) {
                            LOG.warn(ex, "failed to parse entered quantity value as int:", getText());
                            value = -1;
                        }
                        return value;
                    }

                    @Override
                    protected boolean isValid() {
                        Integer value = parseQuantity();
                        // Accepts null, meaning unlimited, or any value of zero or more; the -1
                        // from a parse failure fails here.
                        return super.isValid() && (value == null || value >= 0);
                    }

                    @Override
                    protected void saveValue(String value) {
                        // The origin set as the extra in editQuantity identifies the region. The
                        // quantity is parsed again from the text rather than taken from the value
                        // argument.
                        String origin = dialog.getExtra();
                        MerchItem.InventoryRegion region = deets.findInventoryRegion(origin);
                        if (region == null) {
                            throw new AssertionError("InventoryRegion for origin " + origin + " not found");
                        }
                        deets.setQuantityAvailable(region, parseQuantity(), this);
                    }
                };
            default:
                throw new AssertionError("Unknown request code in onEditTextResult: " + dialog.getTargetRequestCode());
        }
    }

    //ListDialogFragment.ControllerProvider
    @Override
    public ListDialogFragment.Controller createController(ListDialogFragment dialog) {
        // Routes by target request code as createPresenter does; only the type and visibility
        // codes are handled.
        switch (dialog.getTargetRequestCode()) {
            case REQUEST_CODE_EDIT_TYPE:
                return new ListSelectCallback(dialog) {
                    @Override
                    protected void saveSelection(long mTypeID) {
                        // The ID is the MerchType ID placed in the ids array by editType.
                        deets.setTypeID(mTypeID, this);
                    }
                };
            case REQUEST_CODE_EDIT_VISIBILITY:
                return new ListSelectCallback(dialog) {
                    @Override
                    protected void saveSelection(long mVisibility) {
                        // The ID is the ordinal set in editVisibility, turned back into the enum
                        // constant through values().
                        deets.setVisibility(MerchItem.Visibility.values()[(int) mVisibility], this);
                    }
                };
            default:
                throw new AssertionError("unknown list dialog fragment request code");
        }
    }

    private void setImageClickListeners() {
        for (int i = 0; i < mImageViews.length; i++) {
            // Each listener needs its own final copy of the loop index.
            final int index = i;
            mImageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImageGallery(index);
                }
            });
        }
    }

    /**
     * Opens the gallery at the tapped image. The chosen index and action come back in
     * onActivityResult under REQUEST_CODE_IMAGE_GALLERY.
     */
    public void openImageGallery(int index) {
        Intent intent = ImageGalleryActivity.createIntent(getContext(),
                deets.getTitle(), deets.getImageIDs(), index, deets.getImageIDs().size() > 1, true);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_GALLERY);
    }

    @OnClick
    void showImageOptions() {
        // Clearing the index makes the next upload add a new image rather than replace one chosen
        // earlier in the gallery.
        selectedImageIndex = -1;
        showImagePicker();
    }

    private void showImagePicker() {
        // An existing picker, such as one rebuilt from saved state, is reused.
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getContext());
        }
        imagePicker.showDefaultImageSourcePicker(getBaseActivity(), this, R.string.alert_title_merch_image);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result drops the picker, so the next pick starts from a new one.
        if (resultCode == Activity.RESULT_CANCELED) {
            LOG.info("AccountFragment.onActivityResult: cancelled, ignoring");
            imagePicker = null;
            return;
        }

        switch (requestCode) {

            case REQUEST_CODE_IMAGE_GALLERY:
                // The gallery must report the index it was on. The value stays in
                // selectedImageIndex so that a replace action can reuse it.
                selectedImageIndex = data.getIntExtra("com.mivevex.selectedIndex", -1);
                if (selectedImageIndex == -1) {
                    throw new AssertionError("image gallery result selected index is not set");
                }

                switch (resultCode) {
                    case ImageGalleryActivity.RESULT_DELETE:
                        mSpinny.show(true);
                        // Deletes the image ID at the reported index and refreshes the views only
                        // on success; a failure shows its message in an alert.
                        deets.deleteImageId(deets.getImageIDs().get(selectedImageIndex), new MerchItem.UpdateCallback() {
                            @Override
                            public void onMerchItemUpdateCompleted(Throwable error) {
                                mSpinny.hide(true);
                                if (error == null) {
                                    refreshViews();
                                } else {
                                    showAlert(error.getLocalizedMessage());
                                }
                            }
                        });
                        break;

                    case ImageGalleryActivity.RESULT_REPLACE:
                        // Replace reopens the picker with selectedImageIndex still set, so
                        // uploadImage swaps out that image instead of adding one.
                        showImagePicker();
                        break;
                    default:
                        throw new AssertionError("Unknown result code from image gallery: " + resultCode);
                }
                break;

            case 501: // take picture
                // Without a picker the result cannot be read. When the Deets are missing, the
                // picker is cleared because there is nothing to upload into.
                if (imagePicker == null) {
                    LOG.error("EditMerchFragment.onActivityResult: unexpected missing image picker on take picture success");
                    return;
                } else if (deets == null) {
                    LOG.error("EditMerchFragment.onActivityResult: no deets on take picture success, bailing");
                    imagePicker = null;
                    return;
                }
                LOG.info("EditMerchFragment.onActivityResult: take picture success");
                // The field is cleared right after this request, so a later pick starts with a new
                // picker from showImagePicker.
                imagePicker.getCameraImage(getActivity(), 2000, new ImagePicker.ImagePickerCallback() {
                    @Override
                    public void onImageReady(Bitmap bitmap) {
                        LOG.debug("EditMerchFragment.onActivityResult: photo taken, size:", bitmap.getWidth(), bitmap.getHeight());
                        uploadImage(bitmap);
                    }

                    @Override
                    public void onImageError(String message, Throwable throwable) {
                        showAlert("Problem accessing camera image");
                    }
                });
                imagePicker = null;
                break;

            case 502: // select image
                if (imagePicker == null) {
                    LOG.error("EditMerchFragment.onActivityResult: unexpected missing image picker on select image success");
                    return;
                } else if (deets == null) {
                    LOG.error("EditMerchFragment.onActivityResult: no deets on select image success, bailing");
                    imagePicker = null;
                    return;
                }
                LOG.info("EditMerchFragment.onActivityResult: select image success");
                // Same flow as taking a picture, but the bitmap is read from the result intent's
                // data.
                imagePicker.getPickedBitmap(getActivity(), data, 2000, new ImagePicker.ImagePickerCallback() {
                    @Override
                    public void onImageReady(Bitmap bitmap) {
                        LOG.debug("EditMerchFragment.onActivityResult: selected image, size:", bitmap.getWidth(), bitmap.getHeight());
                        uploadImage(bitmap);
                    }

                    @Override
                    public void onImageError(String message, Throwable throwable) {
                        showAlert("Problem accessing image");
                    }
                });
                imagePicker = null;
                break;

            default:
                imagePicker = null;
                throw new AssertionError("EditMerchFragment: unexpected activity requestCode " + requestCode);
        }

    }

    private void uploadImage(final Bitmap bitmap) {
        mSpinny.show(true);
        // With index -1 the upload adds an image; otherwise it replaces the image ID at that
        // index.
        ImageId replaceId = selectedImageIndex != -1
                ? deets.getImageIDs().get(selectedImageIndex)
                : null;

        // Show visibility prompt when adding the first image to a private item,
        // by testing whether there's no image that will be replaced
        // and no existing primary image.
        final boolean promptVisibility = (replaceId == null
                && deets.getImageID() == null
                && deets.getVisibility() == MerchItem.Visibility.PRIVATE);
        // The flag is taken before uploading because the upload changes the images it tests. For
        // example, adding a first image to a private item from the add button gives true, while
        // replacing one from the gallery gives false.
        deets.uploadImage(bitmap, replaceId, new MerchItem.UpdateCallback() {
            @Override
            public void onMerchItemUpdateCompleted(Throwable error) {
                mSpinny.hide(true);
                if (error == null) {
                    refreshViews();

                    if (promptVisibility) {
                        promptVisibilityChange();
                    }
                } else {
                    showAlert(error.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Offers to change visibility after a first image is added. The positive button calls
     * editVisibility, which repeats its canEditVisibility check.
     */
    private void promptVisibilityChange() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.merch_chage_visibility_promp_title)
                .setMessage(R.string.merch_chage_visibility_promp_message)
                .setNegativeButton(R.string.not_now_button_title, null)
                .setPositiveButton(R.string.change_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editVisibility();
                    }
                })
                .show();
    }

    private void showAlert(CharSequence message) {
        // The alert needs the activity as its context, so it is skipped once the fragment is
        // detached, such as when a save callback returns after the user has left.
        if (getActivity() == null) {
            return;
        }

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok_capital, null)
                .create();
        dialog.show();
    }

}
