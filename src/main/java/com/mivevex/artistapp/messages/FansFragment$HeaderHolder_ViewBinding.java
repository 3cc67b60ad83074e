/*
 * Connects the fans list header's views to its holder and undoes that wiring on unbind. The
 * constructor looks up each required view by id and stores it in a holder field. It attaches a
 * text watcher to the search field and click listeners to the sort-direction and clear buttons,
 * each of which calls back into the holder. Views that carry listeners are also kept in this
 * object so that unbind can detach them. unbind works once; a second call throws because the first
 * one clears target.
 */
package com.mivevex.artistapp.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class FansFragment$HeaderHolder_ViewBinding implements Unbinder {
  private FansFragment.HeaderHolder target;

  private View searchFieldView;

  private TextWatcher searchFieldTextWatcher;

  private View sortDirectionView;

  private View searchClearView;

  public FansFragment$HeaderHolder_ViewBinding(FansFragment.HeaderHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source; the string names the field and
    // method for that error message.
    view = Utils.findRequiredView(source, R.id.search_field, "field 'mSearchField' and method 'onSearchTextChanged'");
    target.mSearchField = Utils.castView(view, R.id.search_field, "field 'mSearchField'", EditText.class);
    searchFieldView = view;
    // Only onTextChanged forwards to the holder; the other two callbacks do nothing. Text set from
    // code also fires it, so the holder relies on its own suppress flag to ignore it.
    searchFieldTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onSearchTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(searchFieldTextWatcher);
    target.mTypeGroup = Utils.findRequiredViewAsType(source, R.id.type_group, "field 'mTypeGroup'", RadioGroup.class);
    target.mSortGroup = Utils.findRequiredViewAsType(source, R.id.sort_group, "field 'mSortGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.sort_direction, "field 'mSortDirection' and method 'onSortDirectionChanged'");
    target.mSortDirection = Utils.castView(view, R.id.sort_direction, "field 'mSortDirection'", ImageButton.class);
    sortDirectionView = view;
    // The debouncing listener drops rapid repeat clicks before calling the holder.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSortDirectionChanged();
      }
    });
    // The clear button is bound only for its click handler, so no holder field receives it.
    view = Utils.findRequiredView(source, R.id.search_clear, "method 'onSearchClear'");
    searchClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchClear();
      }
    });
  }

  @Override
  public void unbind() {
    FansFragment.HeaderHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null before clearing the fields is what makes a second unbind fail at the
    // check above.
    this.target = null;

    target.mSearchField = null;
    target.mTypeGroup = null;
    target.mSortGroup = null;
    target.mSortDirection = null;

    ((TextView) searchFieldView).removeTextChangedListener(searchFieldTextWatcher);
    // The watcher is removed before its reference is dropped, so the EditText no longer calls into
    // the holder after unbind.
    searchFieldTextWatcher = null;
    searchFieldView = null;

    sortDirectionView.setOnClickListener(null);
    sortDirectionView = null;
    searchClearView.setOnClickListener(null);
    searchClearView = null;
  }
}
