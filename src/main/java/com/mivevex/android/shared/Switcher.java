/*
 * A LinearLayout whose SelectableView children act as tabs, indexed by their view id when
 * inflation finishes. selectTab marks the tab with the given id as selected and every other tab as
 * unselected. setListener attaches one callback for clicks and double taps to every tab. Both act
 * only on tabs found by initTabs, so they must be called after inflation.
 */
package com.mivevex.android.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains toggleable tabs.
 */
public class Switcher extends LinearLayout {
  /**
   * Keyed by view id, so two tabs with the same id collapse into the last one found.
   */
  private Map<Integer, SelectableView> tabViews = new HashMap<Integer, SelectableView>(5);

  public interface TabListener extends View.OnClickListener, SelectableView.DoubleTapListener {}

  public Switcher(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(TabListener cb) {
    for (SelectableView tab : tabViews.values()) {
      tab.setOnClickListener(cb);
      tab.setOnDoubleTapListener(cb);
    }
  }

  public void selectTab(int tabId) {
    for (SelectableView v : tabViews.values()) {
      v.setSelected(v.getId() == tabId);
    }
  }

  /**
   * Returns null for an id that no tab carries.
   */
  public SelectableView getTab(int tabId) {
    return tabViews.get(tabId);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    initTabs();
  }

  /**
   * Only direct children are scanned; other child views are skipped.
   */
  protected void initTabs() {
    int n = getChildCount();
    for (int i = 0; i < n; ++i) {
      View v = getChildAt(i);
      if (v instanceof SelectableView) {
        SelectableView sv = (SelectableView)v;
        tabViews.put(sv.getId(), sv);
      }
    }
  }
}
