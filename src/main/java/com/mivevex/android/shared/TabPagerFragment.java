package com.mivevex.android.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * A fragment that shows its pages in a ViewPager under a strip of tabs.
 */
public abstract class TabPagerFragment extends BaseFragment {

  private TabPageFragment[] pages;
  private ViewPager pager;
  private int selectedPage;

  protected abstract int getLayoutId();

  /**
   * Id of the {@link PagerTabs} strip in the layout.
   */
  protected abstract int getTabLayoutId();

  protected abstract int getPagerId();

  /**
   * Layout of one tab; its android:id/text1 shows the page title.
   */
  protected abstract int getTabViewLayoutId();

  /**
   * The pages, in order; called once per fragment.
   */
  protected abstract TabPageFragment[] createPages();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(getLayoutId(), container, false);
    if (pages == null) {
      pages = createPages();
    }
    TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), pages);
    pager = view.findViewById(getPagerId());
    pager.setAdapter(adapter);
    pager.setCurrentItem(selectedPage, false);
    PagerTabs tabs = view.findViewById(getTabLayoutId());
    tabs.setViewPager(pager, getTabViewLayoutId());
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        int previous = selectedPage;
        selectedPage = position;
        if (previous != position) {
          notifyPage(previous, false);
        }
        notifyPage(position, true);
        // A page that has no view yet is not shown yet.
        if (pages[position].getView() != null) {
          pages[position].onFragmentShown();
        }
      }
    });
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    pager = null;
  }

  private void notifyPage(int position, boolean selected) {
    if (pages[position].getView() != null) {
      pages[position].onPageSelected(selected);
    }
  }

  /**
   * Shows the given page, now or once the view exists.
   */
  public void selectPage(int page, boolean smoothScroll) {
    if (pager != null) {
      pager.setCurrentItem(page, smoothScroll);
    } else {
      selectedPage = page;
    }
  }

  @Override
  protected void onFragmentShown() {
    super.onFragmentShown();
    if (pages != null && pages[selectedPage].getView() != null) {
      pages[selectedPage].onFragmentShown();
    }
  }

  @Override
  protected void scrollToTop(boolean animated) {
    if (pages != null && pages[selectedPage].getView() != null) {
      pages[selectedPage].scrollToTop(animated);
    }
  }
}
