/*
 * Form body of the address editor: one row per address token, each holding a label view and then a
 * value view. onCreateView maps every token to its row and connects edits to the draft address.
 * onActivityCreated fills the rows from the activity's draft and then arranges them for the
 * draft's country. Tapping the country row opens a picker for a result, and the reply arranges the
 * rows again for the new country's format.
 */
package com.mivevex.artistapp.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.WrapperActivity;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.data.Country;

import java.util.HashMap;
import java.util.Map;

/** Body for EditOrderAddressActivity. */
public class EditOrderAddressFragment extends BaseFragment {
    @BindView(R.id.linear_layout) LinearLayout mLinearLayout;
    @BindView(R.id.show_original) Button mShowOriginalButton;

    /**
     * Maps each token to its row. The map is filled once in onCreateView, and bindCountry re-adds
     * rows to mLinearLayout in the order the country's format requires.
     */
    private final Map<Country.AddressFormat.Token, LinearLayout> layoutsByToken =
        new HashMap<>(6);
    private MerchOrder.MutableAddress address;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_order_address_fragment, container, false);
        ButterKnife.bind(this, v);

        // Every Token value needs a case here; a value with no row reaches the default branch and
        // throws.
        for (final Country.AddressFormat.Token token : Country.AddressFormat.Token.values()) {
            LinearLayout layout;
            switch (token) {
                case NAME:
                    layout = v.findViewById(R.id.name_row);
                    break;
                case STREET1:
                    layout = v.findViewById(R.id.street1_row);
                    break;
                case STREET2:
                    layout = v.findViewById(R.id.street2_row);
                    break;
                case CITY:
                    layout = v.findViewById(R.id.city_row);
                    break;
                case STATE:
                    layout = v.findViewById(R.id.state_row);
                    break;
                case ZIP:
                    layout = v.findViewById(R.id.zip_row);
                    break;
                case COUNTRY:
                    layout = v.findViewById(R.id.country_row);
                    break;
                default:
                    throw new AssertionError("Unknown token " + token);
            }
            layoutsByToken.put(token, layout);

            // The country is picked rather than typed, so its row gets a click handler instead of
            // a text watcher.
            if (token == Country.AddressFormat.Token.COUNTRY) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        launchCountryPicker();
                    }
                });
            } else {
                TextView fieldView = getValueView(layout);
                fieldView.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int
                            after) {
                    }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override public void afterTextChanged(Editable s) {
                        // Writes are skipped while address is still null, which is the case during
                        // the initial fill in onActivityCreated.
                        if (address == null) return;
                        address.setTokenValue(token, s.toString());
                    }
                });
            }
        }

        return v;
    }

    /**
     * Passes the click to the hosting activity, which owns the order and the revert task. Does
     * nothing if the fragment is detached.
     */
    @OnClick void onShowOriginalClick() {
        EditOrderAddressActivity act = (EditOrderAddressActivity) getActivity();
        if (act == null) return;

        act.showOriginalAddressDialog();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EditOrderAddressActivity act = (EditOrderAddressActivity) getActivity();
        // The cast assumes the host activity is an EditOrderAddressActivity.
        MerchOrder.MutableAddress address = act.getEditedAddress();
        for (Country.AddressFormat.Token token : Country.AddressFormat.Token.values()) {
            LinearLayout layout = layoutsByToken.get(token);
            getValueView(layout).setText(address.getTokenValue(token));
        }
        // After the loop, so the country row shows the name rather than the code.
        bindCountry(address.getCountry());

        // Only offer the original address when it has been overridden
        MerchOrder order = act.getOrder();
        mShowOriginalButton.setVisibility(order.getOverrideAddress() == null ?
            View.GONE : View.VISIBLE);

        // Assigned last, so the text watchers ignore the setText calls made above.
        this.address = address;
    }

    private void launchCountryPicker() {
        Bundle args = new Bundle();
        // Sends the draft's current country code under the same extra key that the picker's result
        // is read from.
        String countryCode = address.getCountry().getCode();
        args.putString("com.mivevex.country_extra", countryCode);
        // 42 is the request code that onActivityResult checks for.
        WrapperActivity.launchForResult(this, CountryPickerFragment.class, args, 42);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code leaves both the draft and the layout
        // unchanged.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("com.mivevex.country_extra");
            if (code == null) {
                throw new AssertionError("Missing country code result from country picker");
            }

            // The new code goes into the draft through the COUNTRY token, and the rows are then
            // arranged again for address.getCountry().
            address.setTokenValue(Country.AddressFormat.Token.COUNTRY, code);
            bindCountry(address.getCountry());
        }
    }

    private void bindCountry(Country country) {
        // Removing every child first lets the same row views be added again in a new order, since
        // a view that still has a parent cannot be added.
        mLinearLayout.removeAllViews();

        Country.AddressFormat format = country.getAddressFormat();
        // Tokens missing from this format's ordering stay detached, so their rows are not shown.
        for (Country.AddressFormat.Token token : format.getTokenOrdering()) {
            LinearLayout layout = layoutsByToken.get(token);
            mLinearLayout.addView(layout);

            // The second street line is shown without a label
            if (token == Country.AddressFormat.Token.STREET2) {
                // Setting the label to null hides the label of the second street line.
                getLabelView(layout).setText(null);
            } else {
                getLabelView(layout).setText(token.getLocalizedLabel());
            }

            if (token == Country.AddressFormat.Token.COUNTRY) {
                // The country row shows the country's name rather than its code.
                getValueView(layout).setText(country.getName());
            }
        }

        // The show-original button is appended after the rows each time, because removeAllViews
        // also removed it.
        mLinearLayout.addView(mShowOriginalButton);
    }

    /**
     * Every row must hold its label at child index 0 and its value at child index 1.
     */
    private TextView getLabelView(LinearLayout row) {
        return (TextView) row.getChildAt(0);
    }

    private TextView getValueView(LinearLayout row) {
        return (TextView) row.getChildAt(1);
    }
}
