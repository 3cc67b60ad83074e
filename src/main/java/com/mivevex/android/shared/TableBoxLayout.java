/*
 * A relative layout that draws itself as one cell of a stacked, bordered table box and pads its
 * children to sit inside that box. The constructor reads colours, part and divider mode from XML
 * attributes into a private BoxDrawable set as the background. The part decides which edges the
 * drawable strokes and what padding it reports, and applyPadding adds that padding to the layout's
 * own. Lists call setPartForPosition per row, and press state and fill colour pass through to the
 * drawable.
 */
package com.mivevex.android.shared;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;


public class TableBoxLayout extends RelativeLayout {

	/**
	 * Which horizontal edges a cell draws and reserves space for; the constructor picks a constant
	 * by ordinal, so reordering them changes what each XML integer selects.
	 */
	public static enum BoxPart {
		
		TOP(true, false),
		MIDDLE(false, false),
		BOTTOM(false, true),
		SINGLE(true, true);
		
		private final boolean hasTopEdge;
		private final boolean hasBottomEdge;
		
		BoxPart(boolean hasTopEdge, boolean hasBottomEdge) {
			this.hasTopEdge = hasTopEdge;
			this.hasBottomEdge = hasBottomEdge;
		}
	}
	
	/**
	 * How a cell without a bottom edge marks its lower boundary: nothing, a line across the
	 * content width, or a line inset from both sides; also chosen by ordinal.
	 */
	public static enum DividerMode {
		NONE, FULL_WIDTH, INSET
	}
	
	/**
	 * Fills its whole bounds, shades a content rectangle inset 10 dp at the sides, 10 dp at the
	 * top of top cells and 5 dp at the bottom of bottom cells, then strokes border lines around
	 * it. Line coordinates are cached and recomputed on the next draw after bounds or part change.
	 */
	private static class BoxDrawable extends Drawable {
		
		private final float density;
		private final Paint borderPaint = new Paint();
		private final Paint insetPaint = new Paint();
		private final Paint bottomBorderPaint = new Paint();
		private final Paint fillPaint = new Paint();
		private final Paint shadePaint = new Paint();
		/**
		 * Four lines of four floats: top edge at 0, left at 4, right at 8, bottom edge or divider
		 * at 12.
		 */
		private final float[] linePoints = new float[4 * 4];
		private final float[] bottomLinePoints = new float[2 * 2];
		private final int color;
		/**
		 * Alpha is kept by the ~0xffffff mask and each channel is scaled by 0.95 then masked back
		 * into its byte, so the default white 0xFFFFFFFF becomes 0xFFF2F2F2.
		 */
		private final int pressedColor;
		
		private BoxPart part;
		private final DividerMode divider;
		
		private boolean dirty = true;
		private boolean pressed;
		
		private RectF contentRect = new RectF();

		public BoxDrawable(float density, BoxPart part, int borderColor, int fillColor, int color, DividerMode divider) {
			super();
			this.density = density;
			this.part = part;
			this.divider = divider;
			
			this.borderPaint.setStyle(Style.STROKE);
			this.borderPaint.setColor(borderColor);
			this.borderPaint.setStrokeWidth(1f);
			
			this.insetPaint.setStyle(Style.STROKE);
			this.insetPaint.setColor(borderColor);
			this.insetPaint.setStrokeWidth(1f);
			
			this.bottomBorderPaint.setStyle(Style.STROKE);
			this.bottomBorderPaint.setColor(borderColor);
			
			this.fillPaint.setStyle(Style.FILL);
			this.fillPaint.setColor(fillColor);
			
			this.shadePaint.setStyle(Style.FILL);
			this.shadePaint.setColor(color);
			this.color = color;
			// darkens each RGB channel by 5%, keeping alpha
			this.pressedColor = 
					~0xffffff & color
					| 0xff0000 & ((int)((0xff0000 & color) * 0.95))
					| 0xff00 & ((int)((0xff00 & color) * 0.95))
					| 0xff & ((int)((0xff & color) * 0.95));
		}
		
