package com.syvetor.nsaster.common;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Swipe handling for the card stack. Swipes report ItemTouchHelper's absolute directions
 * (UP 1, DOWN 2, LEFT 4, RIGHT 8); the listener removes the data itself.
 */
public class SwipeCardCallback extends ItemTouchHelper.Callback {

	public interface OnSwipeListener {
		void onSwiped(int adapterPosition, int direction);
		void onSwipeTo(RecyclerView.ViewHolder viewHolder, float offset);
	}

	private OnSwipeListener mListener;

	public void setSwipeListener(OnSwipeListener listener) {
		this.mListener = listener;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		return makeMovementFlags(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		if (mListener != null)
			mListener.onSwiped(viewHolder.getAdapterPosition(), direction);
	}

	/**
	 * offset is the horizontal move as a share of half the list width, from -1 (left) to 1 (right).
	 */
	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
			float dX, float dY, int actionState, boolean isCurrentlyActive) {
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && mListener != null && recyclerView.getWidth() > 0) {
			float offset = dX / (recyclerView.getWidth() / 2f);
			offset = Math.max(-1f, Math.min(1f, offset));
			mListener.onSwipeTo(viewHolder, offset);
		}
	}

	public void toLeft(RecyclerView recyclerView) {
		swipeTop(recyclerView, ItemTouchHelper.LEFT);
	}

	public void toRight(RecyclerView recyclerView) {
		swipeTop(recyclerView, ItemTouchHelper.RIGHT);
	}

	/**
	 * Slides the top card (the last adapter item) out of the list and then reports it as swiped.
	 */
	private void swipeTop(RecyclerView recyclerView, final int direction) {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null || adapter.getItemCount() == 0)
			return;
		final int topPosition = adapter.getItemCount() - 1;
		View view = recyclerView.getLayoutManager().findViewByPosition(topPosition);
		Runnable end = new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onSwiped(topPosition, direction);
			}
		};
		if (view == null) {
			end.run();
			return;
		}
		float distance = recyclerView.getWidth() + view.getWidth();
		view.animate().setListener(null)
				.translationX(direction == ItemTouchHelper.LEFT ? -distance : distance)
				.setDuration(300).withEndAction(end).start();
	}
}
