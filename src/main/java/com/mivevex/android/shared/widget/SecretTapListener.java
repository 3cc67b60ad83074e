/*
 * Counts presses on one view: short clicks and long presses add to the same counter, but only a
 * long press can run the action. Each press that does not fire restarts a two-second
 * CountDownTimer whose expiry clears the counter. With threshold 3, two clicks then a long press,
 * each within two seconds of the previous one, run the action and reset the counter.
 */
package com.mivevex.android.shared.widget;

import android.os.CountDownTimer;
import android.view.View;

import com.mivevex.shared.util.BCLog;

//runs an action once enough presses ending in a long press arrive; the count resets after two seconds without a press

@SuppressWarnings("unused")
public class SecretTapListener implements View.OnClickListener, View.OnLongClickListener {
	protected static final BCLog log = BCLog.UI;

	private int pressCount = 0;
	private int threshold;
	private Runnable action;
	private CountDownTimer timer;

	public SecretTapListener(View button, int threshold, Runnable action) {
		// With a null view nothing is registered and threshold and action stay unset.
		if (button == null) return;

		button.setOnLongClickListener(this);
		button.setOnClickListener(this);
		this.threshold = threshold;
		this.action = action;
	}

	private void resetPressCount() {
		pressCount = 0;
	}

	private void startResetTimer() {
		if (timer != null) {
			timer.cancel();
		}
		// Interval equals duration, so only onFinish matters; cancelling the previous timer makes
		// the two seconds count from the latest press.
		timer = new CountDownTimer(2000, 2000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
					log.verbose("SecretListener timer expired; clearing pressCount");
				}
				timer = null;
				resetPressCount();
			}
		};
		timer.start();
	}

	@Override
	public void onClick(View v) {
		++pressCount;
		if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
			log.verbose("SecretListener click incremented pressCount to", pressCount);
		}
		startResetTimer();
	}

	@Override
	public boolean onLongClick(View v) {
		++pressCount;
		if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
			log.verbose("SecretListener long press incremented pressCount to", pressCount);
		}
		// Example: threshold 3 and a long press as the first press gives count 1, so only the
		// timer restarts.
		if (pressCount >= threshold) {
			action.run();
			resetPressCount();
		} else {
			startResetTimer();
		}
		return true;
	}
}