		/**
		 * Returns whether the part changed so callers redo padding only then; the cache is marked
		 * stale because edges and content rectangle depend on the part.
		 */
		public boolean updatePart(BoxPart part) {
			if (part != this.part) {
				this.dirty = true;
				this.part = part;
				invalidateSelf();
				return true;
			}
			return false;
		}
		
		public void setFillColor(int color) {
			this.fillPaint.setColor(color);
			invalidateSelf();
		}
		
		public void setPressed(boolean pressed) {
			this.pressed = pressed;
			invalidateSelf();
		}
		
		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			this.dirty = true;
		}

		@Override
		public boolean getPadding(Rect padding) {
			padding.set(
					Math.round(this.density * 10),
					Math.round(this.density * (this.part.hasTopEdge ? 10 : 0)),
					Math.round(this.density * 10),
					Math.round(this.density * (this.part.hasBottomEdge ? 5 : 0)));
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (this.dirty) {
				updatePaths(bounds);
				this.dirty = false;
			}
			
			canvas.drawRect(bounds, this.fillPaint);
			
			this.shadePaint.setColor(pressed ? this.pressedColor : this.color);
			canvas.drawRect(contentRect, this.shadePaint);
			
			// drawLines takes a float offset and float count: MIDDLE draws floats 4 to 11 (sides
			// only), TOP 0 to 11, BOTTOM 4 to 15, SINGLE all 16. Slots 0 to 3 are read only when
			// the top edge exists, and then updatePaths has just filled them.
			int start = this.part.hasTopEdge ? 0 : 4;
			int count = this.part.hasBottomEdge ? 16 : 12;
			canvas.drawLines(this.linePoints, start, count - start, this.borderPaint);

			// A bottom cell adds a density-wide line half a dp below its content; other cells draw
			// the divider from slots 12 to 15, which updatePaths fills whenever the divider is not
			// NONE.
			if (this.part.hasBottomEdge) {
				canvas.drawLines(this.bottomLinePoints, this.bottomBorderPaint);
			} else if (this.divider != DividerMode.NONE) {
				canvas.drawLines(this.linePoints, 12, 4, this.insetPaint);
			}
		}
		
