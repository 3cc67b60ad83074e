/*
 * getSize widens the line's metrics so the drawable fits and reports its width as the span width;
 * draw then paints the drawable with its bottom on the line's bottom.
 */
package com.mivevex.android.shared.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A span that draws a drawable in place of its text, centering the line's font metrics
 * vertically around the drawable's height.
 */
public class DrawableSpan extends android.text.style.ReplacementSpan {
	private final Drawable drawable;

	public DrawableSpan(Drawable drawable) {
		this.drawable = drawable;

		// A drawable with empty bounds would measure zero wide and draw nothing, so it takes its
		// intrinsic size.
		if (drawable.getBounds().width() == 0 || drawable.getBounds().height() == 0) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
		}
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Rect bounds = drawable.getBounds();

		if (fm != null) {
			int drawableHeight = bounds.height();
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			// Half of how far the drawable is taller than the font line; e.g. a 30 px drawable,
			// top -20, bottom 5 gives (30 - 25) / 2 = 2.5, so top becomes -22 and bottom 8,
			// exactly 30 px.
			final float vWinItDoIt = (drawableHeight - (fontMetrics.bottom - fontMetrics.top)) * 0.5f;
			fm.top = fm.ascent = fontMetrics.top - (int) Math.floor(vWinItDoIt);
			fm.bottom = fm.descent = fontMetrics.bottom + (int) Math.ceil(vWinItDoIt);
		}

		return bounds.width();
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		canvas.save();

		// Moves the origin so the bottom of the drawable's bounds lands on the line bottom; save
		// and restore keep this translation from leaking to later drawing.
		int iconBottom = bottom - drawable.getBounds().bottom;
		canvas.translate(x, iconBottom);

		drawable.draw(canvas);

		canvas.restore();
	}
}
