/*
 * Draws a text label inside a pill: a rounded rectangle with corners of half its height, filled
 * and then outlined in the text color. setText measures the text so the intrinsic size fits it
 * plus padding, and applyDensity should run first so padding, stroke and text size are scaled.
 * With null text the drawable is empty and zero-sized, and reports itself transparent.
 */
package com.mivevex.android.shared.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class TextPillDrawable extends Drawable {
	private final Paint fillPaint = new Paint();
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect textBounds = new Rect();

	private int padding;
	private String text;

	public TextPillDrawable() {
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void applyDensity(DisplayMetrics metrics) {
		float density = metrics.density;
		float fontDensity = metrics.scaledDensity;

		this.padding = (int) (4f * density);

		strokePaint.setStrokeWidth(1 * density);
		textPaint.setTextSize(14f * fontDensity);
	}

	public void setStrokeAndTextColor(int color) {
		strokePaint.setColor(color);
		textPaint.setColor(color);
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;

		if (text != null) {
			// Bounds are measured with the current text size, so a later applyDensity leaves these
			// cached bounds stale until setText is called again.
			textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
		}

		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		if (text == null) {
			return 0;
		} else {
			// Width never drops below height, so short text still gives a circle; e.g. text bounds
			// 10x14 with padding 8 give height 30 and width max(26, 30) = 30.
			return Math.max(textBounds.width() + (padding * 2), getIntrinsicHeight());
		}
	}

	@Override
	public int getIntrinsicHeight() {
		if (text == null) {
			return 0;
		} else {
			return textBounds.height() + (padding * 2);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (text == null) {
			return;
		}

		Rect bounds = getBounds();
		RectF boundsF = new RectF(bounds);

		// A radius of half the height makes the ends fully round.
		float baseRadius = boundsF.height() * 0.5f;

		canvas.drawRoundRect(boundsF, baseRadius, baseRadius, fillPaint);
		canvas.drawRoundRect(boundsF, baseRadius, baseRadius, strokePaint);

		// Baseline is top + padding + text height; e.g. top 0, padding 8, height 14 gives 22, and
		// x is the center because the text paint aligns to CENTER.
		int statMainY = bounds.top + padding + textBounds.height();
		canvas.drawText(text, bounds.centerX(), statMainY, textPaint);
	}

	@Override
	public void setAlpha(int i) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		// Null text draws nothing, so the drawable reports itself fully transparent.
		return text == null ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
	}
}