		private void updatePaths(Rect bounds) {
			this.contentRect.set(
					bounds.left + (10 * this.density),
					bounds.top + (this.part.hasTopEdge ? (10 * this.density) : 0),
					bounds.right - (10 * this.density),
					bounds.bottom - (this.part.hasBottomEdge ? (5 * this.density) : 0));

			if (this.part.hasTopEdge) {
				// Half-pixel offsets centre the one-pixel strokes on pixel rows and columns;
				// horizontal lines stop one pixel short of each side so they do not overdraw the
				// vertical edges.
				this.linePoints[0] = contentRect.left + 1;
				this.linePoints[1] = contentRect.top + 0.5f;
				this.linePoints[2] = contentRect.right - 1;
				this.linePoints[3] = contentRect.top + 0.5f;
			}
			
			this.linePoints[4] = contentRect.left + 0.5f;
			this.linePoints[5] = contentRect.bottom - 0.5f;
			this.linePoints[6] = contentRect.left + 0.5f;
			this.linePoints[7] = contentRect.top + 0.5f;
			
			this.linePoints[8] = contentRect.right - 0.5f;
			this.linePoints[9] = contentRect.bottom - 0.5f;
			this.linePoints[10] = contentRect.right - 0.5f;
			this.linePoints[11] = contentRect.top + 0.5f;
			
			if (this.part.hasBottomEdge || this.divider != DividerMode.NONE) {
				// Only a non-bottom cell in INSET mode shortens the line; at density 2 it starts
				// and ends 20 px inside the side borders.
				int inset = (this.part.hasBottomEdge || this.divider != DividerMode.INSET) ? 0 : (int)(10 * this.density);
				this.linePoints[12] = contentRect.left + 1 + inset;
				this.linePoints[13] = contentRect.bottom - 0.5f;
				this.linePoints[14] = contentRect.right - 1 - inset;
				this.linePoints[15] = contentRect.bottom - 0.5f;
			}

			if (this.part.hasBottomEdge) {
				this.bottomLinePoints[0] = contentRect.left;
				this.bottomLinePoints[1] = contentRect.bottom + (0.5f * this.density);
				this.bottomLinePoints[2] = contentRect.right;
				this.bottomLinePoints[3] = contentRect.bottom + (0.5f * this.density);
				this.bottomBorderPaint.setStrokeWidth(this.density);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			this.borderPaint.setAlpha(alpha);
			this.bottomBorderPaint.setAlpha(alpha);
			this.insetPaint.setAlpha(alpha);
			this.fillPaint.setAlpha(alpha);
			this.shadePaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			// Only the shade is filtered; fill and borders keep their colours.
			this.shadePaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
	
	
	private final BoxDrawable background;
	private final int left;
	private final int top;
	private final int right;
	private final int bottom;

	public TableBoxLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TableBoxLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}
	
	public TableBoxLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TableBoxLayout, defStyle, defStyleRes);
		try {
			float density = context.getResources().getDisplayMetrics().density;
			int borderColor = a.getColor(R.styleable.TableBoxLayout_borderColor, 0x19000000);
			int fillColor = a.getColor(R.styleable.TableBoxLayout_fillColor, Color.TRANSPARENT);
			int shadeColor = a.getColor(R.styleable.TableBoxLayout_shadeColor, Color.WHITE);
			// Defaults: part 3 is SINGLE, divider 1 is FULL_WIDTH. An integer outside the enum
			// range throws ArrayIndexOutOfBoundsException.
			BoxPart part = BoxPart.values()[a.getInteger(R.styleable.TableBoxLayout_part, 3)];
			DividerMode divider = DividerMode.values()[a.getInteger(R.styleable.TableBoxLayout_boxDivider, 1)];
			// -1 marks an absent attribute, for which applyPadding substitutes 10 dp.
			this.top = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_paddingTop, -1);
			this.bottom = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_paddingBottom, -1);
			this.left = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_paddingLeft, -1);
			this.right = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_paddingRight, -1);
			this.background = new BoxDrawable(density, part, borderColor, fillColor, shadeColor, divider);
			setBackground(this.background);
			applyPadding();
		} finally {
			a.recycle();
		}
	}
	
	public BoxPart getPart() {
		return this.background.part;
	}
	
	public void setPart(BoxPart part) {
		if (this.background.updatePart(part)) {
			applyPadding();
		}
	}
	
	/**
	 * Each side is the drawable's inset plus the attribute or the 10 dp default. Example at
	 * density 2, no padding attributes, SINGLE: left 20 + 20 = 40, top 40, right 40, bottom 10 +
	 * 20 = 30.
	 */
	private void applyPadding() {
		Rect padding = new Rect();
		this.background.getPadding(padding);
		int defPadding = Math.round(this.background.density * 10);
		setPadding(
				padding.left + (this.left >= 0 ? this.left : defPadding),
				padding.top + (this.top >= 0 ? this.top : defPadding),
				padding.right + (this.right >= 0 ? this.right : defPadding),
				padding.bottom + (this.bottom >= 0 ? this.bottom : defPadding));
	}
	
	/**
	 * With length 3, rows 0, 1 and 2 become TOP, MIDDLE and BOTTOM; length 1 gives SINGLE whatever
	 * i is.
	 */
	public void setPartForPosition(int i, int length) {
		if (length == 1) {
			setPart(BoxPart.SINGLE);
		} else if (i == 0) {
			setPart(BoxPart.TOP);
		} else if (i == length - 1) {
			setPart(BoxPart.BOTTOM);
		} else {
			setPart(BoxPart.MIDDLE);
		}
	}
	
	public int getBackgroundColor() {
		return this.background.fillPaint.getColor();
	}
	
	@Override
	public void setBackgroundColor(int color) {
		this.background.setFillColor(color);
	}
	
	@Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Switches the shaded rectangle to the darker pressed colour.
        this.background.setPressed(pressed);
    }
}
