package com.syvetor.nsaster.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.syvetor.nsaster.R;

/**
 * Adapter for SwipeRecyclerView. Subclasses report their data rows in GetItemCount; one more slot
 * follows them: the load-more footer when isFullScreen (rows overflow the list), else a null row.
 * SwipeRecyclerView sets isFullScreen and isComplete.
 */
public abstract class SwipeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public boolean isFullScreen = false;
	public boolean isComplete = false;
	public FooterViewHolder footerHolder;

	public abstract int GetItemCount();

	public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return onCreateItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindItemViewHolder(holder, position);
	}

	@Override
	public int getItemCount() {
		return GetItemCount() + 1;
	}

	/**
	 * Holder of a view inflated from R.layout.refresh_footer.
	 */
	public static class FooterViewHolder extends RecyclerView.ViewHolder {
		public RotateFooterView footerRiv;

		public FooterViewHolder(View itemView) {
			super(itemView);
			footerRiv = (RotateFooterView) itemView.findViewById(R.id.footer_riv);
		}
	}

	public static class NullViewHolder extends RecyclerView.ViewHolder {
		public NullViewHolder(View itemView) {
			super(itemView);
		}
	}
}
