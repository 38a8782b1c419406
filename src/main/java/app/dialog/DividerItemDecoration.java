/*
 * Draws the theme's list divider drawable between the items of a RecyclerView laid out by a
 * LinearLayoutManager. getItemOffsets reserves a gap before every item from adapter position 1 on,
 * and onDraw paints the divider into the gap just before each visible child. The gap is the
 * divider's intrinsic height in vertical lists and its intrinsic width in horizontal ones.
 * drawFirst also paints a divider before the first item, and drawLast paints one after the last
 * visible child. Both callbacks call getOrientation, which throws for any other layout manager.
 */
package app.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	public Drawable divider;
	public boolean drawFirst = false;
	public boolean drawLast = false;

	public DividerItemDecoration(Context context, AttributeSet attrs, boolean drawFirst, boolean drawLast){
		// With a null attribute set and one requested attribute, this reads
		// android.R.attr.listDivider from the context's theme, so index 0 below is that attribute.
		final TypedArray a = context.obtainStyledAttributes(null, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		// The TypedArray is recycled only after the drawable has been read from it.
		a.recycle();
		this.drawFirst = drawFirst;
		this.drawLast  = drawLast;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
		// The rect is cleared first so that each early return below leaves the item with no
		// offset.
		outRect.set(0, 0, 0, 0);

		if (divider == null) {
			return;
		}

		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		position = (viewHolder != null ? viewHolder.getAdapterPosition() : -1);
		// Position 0 and -1 (no holder, or no adapter position yet) get no gap, so gaps fall only
		// between items. For example, with a 2 px divider in a vertical list, the item at adapter
		// position 3 gets top = 2.
		if (position < 1) {
			return;
		}
		
		int orientation = getOrientation(parent);
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.top = divider.getIntrinsicHeight();
		} else {
			outRect.left = divider.getIntrinsicWidth();
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (divider == null) {
			return;
		}
		int orientation = getOrientation(parent);
		int childCount = parent.getChildCount();

		// Only the bounds along the scroll axis are set per child in the loops below. The
		// cross-axis bounds set here stay the same for every divider.
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		int dividerThickness = 0;
		if (orientation == LinearLayoutManager.VERTICAL) {
			dividerThickness = divider.getIntrinsicHeight();
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();
		} else {
			dividerThickness = divider.getIntrinsicWidth();
			top = parent.getPaddingTop();
			bottom = parent.getHeight() - parent.getPaddingBottom();
		}

		// i counts visible children, not adapter positions. The item at adapter position 0 (or an
		// unknown position) is skipped unless drawFirst is set.
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (!drawFirst && parent.getChildAdapterPosition(child) < 1) {
				continue;
			}
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (orientation == LinearLayoutManager.VERTICAL) {
				// The divider sits just above the child's top margin. For example, with child top
				// 100, topMargin 8 and thickness 2, bottom = 92 and top = 90.
				bottom = child.getTop() - params.topMargin;
				top = bottom - dividerThickness;
			} else {
				right = child.getLeft() - params.leftMargin;
				left = right - dividerThickness;
			}
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}

		// The last visible child is not always the last adapter item, and getItemOffsets reserves
		// no space after it.
		if (drawLast && childCount > 0) {
			View child = parent.getChildAt(childCount-1);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (orientation == LinearLayoutManager.VERTICAL) {
				top = child.getBottom() + params.bottomMargin;
				bottom = top + dividerThickness;
			} else {
				left = child.getRight() + params.rightMargin;
				right = left + dividerThickness;
			}
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}


	/**
	 * A null layout manager also fails the instanceof check, so it throws as well.
	 */
	public final int getOrientation(RecyclerView parent) {
		if (parent.getLayoutManager() instanceof LinearLayoutManager) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
			return layoutManager.getOrientation();
		} else {
			throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
		}
	}
}
