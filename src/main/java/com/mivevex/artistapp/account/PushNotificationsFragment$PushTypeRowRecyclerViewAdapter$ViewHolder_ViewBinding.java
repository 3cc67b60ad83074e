/*
 * Looks up the push-type switch in a row view for the push settings holder, and unbind clears it
 * again. The lookup is optional, so a row layout without that id leaves the field null instead of
 * failing; the push adapter uses this one holder for its header, setting and footer rows.
 */
package com.mivevex.artistapp.account;

import android.view.View;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class PushNotificationsFragment$PushTypeRowRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PushNotificationsFragment.PushTypeRowRecyclerViewAdapter.ViewHolder target;

  public PushNotificationsFragment$PushTypeRowRecyclerViewAdapter$ViewHolder_ViewBinding(
      PushNotificationsFragment.PushTypeRowRecyclerViewAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mSwitch = Utils.findOptionalViewAsType(source, R.id.push_type_switch, "field 'mSwitch'", Switch.class);
  }

  public void unbind() {
    PushNotificationsFragment.PushTypeRowRecyclerViewAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwitch = null;
  }
}
