/*
 * ViewPager whose swipe paging can be switched off: while pagingEnabled is false, both touch
 * handling and touch interception return false, so swipes are neither consumed nor taken from
 * child views.
 */
package com.mivevex.android.shared.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class BCViewPager extends ViewPager {
	protected Boolean pagingEnabled = true;

	public BCViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	public void setPagingEnabled(boolean isEnabled) {
		pagingEnabled = isEnabled;
	}
}
