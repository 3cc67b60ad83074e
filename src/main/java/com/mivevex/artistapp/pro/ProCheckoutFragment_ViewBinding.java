/*
 * Connects ProCheckoutFragment's spinner and WebView fields to views in its inflated layout, and
 * nulls them on unbind.
 */
package com.mivevex.artistapp.pro;

import butterknife.internal.Utils;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;

import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;

public class ProCheckoutFragment_ViewBinding implements Unbinder {
  private ProCheckoutFragment target;

  public ProCheckoutFragment_ViewBinding(ProCheckoutFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // change fails at bind time.
    target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    ProCheckoutFragment target = this.target;
    // unbind works once; because target is nulled next, a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpinny = null;
    target.mWebView = null;
  }
}
