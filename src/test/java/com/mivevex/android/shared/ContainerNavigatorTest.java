/*
 * Checks that a ContainerNavigator keeps one fragment per tab inside a single container. A minimal
 * host activity builds the navigator with two tab classes and records what the navigator reports
 * back through NavigatorHost. The test then switches between the tabs and checks three things:
 * each tab keeps returning its first fragment, the host hears which stack is selected and which
 * fragment is at the front, and the container shows the selected tab's fragment.
 */
package com.mivevex.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabs over one container, as RootTabActivity sets them up.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerNavigatorTest {
  /**
   * View id set on the FrameLayout in onCreate and returned by getContainerId, so the fragment
   * manager can look the shown fragment up by it.
   */
  private static final int CONTAINER = 0x7f0f0001;
  /**
   * Stack ids; the test expects them back from setSelectedStack and from each fragment's
   * getStackId.
   */
  private static final int HOME = 1;
  private static final int STATS = 2;

  public static class HomeTab extends BaseFragment {
  }

  public static class StatsTab extends BaseFragment {
  }

  public static class Host extends BaseActivity implements NavigatorHost {
    ContainerNavigator navigator;
    int selectedStack;
    BaseFragment atFront;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      FrameLayout container = new FrameLayout(this);
      container.setId(CONTAINER);
      setContentView(container);
      Map<Integer, Class<? extends BaseFragment>> tabs = new HashMap<>();
      tabs.put(HOME, HomeTab.class);
      tabs.put(STATS, StatsTab.class);
      // Anonymous subclass supplies the container id and returns 0 for every transition animation.
      navigator = new ContainerNavigator(this, tabs) {
        @Override
        protected int getContainerId() {
          return CONTAINER;
        }

        @Override
        protected int getTransitionAnimation(boolean pop, boolean enter) {
          return 0;
        }
      };
    }

    @Override
    public void setSelectedStack(int stackId) {
      selectedStack = stackId;
    }

    @Override
    public void onFragmentDetached(BaseFragment fragment) {
      // Hands each detached fragment back to the navigator's removeFragment.
      navigator.removeFragment(fragment);
    }

    @Override
    public void onFragmentShown(BaseFragment fragment) {
    }

    @Override
    public void onFragmentAtFront(BaseFragment fragment) {
      atFront = fragment;
    }
  }

  @Test
  public void eachTabKeepsItsOwnStack() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    ContainerNavigator navigator = host.navigator;

    BaseFragment home = navigator.selectStack(HOME);
    BaseFragment stats = navigator.selectStack(STATS);
    assertNotSame(home, stats);
    assertEquals(STATS, host.selectedStack);
    assertSame(stats, host.getSupportFragmentManager().findFragmentById(CONTAINER));

    // Selecting HOME again must return the first instance rather than a new one, which shows the
    // tab's fragment was kept while STATS was shown.
    assertSame(home, navigator.selectStack(HOME));
    assertEquals(HOME, host.selectedStack);
    assertEquals(HOME, home.getStackId());
    assertSame(home, host.getSupportFragmentManager().findFragmentById(CONTAINER));

    // Reselecting the tab that is already shown is expected to report its fragment to the host as
    // being at the front.
    navigator.selectStack(HOME);
    assertSame(home, host.atFront);
  }
}
