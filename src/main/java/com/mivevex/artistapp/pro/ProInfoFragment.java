/*
 * Shows the selected band's pro status. When the band is not pro, it shows an upgrade offer with
 * the price; when it is pro, it shows subscription dates with cancel or resubscribe actions.
 * refreshProInfo rebuilds the screen when the view is created and on every sync notification,
 * since the fragment observes the sync observable while its view exists. Upgrading opens
 * ProCheckoutActivity with request 1, and result 1 brings up the success dialog. Cancelling, or
 * resubscribing without checkout, runs a background server call and then a sync, whose
 * notification refreshes the screen and hides the spinner.
 */
package com.mivevex.artistapp.pro;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.DateUtils;
import com.mivevex.shared.util.SafeAsyncTask;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment showing pro information and upgrade options.
 */
public class ProInfoFragment extends BaseFragment implements Observer
{
    @BindView(R.id.upgrade_container) View mUpgradeContainer;
    @BindView(R.id.upgrade_text) TextView mUpgradeText;
    @BindView(R.id.upgrade_button) Button mUpgradeButton;
    @BindView(R.id.subscription_container) View mSubscriptionContainer;
    @BindView(R.id.subscriber_since_text) TextView mSubscriberSinceText;
    @BindView(R.id.next_payment_text) TextView mNextPaymentText;
    @BindView(R.id.resubscribe_button) Button mResubscribeButton;
    @BindView(R.id.cancel_button) Button mCancelButton;
    @BindView(R.id.refund_policy_text) TextView mRefundPolicyText;
    @BindView(R.id.spinny) ModalSpinnyView mSpinny;
    @BindView(R.id.domain_info_box) ProInfoBoxLayout mDomainInfoBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pro_info_fragment, container, false);
        ButterKnife.bind(this, view);
        // LinkMovementMethod lets links inside the refund policy text be tapped.
        mRefundPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        // The views are filled before the observer is added, so the first render does not wait for
        // a sync.
        refreshProInfo();
        // observe sync to update pro info when it changes
        SyncController.getInstance().getSyncObservable().addObserver(this);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Pairs with the addObserver in onCreateView, so each view instance registers once and no
        // sync update reaches this fragment after its view is gone.
        SyncController.getInstance().getSyncObservable().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().setupToolbar(R.id.toolbar, true);
    }

    private void refreshProInfo()
    {
        // A sync update can arrive while the fragment is detached; getString would throw without a
        // host, so the refresh is skipped then.
        if (getBaseActivity() == null) {
            // no activity, nothing to do
            return;
        }
        Band band = User.getLoggedInSelectedBand();
        assert band != null;
        Band.ProInfo info = band.getProInfo();
        boolean isPro = info.isPro();
        Date since = info.getSinceDate();
        Date nextPayment = info.getNextBillingDate();
        Date expiration = info.getExpirationDate();

        mUpgradeContainer.setVisibility(isPro ? View.GONE : View.VISIBLE);
        if (!isPro) {
            // fill in the upgrade text
            Money discount = info.getMonthlyPriceAfterDiscount();
            // With no discounted price, the plain template takes one price; otherwise the template
            // takes the regular and the discounted price, in that order.
            if (discount == null) {
                mUpgradeText.setText(getString(R.string.pro_info_head, info.getMonthlyPrice().toShortString()));
            }
            else {
                mUpgradeText.setText(getString(R.string.pro_info_head_with_discount, info.getMonthlyPrice().toShortString(), discount.toShortString()));
            }
        }

        // The subscription details need pro plus a since date. Cancel needs a next billing date
        // and no expiration, and resubscribe needs an expiration. For example, a pro band with an
        // expiration set shows resubscribe but not cancel.
        mSubscriptionContainer.setVisibility(isPro && since != null ? View.VISIBLE : View.GONE);
        mCancelButton.setVisibility(isPro && nextPayment != null && expiration == null ? View.VISIBLE : View.GONE);
        mResubscribeButton.setVisibility(isPro && expiration != null ? View.VISIBLE : View.GONE);
        if (isPro && since != null) {
            // fill in the subscription details
            mSubscriberSinceText.setText(getString(R.string.pro_since_template, DateUtils.formatDate(since)));
            mNextPaymentText.setVisibility(nextPayment != null || expiration != null ? View.VISIBLE : View.GONE);
            // When both dates are set, the expiration wins over the next payment date.
            if (expiration != null) {
                mNextPaymentText.setText(getString(R.string.pro_expiration_template, DateUtils.formatDate(expiration)));
            }
            else if (nextPayment != null) {
                mNextPaymentText.setText(getString(R.string.pro_next_payment_template, DateUtils.formatDate(nextPayment)));
            }
        }

        // The domain box body is refreshed on every call, whatever the pro status, using the
        // band's subdomain.
        mDomainInfoBox.setBodyText(getString(R.string.pro_domain_info_text, band.getSubdomain()));
    }

    @OnClick void onUpgradeClick()
    {
        // Request code 1 is the one matched in onActivityResult.
        startActivityForResult(new Intent(getContext(), ProCheckoutActivity.class), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1 is set by ProCheckoutFragment after a successful purchase sync; back or the
        // /pro exit leaves the default result, so no dialog appears.
        if (requestCode == 1 && resultCode == 1) {
            // show the checkout success dialog
            new ProCheckoutSuccessDialogFragment().show(getFragmentManager(), "checkout_success");
        }
    }

    @OnClick void onCancelClick()
    {
        // The spinner stays up until update hides it after the sync, or until the task's error
        // path hides it.
        mSpinny.show(true);
        new SubscriptionChangeTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @OnClick void onResubscribeClick()
    {
        final Band band = User.getLoggedInSelectedBand();
        assert band != null;
        // When the band's pro info requires checkout, resubscribing reuses the upgrade flow and
        // its result handling; otherwise the change is sent straight to the server.
        if (band.getProInfo().resubscribeRequiresCheckout()) {
            // trigger checkout
            onUpgradeClick();
        }
        else {
            // resubscribe directly
            mSpinny.show(true);
            new SubscriptionChangeTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // refresh on sync
        refreshProInfo();
        // Only a spinner that is showing is hidden, such as one left up by a cancel or resubscribe
        // request.
        if (mSpinny.getVisibility() == View.VISIBLE) {
            mSpinny.hide(true);
        }
    }

    /**
     * Sends a cancel or resubscribe request for the selected band through the pro module, then
     * hands the outcome to onChangeFinished, which treats a non-null mThrowable as failure.
     */
    private class SubscriptionChangeTask extends SafeAsyncTask<Void>
    {
        private final boolean resubscribe;

        private long bandId;

        private SubscriptionChangeTask(boolean resubscribe) {
            this.resubscribe = resubscribe;
        }

        @Override
        protected void onPreExecute()
        {
            // The band id is read in onPreExecute, before the background call starts, so the
            // request targets the band selected when it began.
            bandId = User.getLoggedInSelectedBand().getID();
        }

        @Override
        protected Void doInBackground()
                throws HttpRequestException, IOException, InterruptedException
        {
            return performChange();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onChangeFinished(result);
        }

        /**
         * Picks the resubscribe or cancel request by the flag and runs it with call(); any
         * HttpRequestException, IOException or InterruptedException propagates out of
         * doInBackground.
         */
        protected Void performChange() throws HttpRequestException, IOException, InterruptedException
        {
            (resubscribe ? ArtistAppModules.getProModule().resubscribe(bandId)
                         : ArtistAppModules.getProModule().cancel(bandId)).call();

            return null;
        }

        protected void onChangeFinished(Void result)
        {
            // On success the spinner stays up until the sync notification reaches update; on
            // failure it is hidden here, and the error message shows only if the view still
            // exists.
            if (mThrowable == null) {
                // sync to refresh pro info from the server
                SyncController.getInstance().syncNow();
            }
            else {
                // error :(
                mSpinny.hide(true);
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, mThrowable.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }
}
