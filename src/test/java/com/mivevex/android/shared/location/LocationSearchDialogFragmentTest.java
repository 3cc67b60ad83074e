package com.mivevex.android.shared.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.PlatformBootstrap;
import com.mivevex.artistapp.R;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * Typing in the location search lists the places the server (the stub, as the DEV server) answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchDialogFragmentTest {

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

  private StubServer stub;

  @After
  public void stopStub() {
    stub.stop();
  }

  @Test
  public void typedQueryListsTheServersPlaces() throws Exception {
    stub = StubServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
    PlatformBootstrap.initialize(RuntimeEnvironment::getApplication, "release", "com.mivevex.artistapp", 1);
    Platform.getStorage().putString("API.serverType", "DEV");
    Platform.getStorage().putString("API.devSubdomain", "stub");
    API.initialize("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

    BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    Parent parent = new Parent();
    activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();
    LocationSearchDialogFragment dialog = new LocationSearchDialogFragment();
    dialog.show(parent.getChildFragmentManager(), "location");
    shadowOf(Looper.getMainLooper()).idle();

    ((EditText) dialog.requireView().findViewById(R.id.search_entry)).setText("berl");
    RecyclerView list = dialog.requireView().findViewById(R.id.recycler_view);
    long end = System.currentTimeMillis() + 20_000;
    while (firstPlace(list) == null && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("Berlin, Germany", firstPlace(list));
    assertEquals(1, list.getAdapter().getItemCount());
  }

  private static String firstPlace(RecyclerView list) {
    RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
    TextView text = row == null ? null : row.itemView.findViewById(R.id.location_text);
    return text == null ? null : text.getText().toString();
  }
}
