/*
 * Draws a row of dot indicators for a ViewPager, one per adapter page, with the selected page
 * drawn using its own diameter, fill and stroke. init reads sizes and colors from resources into
 * four Paints when the view is constructed. setPagerAdapter must be called before any dots appear;
 * it registers an observer that hides the view when there are fewer than two pages and redraws on
 * data changes. The view must also be added as the pager's page-change listener, so that
 * onPageSelected can store currentPage, redraw, and forward the position to an optional
 * PageSelectedListener.
 */
package com.mivevex.android.shared.gallery;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;


/*
 * A circle page indicator for a ViewPager: one circle per page, with the current page drawn
 * using its own fill and stroke. Sizes and colors come from resources.
 */
public class CircleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

  /**
   * Pixel diameters of the fill circles; onDraw spaces circles by twice the larger one, and
   * onMeasure sizes the height from them.
   */
  private int selectedDiameter;
  private int unselectedDiameter;
  private Paint selectedFill;
  private Paint selectedStroke;
  private Paint unselectedFill;
  private Paint unselectedStroke;

  /**
   * Pixel stroke widths; a value of zero or less makes onDraw skip the outline ring.
   */
  private int selectedStrokeWidth;
  private int unselectedStrokeWidth;

  private PagerAdapter adapter;
  /**
   * Selected page index, written only by onPageSelected, so it stays 0 until the pager reports a
   * selection.
   */
  private int currentPage;
  private PageSelectedListener pageListener;

  public CircleViewPagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    Resources res = context.getResources();
    selectedDiameter = res.getDimensionPixelSize(R.dimen.selectedDiameter);
    unselectedDiameter = res.getDimensionPixelSize(R.dimen.unselectedDiameter);
    int selectedFillColor = context.getResources().getColor(R.color.selectedFill);
    int unselectedFillColor = context.getResources().getColor(R.color.unselectedFill);

    selectedStrokeWidth = res.getDimensionPixelSize(R.dimen.selectedStrokeWidth);
    unselectedStrokeWidth = res.getDimensionPixelSize(R.dimen.unselectedStrokeWidth);
    int strokeColor = res.getColor(R.color.strokeColor);

    // initialize paints
    selectedFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    selectedFill.setColor(selectedFillColor);
    selectedStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Stroke paints draw only an outline, painted over the fill with a larger radius so that the
    // ring surrounds the fill.
    selectedStroke.setStyle(Paint.Style.STROKE);
    selectedStroke.setStrokeWidth(selectedStrokeWidth);
    selectedStroke.setColor(strokeColor);
    unselectedFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    unselectedFill.setColor(unselectedFillColor);
    unselectedStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    unselectedStroke.setStyle(Paint.Style.STROKE);
    unselectedStroke.setStrokeWidth(unselectedStrokeWidth);
    unselectedStroke.setColor(strokeColor);
  }

  /**
   * The adapter must not be null because the observer is registered on it directly.
   */
  public void setPagerAdapter(PagerAdapter adapter) {
    this.adapter = adapter;
    adapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        // With fewer than two pages the view turns INVISIBLE rather than GONE, so the layout keeps
        // its space; with two or more it is shown again, but a GONE set from outside is left
        // alone.
        if (CircleViewPagerIndicator.this.adapter.getCount() < 2
                && CircleViewPagerIndicator.this.getVisibility() == View.VISIBLE) {
          // view INVISIBLE to layout still takes up space
          setVisibility(View.INVISIBLE);
        }
        else if (CircleViewPagerIndicator.this.adapter.getCount() >= 2
                && CircleViewPagerIndicator.this.getVisibility() != View.GONE) {
          setVisibility(View.VISIBLE);
        }
        postInvalidate();
      }
      @Override
      public void onInvalidated() {
        // Applies the same visibility rules as onChanged.
        if (CircleViewPagerIndicator.this.adapter.getCount() < 2
                && CircleViewPagerIndicator.this.getVisibility() == View.VISIBLE) {
          setVisibility(View.INVISIBLE);
        }
        else if (CircleViewPagerIndicator.this.adapter.getCount() >= 2
                && CircleViewPagerIndicator.this.getVisibility() != View.GONE) {
          setVisibility(View.VISIBLE);
        }
        postInvalidate();
      }
    });
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Height fits the larger circle plus a stroke on each side; for example, selected 10px with
    // stroke 2 gives 14 and unselected 8px with stroke 1 gives 10, so the height is 14 plus
    // vertical padding.
    int height = Math.max(selectedDiameter + (selectedStrokeWidth * 2),
            unselectedDiameter + (unselectedStrokeWidth * 2)) +
            getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // In the layout editor no adapter is needed; five sample circles are drawn with the second one
    // selected.
    if (adapter == null && !isInEditMode()) {
      // nothing to do
      return;
    }
    int count = isInEditMode() ? 5 : adapter.getCount();
    int selectedPage =  isInEditMode() ? 1 : currentPage;

    int viewWidth = getWidth();
    int viewHeight = getHeight();

    int diameter = Math.max(selectedDiameter, unselectedDiameter);
    // Circle centers are two diameters apart, so a 10px diameter gives 20px spacing.
    int circleSpacing = 2 * diameter;

    // Zero or one page draws nothing, which matches the observer hiding the view.
    if (count < 2) {
      return; // not enough pages
    }
    // centered within the layout, evenly spaced
    float left = (viewWidth - ((count - 1) * circleSpacing)) / 2f;
    float top = viewHeight / 2f;
    for (int i = 0; i < count; i++) {
      // draw the circle at the current position
      if (i == selectedPage) {
        canvas.drawCircle(left, top, (float)selectedDiameter / 2, selectedFill);
        if (selectedStrokeWidth > 0) {
          // A radius of (d + w) / 2 centers the stroke so its inner edge meets the fill edge; for
          // d = 10 and w = 2 the ring spans radius 5 to 7, an outer width of 14 that matches
          // onMeasure.
          canvas.drawCircle(left, top, (float)(selectedDiameter + selectedStrokeWidth) / 2,
                  selectedStroke);
        }
      }
      else {
        canvas.drawCircle(left, top, (float)unselectedDiameter / 2, unselectedFill);
        if (unselectedStrokeWidth > 0) {
          canvas.drawCircle(left, top, (float)(unselectedDiameter + unselectedStrokeWidth) / 2,
                  unselectedStroke);
        }
      }
      left += circleSpacing;
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // The page is stored before the redraw is posted so that onDraw highlights the new page; the
    // external listener is told afterwards.
    currentPage = position;
    postInvalidate();
    if (pageListener != null) {
      pageListener.onPageSelected(position);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * Only one listener is kept; a new call replaces it, and null stops forwarding.
   */
  public void setOnPageChangeListener(PageSelectedListener listener) {
    pageListener = listener;
  }

  /**
   * Receives each selected position forwarded from onPageSelected.
   */
  interface PageSelectedListener {
    void onPageSelected(int position);
  }
}
