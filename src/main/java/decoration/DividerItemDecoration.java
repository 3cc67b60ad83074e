/*
 * A RecyclerView decoration that, on each draw pass, paints one divider drawable under every
 * attached child, spanning the list's width inside its left and right padding.
 */
package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

// Draws a divider drawable below each child of the list.
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  private final Drawable divider;

  public DividerItemDecoration(Context context, int drawable) {
    divider = ContextCompat.getDrawable(context, drawable);
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();

    // Only the children currently laid out are visited, so items scrolled off screen get no
    // divider.
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      // The divider starts past the child's bottom margin and is as tall as the drawable's
      // intrinsic height.
      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }
}
