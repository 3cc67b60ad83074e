/*
 * Shows the location search dialog under a parent fragment that supplies its controller, then
 * types a partial place name. It waits until the result list shows the one place the stub server
 * answers with.
 */
package com.mivevex.android.shared.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.StubTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Typing in the location search lists the places the server (the stub, as the DEV server) answers.
 */
public class LocationSearchDialogFragmentTest extends StubTestBase {

  /**
   * The dialog is shown on this fragment's child fragment manager, and this fragment provides its
   * controller. save does nothing because the test checks only the listed results.
   */
  public static class Parent extends Fragment implements LocationSearchDialogFragment.ControllerFactory {
    @Override
    public LocationSearchDialogFragment.SelectionController createController(LocationSearchDialogFragment dialog) {
      return new LocationSearchDialogFragment.SelectionController(dialog) {
        @Override
        protected void save() {
        }
      };
    }
  }

  @Test
  public void typedQueryListsTheServersPlaces() {
    BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    Parent parent = new Parent();
    activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();
    LocationSearchDialogFragment dialog = new LocationSearchDialogFragment();
    dialog.show(parent.getChildFragmentManager(), "location");
    // Runs the pending main-looper work so the dialog's view exists before requireView is called.
    shadowOf(Looper.getMainLooper()).idle();

    ((EditText) dialog.requireView().findViewById(R.id.search_entry)).setText("berl");
    RecyclerView list = dialog.requireView().findViewById(R.id.recycler_view);
    // Results are not in the list at once, so the test polls until the first row is bound before
    // asserting.
    await(() -> firstPlace(list) != null);
    assertEquals("Berlin, Germany", firstPlace(list));
    assertEquals(1, list.getAdapter().getItemCount());
  }

  /**
   * Returns null while row 0 is not bound or has no text view. That keeps the await above polling
   * instead of throwing.
   */
  private static String firstPlace(RecyclerView list) {
    RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
    TextView text = row == null ? null : row.itemView.findViewById(R.id.location_text);
    return text == null ? null : text.getText().toString();
  }
}
