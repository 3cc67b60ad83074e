package com.mivevex.android.shared.location;

import af.a_2;
import af.b_2;

import resources.AppResources;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.android.shared.widget.ModalSpinnyView;

/**
 * Save and cancel are looked up with findViewById, so their listeners are attached only when the
 * layout has them. The clear button is always bound and always gets its listener.
 */
public class LocationSearchDialogFragment_ViewBinding implements Unbinder {
  private LocationSearchDialogFragment target;
  private View saveButtonView;
  private View clearButtonView;
  private View cancelButtonView;

  public LocationSearchDialogFragment_ViewBinding(final LocationSearchDialogFragment target,
      View source) {
    this.target = target;

    target.mRecyclerView = b_2.b(source, AppResources.Id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    View view;
    view = source.findViewById(AppResources.Id.save_button);
    target.mSaveButton = b_2.c(view, AppResources.Id.save_button, "field 'mSaveButton'", Button.class);
    if (view != null) {
      saveButtonView = view;
      saveButtonView.setOnClickListener(new a_2() {
        @Override
        public void a(View v) {
          target.onSaveClick();
        }
      });
    }
    target.mSearchEntry = b_2.b(source, AppResources.Id.search_entry, "field 'mSearchEntry'", EditText.class);
    // The clear button is bound together with onSearchClearClick, so the layout must provide it.
    view = b_2.a(source, AppResources.Id.clear_button, "field 'mClearButton' and method 'onSearchClearClick'");
    target.mClearButton = view;
    clearButtonView = view;
    view.setOnClickListener(new a_2() {
      @Override
      public void a(View v) {
        target.onSearchClearClick();
      }
    });
    target.mSpinny = b_2.b(source, AppResources.Id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
    target.mToolbar = b_2.a(source, AppResources.Id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = source.findViewById(AppResources.Id.cancel_button);
    if (view != null) {
      cancelButtonView = view;
      cancelButtonView.setOnClickListener(new a_2() {
        @Override
        public void a(View v) {
          target.onCancelClick();
        }
      });
    }
  }
}
