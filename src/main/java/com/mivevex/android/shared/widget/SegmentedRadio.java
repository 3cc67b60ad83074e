/*
 * Radio button drawn as one segment of a row of buttons: it hides the radio circle and, on each
 * draw, works out whether it is the first, last, middle or only child of its parent and sets a
 * matching background, rounded or square according to the rounded_corners attribute. position
 * starts as None, which getPosition never returns, so the first draw always sets a background.
 */
package com.mivevex.android.shared.widget;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.mivevex.shared.util.BCLog;


public class SegmentedRadio extends AppCompatRadioButton {
	private static final BCLog LOG = BCLog.UI;

	enum Position {
		Left,
		Center,
		Right,
		Single,
		None
	}

	Position position = Position.None;
	boolean roundedCorners = false;

	public SegmentedRadio(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read before any draw, so roundedCorners is fixed when the first
		// background is chosen.
		this.readAttributes(attrs);
		this.applyDefaultStyle();
	}

	protected void readAttributes(AttributeSet attrs) {
		TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, R.styleable.segmented_radio, 0, 0);

		this.roundedCorners = attributes.getBoolean(R.styleable.segmented_radio_rounded_corners, false);

		// A TypedArray must be recycled once its values have been read.
		attributes.recycle();
	}

	protected void applyDefaultStyle() {
		setButtonDrawable(android.R.color.transparent);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		if (LOG.isLoggable(BCLog.LogLevel.VERBOSE))
			LOG.verbose("checked:", checked, "for position", position);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputed on every draw so the background follows siblings being added or removed;
		// setPosition returns early when nothing changed, so the drawable is not reloaded each
		// frame.
		setPosition(getPosition());

		if (LOG.isLoggable(BCLog.LogLevel.VERBOSE))
			LOG.verbose("SegmentedRadio draw with position", position);

		super.onDraw(canvas);
	}

	private Position getPosition() {
		// figure out our position within our parent.
		Position position = Position.Single;

		ViewParent parent = getParent();

		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int siblings = group.getChildCount();

			if (siblings > 1) {
				// Identity checks against the first and last child; e.g. with three children,
				// index 0 is Left, 2 is Right and 1 is Center.
				if (this == group.getChildAt(0)) {
					position = Position.Left;
				} else if (this == group.getChildAt(siblings - 1)) {
					position = Position.Right;
				} else {
					position = Position.Center;
				}
			}
		}
		return position;
	}

	private void setPosition(Position pos) {
		if (pos == this.position)
			return;

		final int res;

		this.position = pos;

		switch (pos) {

			case Left:
				res = this.roundedCorners ? R.drawable.segment_left_rounded : R.drawable.segment_left;
				break;

			case Right:
				res = this.roundedCorners ? R.drawable.segment_right_rounded : R.drawable.segment_right;
				break;

			// Single also lands here, so a lone button gets the center background.
			case Center:
			default:
				res = roundedCorners ? R.drawable.segment_center_rounded : R.drawable.segment_center;
				break;
		}

		setBackground(getResources().getDrawable(res));
	}
}
