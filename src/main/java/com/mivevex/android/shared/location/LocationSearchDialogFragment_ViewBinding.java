/*
 * Connects LocationSearchDialogFragment's view fields and click handlers to a given view tree, and
 * undoes that in unbind. The recycler view, search entry, clear button and spinny view are
 * required. The save button, cancel button and toolbar may be missing, and are then left null or
 * without a listener.
 */
package com.mivevex.android.shared.location;

import com.mivevex.artistapp.R;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;


import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.android.shared.widget.ModalSpinnyView;

public class LocationSearchDialogFragment_ViewBinding implements Unbinder {
  private LocationSearchDialogFragment target;
  private View saveButtonView;
  private View clearButtonView;
  private View cancelButtonView;

  public LocationSearchDialogFragment_ViewBinding(final LocationSearchDialogFragment target,
      View source) {
    this.target = target;

    // A required lookup fails, naming the quoted field, when the view is absent from the layout.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    View view;
    view = source.findViewById(R.id.save_button);
    target.mSaveButton = Utils.castView(view, R.id.save_button, "field 'mSaveButton'", Button.class);
    if (view != null) {
      saveButtonView = view;
      // Taps pass through DebouncingOnClickListener, which filters rapid repeats, before reaching
      // onSaveClick.
      saveButtonView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onSaveClick();
        }
      });
    }
    target.mSearchEntry = Utils.findRequiredViewAsType(source, R.id.search_entry, "field 'mSearchEntry'", EditText.class);
    view = Utils.findRequiredView(source, R.id.clear_button, "field 'mClearButton' and method 'onSearchClearClick'");
    target.mClearButton = view;
    clearButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchClearClick();
      }
    });
    target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
    target.mToolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = source.findViewById(R.id.cancel_button);
    if (view != null) {
      cancelButtonView = view;
      cancelButtonView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onCancelClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    // Returns early on a second call, so unbinding twice does nothing more.
    LocationSearchDialogFragment target = this.target;
    if (target == null) {
      return;
    }
    this.target = null;

    target.mRecyclerView = null;
    target.mSaveButton = null;
    target.mSearchEntry = null;
    target.mClearButton = null;
    target.mSpinny = null;
    target.mToolbar = null;

    if (saveButtonView != null) {
      saveButtonView.setOnClickListener(null);
      saveButtonView = null;
    }
    // The clear button is required, so its listener is removed without a null check.
    clearButtonView.setOnClickListener(null);
    clearButtonView = null;
    if (cancelButtonView != null) {
      cancelButtonView.setOnClickListener(null);
      cancelButtonView = null;
    }
  }
}
