/*
 * Connects ProInfoBoxLayout's image, title and body fields to the views inflated from its box
 * layout, and nulls them on unbind.
 */
package com.mivevex.artistapp.pro;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class ProInfoBoxLayout_ViewBinding implements Unbinder {
  private ProInfoBoxLayout target;

  public ProInfoBoxLayout_ViewBinding(ProInfoBoxLayout target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has the wrong type, so the box layout
    // must keep all three ids.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImageView'", ImageView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mBodyView = Utils.findRequiredViewAsType(source, R.id.body, "field 'mBodyView'", TextView.class);
  }

  @Override
  public void unbind() {
    ProInfoBoxLayout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mTitleView = null;
    target.mBodyView = null;
  }
}
