/*
 * Dialog that takes the details from its target fragment, prefills a days field and an exception
 * checkbox, and on Save shows a spinner and passes the edited values to the details with itself as
 * the callback. The callback hides the spinner and either shows the error in an alert, leaving the
 * dialog open for another try, or has the target redraw its views and closes the dialog. The
 * target must be an EditMerchFragment set before the view is created, since both onCreateView and
 * the success path cast it.
 */
package com.mivevex.artistapp.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.MerchItem;

/**
 * Edits a merch item's shipping: the days it takes to ship and the shipping exception; the release
 * date and the shipping regions are sent as they are. The target
 * is the EditMerchFragment, whose details are saved (set_merch_item_shipping) and whose views are
 * refreshed afterwards; nothing is reported through onActivityResult.
 */
public class ShippingDialogFragment extends AppCompatDialogFragment implements MerchItem.UpdateCallback {
    private MerchItem.Deets deets;
    private EditText daysField;
    private CheckBox exceptionBox;
    private ModalSpinnyView spinny;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shipping_dialog_fragment, container, false);
        deets = ((EditMerchFragment) getTargetFragment()).getDetails();
        daysField = view.findViewById(R.id.fulfillment_days);
        exceptionBox = view.findViewById(R.id.shipping_exception);
        spinny = view.findViewById(R.id.spinny);
        // The stored day count is shown as digits, e.g. 3 shows "3".
        daysField.setText(String.valueOf(deets.getFulfillmentDays()));
        exceptionBox.setChecked(deets.isShippingException());
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    private void save() {
        String days = daysField.getText().toString();
        spinny.show(true);
        // An empty field is sent as 0 days: "" gives 0 and "5" gives 5.
        deets.setShipping(TextUtils.isEmpty(days) ? 0 : Integer.parseInt(days), deets.getReleaseDate(),
                exceptionBox.isChecked(), deets.getShippingRegions(), this);
    }

    @Override
    public void onMerchItemUpdateCompleted(Throwable error) {
        spinny.hide(true);
        if (error != null) {
            new AlertDialog.Builder(requireContext())
                    .setMessage(error.getLocalizedMessage())
                    .setPositiveButton(R.string.ok_capital, null)
                    .show();
            return;
        }
        ((EditMerchFragment) getTargetFragment()).refreshViews();
        dismiss();
    }
}
