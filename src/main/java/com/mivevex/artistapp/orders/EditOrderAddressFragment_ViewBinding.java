package com.mivevex.artistapp.orders;

import af.b_2;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class EditOrderAddressFragment_ViewBinding implements Unbinder {
  private EditOrderAddressFragment target;

  private View showOriginalView;

  public EditOrderAddressFragment_ViewBinding(final EditOrderAddressFragment target, View source) {
    this.target = target;

    target.mLinearLayout = b_2.b(source, R.id.linear_layout, "field 'mLinearLayout'", LinearLayout.class);
    View view;
    // The same view backs both the button field and its click listener.
    view = b_2.a(source, R.id.show_original, "field 'mShowOriginalButton' and method 'onShowOriginalClick'");
    target.mShowOriginalButton = b_2.c(view, R.id.show_original, "field 'mShowOriginalButton'", Button.class);
    showOriginalView = view;
    // The listener forwards to onShowOriginalClick, so that method must stay reachable from this
    // class.
    view.setOnClickListener(new af.a_2() {
      @Override
      public void a(View v) {
        target.onShowOriginalClick();
      }
    });
  }
}
