package com.mivevex.artistapp.orders;

import af.a_2;
import af.b_2;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

/**
 * Wires ShipOrderFragment's fields and the ship button's click to views of the inflated layout. It
 * is created when ButterKnife.bind runs in onCreateView().
 */
public class ShipOrderFragment_ViewBinding implements Unbinder {
  private ShipOrderFragment target;

  private View shipButtonView;

  public ShipOrderFragment_ViewBinding(final ShipOrderFragment target, View source) {
    this.target = target;

    View view;
    // The ship button is looked up once and serves as both the mShipButton field and the
    // markAsShipped() click target.
    view = b_2.a(source, R.id.ship_button, "field 'mShipButton' and method 'markAsShipped'");
    target.mShipButton = b_2.c(view, R.id.ship_button, "field 'mShipButton'", Button.class);
    shipButtonView = view;
    shipButtonView.setOnClickListener(new a_2() {
      @Override
      public void a(View v) {
        target.markAsShipped();
      }
    });
    target.mNotificationMessageEditText = b_2.b(source, R.id.notification_message, "field 'mNotificationMessageEditText'", EditText.class);
    target.mItemsList = b_2.b(source, R.id.items_list, "field 'mItemsList'", LinearLayout.class);
    target.mShipToAddress = b_2.b(source, R.id.ship_to_address, "field 'mShipToAddress'", TextView.class);
    target.mFanImage = b_2.b(source, R.id.fan_image, "field 'mFanImage'", BCImageView.class);
    target.mFanName = b_2.b(source, R.id.fan_name, "field 'mFanName'", TextView.class);
    target.mFanNotes = b_2.b(source, R.id.fan_notes, "field 'mFanNotes'", TextView.class);
  }
}
