package com.mivevex.android.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs, one per page of a ViewPager; tapping a tab shows its page.
 */
public class PagerTabs extends LinearLayout {

  /**
   * A tab view; it is selected while its page is shown.
   */
  public interface TabView {
    void setSelected(boolean selected);

    void setShowAlertDot(boolean showAlertDot);
  }

  public PagerTabs(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Adds one tab per page, inflated from tabViewLayoutId, with the page title in android:id/text1.
   * A page that is not enabled gets a disabled tab.
   */
  public void setViewPager(final ViewPager pager, int tabViewLayoutId) {
    removeAllViews();
    TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
    LayoutInflater inflater = LayoutInflater.from(getContext());
    for (int i = 0; i < adapter.getCount(); i++) {
      View tab = inflater.inflate(tabViewLayoutId, this, false);
      ((TextView) tab.findViewById(android.R.id.text1)).setText(adapter.getPageTitle(i));
      tab.setEnabled(adapter.isPageEnabled(i));
      final int position = i;
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          pager.setCurrentItem(position);
        }
      });
      LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
      addView(tab, params);
    }
    selectTab(pager.getCurrentItem());
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        selectTab(position);
      }
    });
  }

  private void selectTab(int position) {
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setSelected(i == position);
    }
  }
}
