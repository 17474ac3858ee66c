package com.syvetor.nsaster.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView with pull-to-refresh (through the SwipeRefreshLayout it sits in) and load-more:
 * scrolling down onto a visible footer spinner calls onUpLoad once, until completeLoad.
 */
public class SwipeRecyclerView extends RecyclerView {

	public interface OnRefreshAndLoadListener {
		void onRefresh();
		void onUpLoad();
	}

	private OnRefreshAndLoadListener mListener;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private boolean isLoading = false;

	public SwipeRecyclerView(Context context) {
		super(context);
	}
	public SwipeRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SwipeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshAndLoadListener(SwipeRefreshLayout swipeRefreshLayout, OnRefreshAndLoadListener listener) {
		this.mSwipeRefreshLayout = swipeRefreshLayout;
		this.mListener = listener;
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mListener.onRefresh();
			}
		});
	}

	/**
	 * One load-more has finished; the next one may start.
	 */
	public void completeLoad() {
		isLoading = false;
	}

	/**
	 * No more data: onUpLoad is not called again for this adapter and the footer spinner goes.
	 * The footer holds no text, so msg is not shown.
	 */
	public void completeAllLoad(String msg) {
		isLoading = false;
		if (getAdapter() instanceof SwipeRecyclerViewAdapter) {
			SwipeRecyclerViewAdapter adapter = (SwipeRecyclerViewAdapter) getAdapter();
			adapter.isComplete = true;
			if (adapter.footerHolder != null)
				adapter.footerHolder.footerRiv.setVisibility(View.GONE);
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		isLoading = false;
		super.setAdapter(adapter);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		checkFullScreen();
	}

	/**
	 * Marks the adapter full screen once its data rows do not all fit, and rebinds the last slot
	 * so it turns from the null row into the footer.
	 */
	private void checkFullScreen() {
		if (!(getAdapter() instanceof SwipeRecyclerViewAdapter) || !(getLayoutManager() instanceof LinearLayoutManager))
			return;
		final SwipeRecyclerViewAdapter adapter = (SwipeRecyclerViewAdapter) getAdapter();
		LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
		if (adapter.isFullScreen || adapter.GetItemCount() == 0 || getChildCount() == 0)
			return;
		if (layoutManager.findFirstCompletelyVisibleItemPosition() > 0
				|| layoutManager.findLastCompletelyVisibleItemPosition() < adapter.GetItemCount() - 1) {
			adapter.isFullScreen = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (getAdapter() == adapter)
						adapter.notifyItemChanged(adapter.getItemCount() - 1);
				}
			});
		}
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		if (dy <= 0 || isLoading || mListener == null || !(getAdapter() instanceof SwipeRecyclerViewAdapter)
				|| !(getLayoutManager() instanceof LinearLayoutManager))
			return;
		SwipeRecyclerViewAdapter adapter = (SwipeRecyclerViewAdapter) getAdapter();
		if (!adapter.isFullScreen || adapter.isComplete || adapter.footerHolder == null
				|| adapter.footerHolder.footerRiv.getVisibility() != View.VISIBLE)
			return;
		if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
			return;
		LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
		if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
			isLoading = true;
			mListener.onUpLoad();
		}
	}
}
