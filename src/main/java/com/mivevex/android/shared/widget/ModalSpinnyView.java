/*
 * Overlay that covers its area with a tinted background and a centered progress bar, starting
 * hidden and fully transparent. show and hide switch its visibility and fade its alpha, either
 * animated or at once, and while visible it consumes every touch it receives.
 */
package com.mivevex.android.shared.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;

public class ModalSpinnyView extends FrameLayout {
	public ModalSpinnyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ModalSpinnyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setup(context);
	}

	private void setup(Context context) {
		setBackgroundColor(0x99ffffff);
		setAlpha(0);
		setVisibility(GONE);

		// High elevation draws the overlay above sibling views with lower elevation.
		ViewCompat.setElevation(this, 100);

		ProgressBar spinny = new ProgressBar(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		spinny.setLayoutParams(lp);
		addView(spinny);
	}

	public void show(boolean animate) {
		// Clears any pending hide listener and cancels a running fade first, so an unfinished hide
		// cannot set the view GONE after this show.
		animate().setListener(null).cancel();
		setVisibility(VISIBLE);

		if (animate) {
			final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
			animate()
				.setDuration(duration)
				.alpha(1);
		} else {
			setAlpha(1);
		}
	}

	public void hide(boolean animate) {
		if (animate) {
			int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
			final ViewPropertyAnimator animator = animate();
			animator.setDuration(duration)
				.alpha(0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator p1) {
						setVisibility(GONE);
						// The animator is shared by this view, so the listener removes itself to
						// keep later fades from hiding it.
						animator.setListener(null);
					}
				});
		} else {
			setAlpha(0);
			setVisibility(GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true swallows taps so they do not go on to views beneath the overlay.
		return true;
	}
}
