package com.mivevex.android.shared;

/**
 * A page of a {@link TabPagerFragment}.
 */
public abstract class TabPageFragment extends BaseFragment {

  /**
   * The label of the page's tab.
   */
  public abstract String getTitle();

  public boolean isEnabled() {
    return true;
  }

  /**
   * True once the page's view exists and the page is resumed.
   */
  public boolean isReady() {
    return isResumed() && getView() != null;
  }

  /**
   * Called by the pager with true when this page becomes the selected one, with false when another
   * page does.
   */
  protected void onPageSelected(boolean newSelection) {
  }
}
