/*
 * Connects a GraphViewGroup to its child views: each field is found by id in the source view and
 * cast to its declared type, with a missing or wrong-typed view reported under the quoted field
 * name. unbind nulls every field and may run only once.
 */
package com.mivevex.artistapp.stats;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class GraphViewGroup_ViewBinding implements Unbinder {
  private GraphViewGroup target;

  public GraphViewGroup_ViewBinding(GraphViewGroup target, View source) {
    this.target = target;

    // total_container, popup and popup_line are used only as plain views, so no type check is made
    // for them.
    target.mTotalContainer = Utils.findRequiredView(source, R.id.total_container, "field 'mTotalContainer'");
    target.mTotalValue = Utils.findRequiredViewAsType(source, R.id.total, "field 'mTotalValue'", TextView.class);
    target.mPlayTotalLabel = Utils.findRequiredViewAsType(source, R.id.play_total_label, "field 'mPlayTotalLabel'", TextView.class);
    target.mGraphView = Utils.findRequiredViewAsType(source, R.id.graph, "field 'mGraphView'", StatsGraphView.class);
    target.mPopupView = Utils.findRequiredView(source, R.id.popup, "field 'mPopupView'");
    target.mPopupText = Utils.findRequiredViewAsType(source, R.id.popup_text, "field 'mPopupText'", TextView.class);
    target.mPopupLabel = Utils.findRequiredViewAsType(source, R.id.popup_label, "field 'mPopupLabel'", TextView.class);
    target.mPopupDate = Utils.findRequiredViewAsType(source, R.id.popup_date, "field 'mPopupDate'", TextView.class);
    target.mPopupLine = Utils.findRequiredView(source, R.id.popup_line, "field 'mPopupLine'");
  }

  @Override
  public void unbind() {
    GraphViewGroup target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTotalContainer = null;
    target.mTotalValue = null;
    target.mPlayTotalLabel = null;
    target.mGraphView = null;
    target.mPopupView = null;
    target.mPopupText = null;
    target.mPopupLabel = null;
    target.mPopupDate = null;
    target.mPopupLine = null;
  }
}
