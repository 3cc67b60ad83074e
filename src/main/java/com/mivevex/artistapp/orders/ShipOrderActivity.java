/*
 * Screen for shipping one unshipped order of the logged-in user's selected band. onCreate finds
 * the order by the payment ID passed in the intent, among the band's cached unshipped orders. Code
 * holding this activity calls markShipped, which runs the ship request on a background thread
 * behind a modal spinner. On success the activity returns RESULT_OK with the payment ID, item IDs
 * and ship date and closes; on failure it shows a snackbar and stays open. Back is ignored, so the
 * cancel button is the way out without shipping.
 */
package com.mivevex.artistapp.orders;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.SafeAsyncTask;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Date;

public class ShipOrderActivity extends BaseActivity {
    private Band band;
    private MerchOrder order;
    private ModalSpinnyView spinner;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, in which case the lookup below finds no order and the
        // AssertionError is thrown.
        long orderID = getIntent().getLongExtra("com.mivevex.payment_id", 0L);
        band = User.getLoggedInSelectedBand();
        // Java assert statements run only when assertions are enabled.
        assert band != null;
        order = band.getMerchOrders().getUnshippedOrders().findOrderByPaymentID(orderID);
        if (order == null) {
            throw new AssertionError("order " + orderID + " not found");
        }
        setContentView(R.layout.ship_order_activity);
        setupToolbar(R.id.toolbar, false);
        Button cancelButton = findViewById(R.id.cancel);
        assert cancelButton != null;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        spinner = findViewById(R.id.spinny);
    }

    MerchOrder getOrder() {
        return order;
    }

    void markShipped(final long[] shippedItemIDs, final String trackNumber) {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the serial default.
        new ShipOrderTask(shippedItemIDs, trackNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onBackPressed() {
        // back is ignored here; the cancel button closes this screen
    }

    private class ShipOrderTask extends SafeAsyncTask {
        private final String notes;
        private final long bandId;
        private final long paymentId;
        private final long[] saleItemIds;
        private final Date shipDate;

        /**
         * Band ID, payment ID and ship date are captured on the UI thread at construction, so the
         * background call reads no activity state.
         */
        private ShipOrderTask(long[] saleItemIds, final String notes) {
            this.notes = notes;
            this.bandId = band.getID();
            this.paymentId = order.getPaymentID();
            this.saleItemIds = saleItemIds;
            // The ship date is the task's creation time; the same value is sent to the server and
            // returned to the caller.
            this.shipDate = new Date();
        }

        @Override
        protected void onPreExecute() {
            spinner.show(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            onShipResult((Void) result);
        }

        protected void onShipResult(Void result) {
            // On failure the spinner is hidden and the screen stays open so the user can retry.
            if (mThrowable != null) {
                spinner.hide(true);
                View root = findViewById(android.R.id.content);
                assert root != null;
                Snackbar.make(root, "mark as shipped failed", Snackbar.LENGTH_LONG).show();
            } else {
                // The payment ID goes back under the same key that onCreate reads it from.
                Intent intent = new Intent();
                intent.putExtra("com.mivevex.payment_id", paymentId);
                intent.putExtra("com.mivevex.sale_item_ids", saleItemIds);
                intent.putExtra("com.mivevex.ship_date", shipDate);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        @Override
        protected Object doInBackground() throws HttpRequestException, IOException, InterruptedException {
            return sendShipRequest();
        }

        protected Void sendShipRequest() throws HttpRequestException, IOException, InterruptedException {
            // call() runs the request while blocking this background thread; failures are thrown
            // out of doInBackground rather than caught here.
            ArtistAppModules.getMerchOrdersModule().markAsShipped(bandId, paymentId, saleItemIds, shipDate, notes).call();
            return null;
        }
    }
}
