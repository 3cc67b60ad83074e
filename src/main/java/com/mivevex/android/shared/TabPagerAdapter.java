/*
 * Backs a FragmentPagerAdapter with a fixed array of pages, looking up each page's fragment, title
 * and enabled flag by its position.
 */
package com.mivevex.android.shared;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {

  private final TabPageFragment[] pages;

  /**
   * The array is kept as passed, and every position must lie between zero and pages.length minus
   * one.
   */
  TabPagerAdapter(FragmentManager fm, TabPageFragment... pages) {
    super(fm);
    this.pages = pages;
  }

  @Override
  public Fragment getItem(int position) {
    return pages[position];
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return pages[position].getTitle();
  }

  @Override
  public int getCount() {
    return pages.length;
  }

  boolean isPageEnabled(int position) {
    return pages[position].isEnabled();
  }

}
