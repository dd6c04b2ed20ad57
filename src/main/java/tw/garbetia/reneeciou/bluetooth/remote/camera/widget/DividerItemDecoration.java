/*
 * Draws a divider drawable after each child of a linear RecyclerView: below each child when
 * vertical and to its right when horizontal. getItemOffsets reserves the room for it. Orientation
 * must be one of LinearLayoutManager's two constants, and padding trims both ends of every divider
 * line.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

  private int orientation;

  private Drawable divider;

  private boolean showLastDivider = true;

  /**
   * Inset applied at both ends of each divider, on top of the RecyclerView's own padding.
   */
  private int padding = 0;

  public DividerItemDecoration(Context context, int orientation, int drawableId) {
    divider = ContextCompat.getDrawable(context, drawableId);
    // Routed through setOrientation so an invalid value fails at construction.
    setOrientation(orientation);
  }

  private void drawVertical(Canvas c, RecyclerView parent) {
    // With width 1080, no view padding and padding 32, the divider spans x = 32 to 1048.
    final int left = parent.getPaddingLeft() + padding;
    final int right = parent.getWidth() - parent.getPaddingRight() - padding;
    // Counts attached children only. When the last divider is hidden, the final attached child
    // gets none, and with no children the loop does not run.
    final int childCount = showLastDivider ? parent.getChildCount() : parent.getChildCount() - 1;
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The divider starts just below the child's bottom margin and is as tall as the drawable's
      // intrinsic height.
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + divider.getIntrinsicHeight();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  private void drawHorizontal(Canvas c, RecyclerView parent) {
    final int top = parent.getPaddingTop() + padding;
    final int bottom = parent.getHeight() - parent.getPaddingBottom() - padding;
    final int childCount = showLastDivider ? parent.getChildCount() : parent.getChildCount() - 1;
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The horizontal case mirrors the vertical one: the divider starts after the right margin
      // and is as wide as the drawable's intrinsic width.
      final int left = child.getRight() + params.rightMargin;
      final int right = left + divider.getIntrinsicWidth();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  public void setOrientation(int orientation) {
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      // Only LinearLayoutManager.HORIZONTAL or VERTICAL is accepted.
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
  }

  @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    // With no drawable, only the default drawing runs.
    if (divider == null) {
      super.onDraw(c, parent, state);
      return;
    }

    if (orientation == LinearLayoutManager.VERTICAL) {
      drawVertical(c, parent);
    } else {
      drawHorizontal(c, parent);
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      // Every item, including the last, gets room for a divider regardless of showLastDivider.
      outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
  }

  public void setShowLastDivider(boolean showLastDivider) {
    this.showLastDivider = showLastDivider;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }
}
