/*
 * Connects a merch item row holder to its row views. The constructor looks up five views by id,
 * fails if any is absent, and stores each in the holder's matching field. unbind clears those
 * fields again so the holder no longer references the row's views. Each binding serves one holder
 * and may be unbound only once.
 */
package com.mivevex.artistapp.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class MerchListFragment$ItemViewHolder_ViewBinding implements Unbinder {
  private MerchListFragment.ItemViewHolder target;

  public MerchListFragment$ItemViewHolder_ViewBinding(MerchListFragment.ItemViewHolder target,
      View source) {
    this.target = target;

    target.art = Utils.findRequiredViewAsType(source, R.id.art, "field 'art'", BCImageView.class);
    target.artPlaceholder = Utils.findRequiredViewAsType(source, R.id.art_placeholder, "field 'artPlaceholder'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.type, "field 'type'", TextView.class);
    target.privateBadge = Utils.findRequiredViewAsType(source, R.id.private_badge, "field 'privateBadge'", TextView.class);
  }

  public void unbind() {
    MerchListFragment.ItemViewHolder target = this.target;
    // Reading target into a local and nulling the field first makes a second unbind fail here
    // instead of clearing the holder twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.art = null;
    target.artPlaceholder = null;
    target.title = null;
    target.type = null;
    target.privateBadge = null;
  }
}
