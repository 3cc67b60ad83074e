/*
 * Wires the merch list's search row to its holder. The constructor stores the search field and
 * clear button in the holder, forwards text changes of the field to the holder's onTextChanged,
 * and sends clicks on the clear button to onClear. The field, its watcher and the button are also
 * kept here so unbind can detach exactly those listeners and drop every reference. unbind is valid
 * once per binding.
 */
package com.mivevex.artistapp.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class MerchListFragment$SearchViewHolder_ViewBinding implements Unbinder {
  private MerchListFragment.SearchViewHolder target;

  private View viewSearchField;

  private TextWatcher viewSearchFieldTextWatcher;

  private View viewSearchClear;

  public MerchListFragment$SearchViewHolder_ViewBinding(final MerchListFragment.SearchViewHolder target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.search_field, "field 'searchField' and method 'onTextChanged'");
    target.searchField = Utils.castView(view, R.id.search_field, "field 'searchField'", EditText.class);
    viewSearchField = view;
    // Only onTextChanged forwards, and the before and after callbacks stay empty, so the holder is
    // called once per edit, when the field already holds the new text.
    viewSearchFieldTextWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewSearchFieldTextWatcher);
    view = Utils.findRequiredView(source, R.id.search_clear, "field 'searchClear' and method 'onClear'");
    target.searchClear = view;
    viewSearchClear = view;
    // DebouncingOnClickListener ignores clicks that arrive too close together, so rapid taps on
    // the clear button yield a single onClear.
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View v) {
        target.onClear();
      }
    });
  }

  public void unbind() {
    MerchListFragment.SearchViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchField = null;
    target.searchClear = null;

    ((TextView) viewSearchField).removeTextChangedListener(viewSearchFieldTextWatcher);
    viewSearchFieldTextWatcher = null;
    viewSearchField = null;
    viewSearchClear.setOnClickListener(null);
    viewSearchClear = null;
  }
}
