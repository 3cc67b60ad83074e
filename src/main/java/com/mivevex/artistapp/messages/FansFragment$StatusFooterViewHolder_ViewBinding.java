/*
 * Binds the footer's single text view into the status footer holder and clears it on unbind. A
 * second unbind throws because the first call drops target.
 */
package com.mivevex.artistapp.messages;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class FansFragment$StatusFooterViewHolder_ViewBinding implements Unbinder {
  private FansFragment.StatusFooterViewHolder target;

  public FansFragment$StatusFooterViewHolder_ViewBinding(FansFragment.StatusFooterViewHolder target,
      View source) {
    this.target = target;

    // Because the lookup uses the generic text id, the footer layout inflated for this holder must
    // contain a TextView with that id.
    target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
  }

  @Override
  public void unbind() {
    FansFragment.StatusFooterViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
  }
}
