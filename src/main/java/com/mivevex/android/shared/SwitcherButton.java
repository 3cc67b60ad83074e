/*
 * An image button that hands double taps to a listener and can show a text pill badge over its
 * image. Every touch goes first to a gesture detector built in onFinishInflate, which passes
 * double taps to the listener from setOnDoubleTapListener. The badge is created on the first
 * setBadgeText call and added to the view overlay. It is repositioned then and on every layout, so
 * it follows the image.
 */
package com.mivevex.android.shared;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.mivevex.android.shared.widget.TextPillDrawable;
import com.mivevex.shared.util.BCLog;

public class SwitcherButton extends ImageButton implements SelectableView {
	private static final BCLog log = BCLog.UI;
	
	private SelectableView.DoubleTapListener doubleTapListener;
	private GestureDetector gestureDetector;
	private TextPillDrawable badge;

	public SwitcherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		setupGestureDetector();
	}
	
	@Override
	public void setOnDoubleTapListener(DoubleTapListener doubleTapListener) {
		this.doubleTapListener = doubleTapListener;
	}

	/**
	 * Called from onFinishInflate, so onTouchEvent relies on the button having been inflated from
	 * XML. A double tap is consumed only when a listener is set and returns true.
	 */
	protected void setupGestureDetector() {
		this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()	{
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null) {
					log.debug("SwitcherButton.onDoubleTap firing for id ", getId());
					return doubleTapListener.onDoubleTap(SwitcherButton.this);
				} else {
					return false;
				}
			}
		});
	}
	
	public String getBadgeText() {
		return this.badge == null ? null : this.badge.getText();
	}
	
	/**
	 * The first call builds and colours the badge and adds it to the overlay; later calls only
	 * change its text, so the overlay holds at most one badge.
	 */
	public void setBadgeText(String text) {
		if (this.badge == null) {
			this.badge = new TextPillDrawable();
			this.badge.applyDensity(getResources().getDisplayMetrics());
			this.badge.setStrokeAndTextColor(getResources().getColor(R.color.badge_foreground));
			this.badge.setFillColor(getResources().getColor(R.color.badge_background));
			getOverlay().add(this.badge);
 		}
		this.badge.setText(text);
		updateBadgeBounds();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBadgeBounds();
	}
	
	// Places the badge at the top right corner of the centered image.
	private void updateBadgeBounds() {
		if (this.badge == null) {return;}
		float density = getResources().getDisplayMetrics().density;
		int badgeWidth = this.badge.getIntrinsicWidth();
		int badgeHeight = this.badge.getIntrinsicHeight();
		
		Rect imageBounds = getDrawable().getBounds();
    	// Example: a 100 px wide button with a 48 px image gives an offset of 26, so a 20 px badge
    	// spans 54 to 74, ending at the image's right edge; at density 2 its top is 6 px.
    	int imageLeftOffset = (getWidth() - imageBounds.width()) / 2;
    	int top = (int)(3 * density);
    	this.badge.setBounds(
    			imageLeftOffset + imageBounds.width() - badgeWidth,
    			top,
    			imageLeftOffset + imageBounds.width(),
    			top + badgeHeight);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event first; when it reports the event handled, super is skipped
		// for that event.
		return this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
