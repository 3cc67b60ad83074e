/*
 * Connects ShipOrderFragment's view fields to the views in its inflated layout and routes ship
 * button clicks to markAsShipped; unbind undoes both. The constructor runs when ButterKnife binds
 * the fragment, and unbind may run only once.
 */
package com.mivevex.artistapp.orders;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class ShipOrderFragment_ViewBinding implements Unbinder {
  private ShipOrderFragment target;

  private View shipButtonView;

  public ShipOrderFragment_ViewBinding(final ShipOrderFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws with the quoted field name when the id is absent from the
    // layout, so layout ids and fields must stay in step.
    view = Utils.findRequiredView(source, R.id.ship_button, "field 'mShipButton' and method 'markAsShipped'");
    target.mShipButton = Utils.castView(view, R.id.ship_button, "field 'mShipButton'", Button.class);
    shipButtonView = view;
    // The debouncing listener ignores clicks in rapid succession, so a fast double tap calls
    // markAsShipped once.
    shipButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.markAsShipped();
      }
    });
    target.mNotificationMessageEditText = Utils.findRequiredViewAsType(source, R.id.notification_message, "field 'mNotificationMessageEditText'", EditText.class);
    target.mItemsList = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'mItemsList'", LinearLayout.class);
    target.mShipToAddress = Utils.findRequiredViewAsType(source, R.id.ship_to_address, "field 'mShipToAddress'", TextView.class);
    target.mFanImage = Utils.findRequiredViewAsType(source, R.id.fan_image, "field 'mFanImage'", BCImageView.class);
    target.mFanName = Utils.findRequiredViewAsType(source, R.id.fan_name, "field 'mFanName'", TextView.class);
    target.mFanNotes = Utils.findRequiredViewAsType(source, R.id.fan_notes, "field 'mFanNotes'", TextView.class);
  }

  @Override
  public void unbind() {
    ShipOrderFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mShipButton = null;
    target.mNotificationMessageEditText = null;
    target.mItemsList = null;
    target.mShipToAddress = null;
    target.mFanImage = null;
    target.mFanName = null;
    target.mFanNotes = null;

    // The saved button reference lets the click listener be removed, so the button no longer calls
    // into the fragment.
    shipButtonView.setOnClickListener(null);
    shipButtonView = null;
  }
}
