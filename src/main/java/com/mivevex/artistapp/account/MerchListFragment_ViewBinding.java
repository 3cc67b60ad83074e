/*
 * Attaches the merch list fragment to its layout. The constructor stores the overlay and the
 * recycler view in the fragment's fields and routes clicks on the why-merch button to
 * onWhyMerchClick. It keeps the button so unbind can remove that listener. unbind clears both
 * fields and the listener and may run only once per binding.
 */
package com.mivevex.artistapp.account;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class MerchListFragment_ViewBinding implements Unbinder {
  private MerchListFragment target;

  private View viewWhyMerchButton;

  public MerchListFragment_ViewBinding(final MerchListFragment target, View source) {
    this.target = target;

    View view;
    target.mWhyMerchOverlay = Utils.findRequiredView(source, R.id.why_merch_overlay, "field 'mWhyMerchOverlay'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    // The button is used only as a click source and gets no field in the fragment.
    view = Utils.findRequiredView(source, R.id.why_merch_button, "method 'onWhyMerchClick'");
    viewWhyMerchButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View v) {
        target.onWhyMerchClick();
      }
    });
  }

  public void unbind() {
    MerchListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWhyMerchOverlay = null;
    target.mRecyclerView = null;

    viewWhyMerchButton.setOnClickListener(null);
    viewWhyMerchButton = null;
  }
}
