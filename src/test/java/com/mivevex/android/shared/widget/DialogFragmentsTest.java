/*
 * Shows a list dialog and an edit-text dialog against a host fragment that builds their controller
 * and presenter. The test taps through each dialog to check that save hands the chosen id or the
 * typed text back to that fragment. setUp gives every test a fresh activity and target, and viewOf
 * drains the main looper before reading a dialog's view.
 */
package com.mivevex.android.shared.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.artistapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The list and edit-text dialogs, shown on a target fragment as the profile and merch screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

  /**
   * Records what each dialog's save sees. savedId starts at -1 and savedText at null, so an assert
   * can tell when a save never ran.
   */
  public static class Target extends Fragment implements ListDialogFragment.ControllerProvider,
      EditTextDialogFragment.EditTextTargetFragment {
    long savedId = -1;
    String savedText;

    @Override
    public ListDialogFragment.Controller createController(ListDialogFragment dialog) {
      return new ListDialogFragment.Controller(dialog) {
        @Override
        protected void save() {
          savedId = getSelectedId();
        }
      };
    }

    @Override
    public EditTextDialogFragment.EditTextPresenter createPresenter(EditTextDialogFragment dialog) {
      return new EditTextDialogFragment.EditTextPresenter(dialog) {
        @Override
        protected void save() {
          savedText = getText();
        }
      };
    }
  }

  private FragmentManager manager;
  private Target target;

  @Before
  public void setUp() {
    // A new activity per test keeps one test's dialogs out of the next test's fragment manager.
    manager = Robolectric.buildActivity(BaseActivity.class).setup().get().getSupportFragmentManager();
    target = new Target();
    manager.beginTransaction().add(target, "target").commitNow();
  }

  private static View viewOf(Fragment dialog) {
    // Showing a dialog is queued on the main looper, so idling it first gives requireView a view
    // to return.
    shadowOf(Looper.getMainLooper()).idle();
    return dialog.requireView();
  }

  @Test
  public void listChoiceReachesItsController() {
    ListDialogFragment dialog = new ListDialogFragment.Builder(R.string.save,
        new String[] {"Rock", "Jazz"}, new long[] {10, 20}).setSelectedId(10).show(manager, target, 1);
    View view = viewOf(dialog);
    View save = view.findViewById(R.id.positiveButton);
    // Save starts disabled while the preselected Rock, id 10, is still the choice.
    assertFalse(save.isEnabled());

    RecyclerView list = view.findViewById(R.id.list);
    // Tapping the second row selects Jazz, whose id 20 is what save must record.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    save.performClick();
    assertEquals(20, target.savedId);
  }

  @Test
  public void editTextSavesThroughItsPresenter() {
    EditTextDialogFragment dialog = new EditTextDialogFragment.EditTextDialogBuilder(R.string.save)
        .setText("Old name").show(manager, target, 1);
    View view = viewOf(dialog);
    View save = view.findViewById(R.id.positive_button);
    // Saving the unchanged text must not reach the presenter's save, so savedText stays null until
    // the text is edited.
    save.performClick();
    assertNull(target.savedText);

    ((EditText) view.findViewById(R.id.edit_text)).setText("New name");
    save.performClick();
    assertEquals("New name", target.savedText);
  }
}
