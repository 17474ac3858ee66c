package com.syvetor.nsaster.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the cards on top of each other, centred horizontally and topOffset below the top. The last
 * adapter item is added last, so it is drawn on top and is the card a swipe takes.
 */
public class OverLayCardLayoutManager extends RecyclerView.LayoutManager {
	private static final int MAX_SHOW_COUNT = 4;
	private int topOffset = 0;

	public OverLayCardLayoutManager(Context context) {
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		detachAndScrapAttachedViews(recycler);
		int itemCount = getItemCount();
		if (itemCount < 1)
			return;
		int bottomPosition = Math.max(0, itemCount - MAX_SHOW_COUNT);
		for (int position = bottomPosition; position < itemCount; position++) {
			View view = recycler.getViewForPosition(position);
			addView(view);
			measureChildWithMargins(view, 0, 0);
			int width = getDecoratedMeasuredWidth(view);
			int height = getDecoratedMeasuredHeight(view);
			int left = (getWidth() - width) / 2;
			// A card moved away by SwipeCardCallback.toLeft/toRight comes back when it is laid out again.
			view.setTranslationX(0);
			view.setTranslationY(0);
			layoutDecoratedWithMargins(view, left, topOffset, left + width, topOffset + height);
		}
	}
}
