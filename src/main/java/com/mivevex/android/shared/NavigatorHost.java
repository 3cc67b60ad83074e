package com.mivevex.android.shared;

import androidx.fragment.app.FragmentManager;

/**
 * Interface to a UI container for {@link ContainerNavigator} to minimize its dependencies and interact
 * with the host control.
 */
public interface NavigatorHost {

  /**
   * Called by the navigator with the stack id of the fragment that has just come to the front,
   * immediately before onFragmentShown().
   */
  void setSelectedStack(int stackId);

  void onFragmentDetached(BaseFragment fragment);

  /**
   * Called by the navigator after the given BaseFragment has become the front of the container.
   */
  void onFragmentShown(BaseFragment baseFragment);

  /**
   * Called by the navigator from selectStack() when the given BaseFragment is already the 'front'
   * of the selected stack.
   */
  void onFragmentAtFront(BaseFragment frag);

  /**
   * Returns the FragmentManager to retrieve, inspect, or modify the containers contained fragments.
   */
  FragmentManager getSupportFragmentManager();

}
