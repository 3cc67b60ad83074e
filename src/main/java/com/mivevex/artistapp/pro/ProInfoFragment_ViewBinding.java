/*
 * Binds every view field of ProInfoFragment to its layout id. It puts debounced click listeners on
 * the upgrade, resubscribe and cancel buttons, each calling the fragment's matching handler. Each
 * required lookup fails at bind time, with a message naming the field or method, if the id is
 * missing or the view type differs. unbind nulls all fields and removes the three listeners, and
 * it can run only once.
 */
package com.mivevex.artistapp.pro;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;

public class ProInfoFragment_ViewBinding implements Unbinder {
  private ProInfoFragment target;

  private View viewUpgradeButton;

  private View viewResubscribeButton;

  private View viewCancelButton;

  public ProInfoFragment_ViewBinding(final ProInfoFragment target, View source) {
    this.target = target;

    View view;
    target.mUpgradeContainer = Utils.findRequiredView(source, R.id.upgrade_container, "field 'mUpgradeContainer'");
    target.mUpgradeText = Utils.findRequiredViewAsType(source, R.id.upgrade_text, "field 'mUpgradeText'", TextView.class);
    // Each button is found once as a plain View, then cast for the field and kept separately. This
    // lets unbind remove the listener after the fragment's field has been nulled.
    view = Utils.findRequiredView(source, R.id.upgrade_button, "field 'mUpgradeButton' and method 'onUpgradeClick'");
    target.mUpgradeButton = Utils.castView(view, R.id.upgrade_button, "field 'mUpgradeButton'", Button.class);
    viewUpgradeButton = view;
    // Debouncing drops a fast second tap, so a double tap does not start two checkout activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onUpgradeClick();
      }
    });
    target.mSubscriptionContainer = Utils.findRequiredView(source, R.id.subscription_container, "field 'mSubscriptionContainer'");
    target.mSubscriberSinceText = Utils.findRequiredViewAsType(source, R.id.subscriber_since_text, "field 'mSubscriberSinceText'", TextView.class);
    target.mNextPaymentText = Utils.findRequiredViewAsType(source, R.id.next_payment_text, "field 'mNextPaymentText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.resubscribe_button, "field 'mResubscribeButton' and method 'onResubscribeClick'");
    target.mResubscribeButton = Utils.castView(view, R.id.resubscribe_button, "field 'mResubscribeButton'", Button.class);
    viewResubscribeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onResubscribeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'mCancelButton' and method 'onCancelClick'");
    target.mCancelButton = Utils.castView(view, R.id.cancel_button, "field 'mCancelButton'", Button.class);
    viewCancelButton = view;
    // Likewise, one tap starts only one cancel task.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelClick();
      }
    });
    target.mRefundPolicyText = Utils.findRequiredViewAsType(source, R.id.refund_policy_text, "field 'mRefundPolicyText'", TextView.class);
    target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
    // The box is bound as ProInfoBoxLayout, so the layout must use that custom view at this id.
    target.mDomainInfoBox = Utils.findRequiredViewAsType(source, R.id.domain_info_box, "field 'mDomainInfoBox'", ProInfoBoxLayout.class);
  }

  @Override
  public void unbind() {
    ProInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated unbind hits the IllegalStateException
    // above.
    this.target = null;

    target.mUpgradeContainer = null;
    target.mUpgradeText = null;
    target.mUpgradeButton = null;
    target.mSubscriptionContainer = null;
    target.mSubscriberSinceText = null;
    target.mNextPaymentText = null;
    target.mResubscribeButton = null;
    target.mCancelButton = null;
    target.mRefundPolicyText = null;
    target.mSpinny = null;
    target.mDomainInfoBox = null;

    // Removing the listeners stops the buttons from holding the fragment through their click
    // handlers.
    viewUpgradeButton.setOnClickListener(null);
    viewUpgradeButton = null;
    viewResubscribeButton.setOnClickListener(null);
    viewResubscribeButton = null;
    viewCancelButton.setOnClickListener(null);
    viewCancelButton = null;
  }
}
