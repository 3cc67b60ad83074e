/*
 * FrameLayout whose background is a speech bubble with a pointer at the bottom of one side, chosen
 * by the points_right attribute. The drawable reports padding that keeps children clear of the
 * pointer and the rounded edges, and it scales every size by the display density it is given. A
 * right-pointing bubble is filled, while a left-pointing one is only outlined.
 */
package com.mivevex.android.shared.widget;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;


public class SpeechBubbleLayout extends FrameLayout {
	public SpeechBubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.applyAttributes(context, attrs, 0, 0);
	}

	private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.speech_bubble_layout, defStyleAttr, defStyleRes);

		boolean pointsRight = attributes.getBoolean(R.styleable.speech_bubble_layout_points_right, false);

		attributes.recycle();

		SpeechBubbleDrawable drawable = new SpeechBubbleDrawable(pointsRight);
		// Set before setBackground, which reads the drawable's padding; with the default density
		// of 1, padding and shape would come out in raw pixels.
		drawable.setDensity(context.getResources().getDisplayMetrics().density);
		setBackground(drawable);
	}

	private static class SpeechBubbleDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final boolean pointsRight;

		private float density = 1f;
		private final RectF bottomLeftCorner = new RectF();
		private final RectF bottomRightCorner = new RectF();
		private final RectF topLeftCorner = new RectF();
		private final RectF topRightCorner = new RectF();
		private final RectF bounds = new RectF();

		private SpeechBubbleDrawable(boolean pointsRight) {
			this.pointsRight = pointsRight;
		}

		private void setDensity(float density) {
			this.density = density;
		}

		@Override
		public boolean getPadding(Rect out) {
			// At density 2 this gives 24 px top and bottom, 44 px ((10 + 12) dp) on the pointer
			// side and 24 px on the other side.
			out.top = (int) Math.ceil(density * 12f);
			out.bottom = (int) Math.ceil(density * 12f);
			out.left = (int) Math.ceil(density * ((pointsRight ? 0f : 10f) + 12f));
			out.right = (int) Math.ceil(density * ((pointsRight ? 10f : 0f) + 12f));
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			Path bathr = new Path();

			bounds.set(getBounds());
			// Insetting by half a dp keeps the 1 dp outline stroke inside the bounds rather than
			// cut off at the edge.
			bounds.inset(density / 2f, density / 2f);

			// Reserves 10 dp on the pointer side; the rounded body spans from left to right.
			float left = bounds.left + (pointsRight ? 0f : (density * 10f));
			float right = bounds.right - (pointsRight ? (density * 10f) : 0f);

			// Corner rects are 10 dp squares, so each arc has a 5 dp radius.
			float cornerRadius = density * 2f * 5f;

			bottomLeftCorner.set(left, bounds.bottom - cornerRadius, left + cornerRadius, bounds.bottom);
			bottomRightCorner.set(right - cornerRadius, bounds.bottom - cornerRadius, right, bounds.bottom);
			topLeftCorner.set(left, bounds.top, left + cornerRadius, bounds.top + cornerRadius);
			topRightCorner.set(right - cornerRadius, bounds.top, right, bounds.top +cornerRadius);

			if (pointsRight) {
				// Starts at the outer bottom-right corner, which becomes the pointer tip, runs
				// along the bottom, arcs round the other three corners, drops to 15 dp above the
				// bottom on the body's edge, and closes back to the tip.
				bathr.moveTo(bounds.right, bounds.bottom);
				bathr.lineTo(bottomLeftCorner.right, bounds.bottom);
				bathr.arcTo(bottomLeftCorner, 90f, 90f, false);
				bathr.arcTo(topLeftCorner, 180f, 90f, false);
				bathr.arcTo(topRightCorner, 270f, 90f, false);
				bathr.lineTo(right, bounds.bottom - (density * 15f));
				bathr.close();

				paint.setColor(0xffe2f3f7);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawPath(bathr, paint);
			} else {
				bathr.moveTo(bounds.left, bounds.bottom);
				bathr.lineTo(bottomRightCorner.left, bounds.bottom);
				// Mirror image of the other branch: it starts at the outer bottom-left tip and
				// uses negative sweeps to go round the corners the other way.
				bathr.arcTo(bottomRightCorner, 90f, -90f, false);
				bathr.arcTo(topRightCorner, 0f, -90f, false);
				bathr.arcTo(topLeftCorner, 270f, -90f, false);
				bathr.lineTo(left, bounds.bottom - (density * 15f));
				bathr.close();

				paint.setColor(0x28000000);
				// Drawn as an outline only, unlike the filled right-pointing variant.
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(density * 1f);

				canvas.drawPath(bathr, paint);
			}
		}

		/**
		 * Alpha and color filter are ignored; drawing always uses the fixed paint colors.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
