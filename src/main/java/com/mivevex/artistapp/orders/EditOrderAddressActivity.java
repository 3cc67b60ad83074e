/*
 * Screen for changing the shipping address of one merch order belonging to the logged-in user's
 * selected band. onCreate finds the order using the payment id and the shipped flag from the
 * launching intent, then builds a mutable draft from the order's merged address, which the form
 * fragment edits. Save sends the draft and revert asks for the original address back, each on a
 * background AsyncTask while the buttons are disabled and a spinner shows. On success the order's
 * override address is set locally and the activity returns RESULT_OK with the payment id. On
 * failure an error dialog appears and the form is enabled again.
 */
package com.mivevex.artistapp.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandMerchOrders;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.artistapp.MerchOrdersModule;
import com.mivevex.shared.network.exception.HttpRequestException;

import java.io.IOException;

public class EditOrderAddressActivity extends BaseActivity {
    private ModalSpinnyView spinny;
    private Button saveButton;
    private Button cancelButton;

    private BandMerchOrders merchOrders;
    private MerchOrder order;
    /**
     * The draft the form writes into as the user types; UpdateAddressTask sends it to the server.
     */
    private MerchOrder.MutableAddress editedAddress;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // If the extra is missing, the id is 0, and the lookup below then fails unless an order
        // has that id.
        long orderId = intent.getLongExtra("com.mivevex.payment_id", 0);

        Band band = User.getLoggedInSelectedBand();
        assert band != null;

        boolean shipped = intent.getBooleanExtra("com.mivevex.shipped", false);

        merchOrders = band.getMerchOrders();
        // The shipped extra decides which list is searched, so the caller must pass the flag that
        // matches the order's list.
        order = (shipped
            ? merchOrders.getShippedOrders()
            : merchOrders.getUnshippedOrders()).findOrderByPaymentID(orderId);
        // A missing order stops the screen with a message naming the list and the id, for example
        // "unshipped order id 17 not found".
        if (order == null) {
            throw new AssertionError((shipped ? "shipped" : "unshipped")
                + " order id " + orderId + " not found");
        }

        editedAddress = new MerchOrder.MutableAddress(order.getMergedAddress());

        setContentView(R.layout.edit_order_address_activity);
        setupToolbar(R.id.toolbar, false);

        cancelButton = findViewById(R.id.cancel);
        assert cancelButton != null;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        saveButton = findViewById(R.id.save);
        assert saveButton != null;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveAddress();
            }
        });

        spinny = findViewById(R.id.spinny);
    }

    @Override public void onBackPressed() {
        // Back is ignored; the user leaves via save or cancel.
    }

    MerchOrder.MutableAddress getEditedAddress() {
        return editedAddress;
    }

    MerchOrder getOrder() {
        return order;
    }

    /**
     * Called from the fragment's show-original button. The dialog lists the original name and
     * formatted address. Its positive button starts a revert, while cancel only closes the dialog.
     */
    public void showOriginalAddressDialog() {
        MerchOrder.Address origAddress = order.getOriginalAddress();
        AlertDialog dialog =
            new AlertDialog.Builder(this)
                .setTitle("Original Address")
                .setMessage(origAddress.getName() + "\n" + origAddress.getFormattedAddress())
                .setNegativeButton(R.string.shared_cancel_capital, null)
                .setPositiveButton(R.string.use_original_address_button,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            revertAddress();
                        }
                    }).create();

        dialog.show();
    }

    private void revertAddress() {
        setBusy(true);

        // Running on the thread-pool executor lets this task run alongside other AsyncTasks
        // instead of queuing behind them on the default serial executor.
        new RevertAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveAddress() {
        setBusy(true);

        new UpdateAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both tasks end here. After an update, address is the saved draft; after a revert it is null,
     * which becomes the order's override address.
     */
    private void finishWithAddress(MerchOrder.Address address) {
        order.setOverrideAddress(address);
        Intent result = new Intent();
        // Only the payment id is returned; the new address is stored on the order object itself.
        result.putExtra("com.mivevex.payment_id", order.getPaymentID());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Enables the form again before showing the exception's localized message under the
     * network-error title.
     */
    private void showError(Exception error) {
        setBusy(false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.network_error_title)
            .setMessage(error.getLocalizedMessage());
        dialogBuilder.create().show();
    }

    private void setBusy(boolean isBusy) {
        if (isBusy) {
            // Removes focus from the focused view, if any, while the form is busy.
            View currentFocus = getWindow().getCurrentFocus();
            if (currentFocus != null) currentFocus.clearFocus();
        }

        saveButton.setEnabled(!isBusy);
        cancelButton.setEnabled(!isBusy);
        if (isBusy) {
            spinny.show(true);
        } else {
            spinny.hide(true);
        }
    }

    /**
     * Sends editedAddress for this order. The ids are read on the main thread in onPreExecute, and
     * only the request itself runs in the background.
     */
    private class UpdateAddressTask extends AsyncTask<Void, Void, Void> {
        private Exception error;
        private long bandId;
        private long paymentId;

        @Override protected void onPreExecute() {
            bandId = merchOrders.getBandID();
            paymentId = order.getPaymentID();
        }

        @Override protected Void doInBackground(Void... args) {
            GsonRequest<MerchOrdersModule.MerchOrderUpdateResponse> req =
                ArtistAppModules.getMerchOrdersModule().updateOrderAddress(bandId, paymentId,
                    editedAddress);
            // Only these three failure types are stored. The error is reported from onPostExecute,
            // which runs on the main thread, because doInBackground must not touch views.
            try {
                req.call();
            } catch (IOException | InterruptedException | HttpRequestException e) {
                error = e;
            }

            return null;
        }
        @Override protected void onPostExecute(Void unused) {
            onUpdateFinished(unused);
        }

        /**
         * A null error means the request finished without any of the caught exceptions.
         */
        protected void onUpdateFinished(Void unused) {
            if (error == null) {
                finishWithAddress(editedAddress);
            } else {
                showError(error);
            }
        }
    }

    /**
     * Follows the same flow as UpdateAddressTask, but asks the server to revert to the original
     * address and sends no draft.
     */
    private class RevertAddressTask extends AsyncTask<Void, Void, Void> {
        private Exception error;
        private long bandId;
        private long paymentId;

        @Override protected void onPreExecute() {
            bandId = merchOrders.getBandID();
            paymentId = order.getPaymentID();
        }

        @Override protected Void doInBackground(Void... args) {
            GsonRequest<MerchOrdersModule.MerchOrderUpdateResponse> req =
                ArtistAppModules.getMerchOrdersModule().revertOrderAddress(bandId, paymentId);
            try {
                req.call();
            } catch (IOException | InterruptedException | HttpRequestException e) {
                error = e;
            }

            return null;
        }

        @Override protected void onPostExecute(Void unused) {
            onRevertFinished(unused);
        }

        protected void onRevertFinished(Void unused) {
            if (error == null) {
                finishWithAddress(null);
            } else {
                showError(error);
            }
        }
    }
}
