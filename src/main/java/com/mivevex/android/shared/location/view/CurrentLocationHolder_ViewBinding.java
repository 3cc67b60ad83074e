/*
 * Fills the holder's four annotated view fields from the row view by id, failing with the field
 * name if a view is missing or has the wrong type; unbind clears them again.
 */
package com.mivevex.android.shared.location.view;

import com.mivevex.artistapp.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class CurrentLocationHolder_ViewBinding implements Unbinder {
  private CurrentLocationHolder b;

  public CurrentLocationHolder_ViewBinding(CurrentLocationHolder b, View view) {
    this.b = b;
    b.mLabel = Utils.findRequiredViewAsType(view, R.id.location_label, "field 'mLabel'", TextView.class);
    b.mValue = Utils.findRequiredViewAsType(view, R.id.location_value, "field 'mValue'", TextView.class);
    b.mCheckmark = Utils.findRequiredViewAsType(view, R.id.location_checkmark, "field 'mCheckmark'", ImageView.class);
    b.mSpinny = Utils.findRequiredViewAsType(view, R.id.location_spinny, "field 'mSpinny'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CurrentLocationHolder target = b;
    // A second unbind returns early because the target reference was already nulled on the first.
    if (target == null) {
      return;
    }
    this.b = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.mLabel = null;
    target.mValue = null;
    target.mCheckmark = null;
    target.mSpinny = null;
  }
}
