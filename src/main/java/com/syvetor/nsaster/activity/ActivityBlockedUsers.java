/*
 * Lists the users the signed-in user has blocked, 20 per page, in a SwipeRecyclerView with
 * pull-to-refresh and load-more. QueryBlockUserList is the only request path. flashtype tells its
 * callback whether to replace the list (first load or refresh) or append a page (load more), while
 * page and total drive the paging. Tapping a row's unblock label calls the unblock API. On success
 * the user is removed locally, total drops by one, and a "com.syvetor.nsaster.blockuser" broadcast
 * carries the user id with is_blocked 0 for receivers elsewhere.
 */
package com.syvetor.nsaster.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.WrapContentLinearLayoutManager;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.model.UserInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.CircleTransform;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 黑名单: the users I blocked, paged; each row can be unblocked.
 */
public class ActivityBlockedUsers extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {
	private Context mContext;
	private List<UserInfo> userInfoList;
	/**
	 * The server's count of all blocked users; once the list holds this many, the footer stops
	 * offering more.
	 */
	private int total;
	/**
	 * True while a refresh or load-more request runs. The touch listener returns it, so the list's
	 * own touch handling is skipped meanwhile.
	 */
	private boolean mIsRefreshing = false;
	private LinearLayout layout_noinfo;
	private SwipeRecyclerView listview;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private BlockedAdapter blockedAdapter;
	/**
	 * 1-based page number. It is raised before a load-more request and rolled back if that request
	 * fails.
	 */
	private int page = 1;
	private int per_page = 20;
	//1 首次, 3 加载更多, 4 刷新
	private int flashtype = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blockedusers);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.act_blocked_title));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		mContext = this;
		initView();
		// flashtype is still 1 here, so the full-screen loading dialog appears for this first load
		// only.
		QueryBlockUserList();
	}

	private void initView() {
		layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		listview = (SwipeRecyclerView) findViewById(R.id.listview);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
		listview.setHasFixedSize(true);
		listview.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
		listview.setItemAnimator(new DefaultItemAnimator());
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true marks the event as consumed by the listener, so the list's own
				// onTouchEvent does not run while a request is in flight.
				return mIsRefreshing;
			}
		});
	}

	private void QueryBlockUserList() {
		if (flashtype == 1 && dialog_loading_1 != null)
			dialog_loading_1.create().show();
		ApiClient.getApiService().queryBlockUserList(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
			@Override
			protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
				if (dialog_loading_1 != null)
					dialog_loading_1.DialogStop();
				mIsRefreshing = false;
				mSwipeRefreshWidget.setRefreshing(false);
				// Both loading indicators are already stopped, so a null result leaves the list as
				// it was.
				if (data == null)
					return;
				total = data.total;
				// Load more appends to the existing list and adapter. A page without a users array
				// adds nothing but still ends the footer's loading state.
				if (flashtype == 3) {
					listview.completeLoad();
					if (data.users != null) {
						userInfoList.addAll(data.users);
						blockedAdapter.notifyDataSetChanged();
					}
				} else {
					// First load and refresh replace the list and build a new adapter. For
					// example, a refresh answered with 20 of 45 users resets to those 20, on page
					// 1.
					userInfoList = data.users;
					if (userInfoList != null && userInfoList.size() > 0) {
						mSwipeRefreshWidget.setVisibility(View.VISIBLE);
						layout_noinfo.setVisibility(View.GONE);
						blockedAdapter = new BlockedAdapter();
						listview.setAdapter(blockedAdapter);
					} else {
						mSwipeRefreshWidget.setVisibility(View.GONE);
						layout_noinfo.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
				if (dialog_loading_1 != null)
					dialog_loading_1.DialogStop();
				mIsRefreshing = false;
				mSwipeRefreshWidget.setRefreshing(false);
				// Only a failed load-more rolls back page, for example from 3 to 2, so the next
				// attempt asks for the same page again.
				if (flashtype == 3) {
					page = page - 1;
					listview.completeLoad();
				}
				super.onFail(call, t, response);
			}
		});
	}

	//取消拉黑, 通知其他列表
	private void UnBlockUser(final UserInfo model) {
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().unblockUser(token, model.user_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
				// The broadcast carries is_blocked 0 and the user id for any receiver registered
				// on this action.
				Intent intent = new Intent();
				intent.setAction("com.syvetor.nsaster.blockuser");
				intent.putExtra("is_blocked", 0);
				intent.putExtra("user_id", model.user_id);
				mContext.sendBroadcast(intent);
				// List.remove(Object) matches the row by equals, then the adapter redraws.
				userInfoList.remove(model);
				// total drops together with the list so the footer's size check stays consistent;
				// for example, 20 shown of 45 becomes 19 of 44.
				total = total - 1;
				blockedAdapter.notifyDataSetChanged();
				// Removing the last row switches to the empty-state layout.
				if (userInfoList.size() == 0) {
					mSwipeRefreshWidget.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	/**
	 * Adapter over userInfoList. SwipeRecyclerViewAdapter supplies the footer state (isFullScreen,
	 * isComplete, footerHolder), and the last adapter position becomes either the footer or a
	 * blank placeholder.
	 */
	public class BlockedAdapter extends SwipeRecyclerViewAdapter {
		private static final int TYPE_FOOTER = 1;
		private static final int TYPE_NULL = -1;
		private static final int TYPE_ITEM = 10;

		@Override
		public int GetItemCount() {
			// Counts data rows only; it follows userInfoList, which the callbacks change before
			// calling notifyDataSetChanged.
			return userInfoList.size();
		}

		@Override
		public int getItemViewType(int position) {
			if (position + 1 == getItemCount()) {
				// When isFullScreen is set, the last slot shows the loading footer; otherwise it
				// is a blank TextView placeholder.
				return isFullScreen ? TYPE_FOOTER : TYPE_NULL;
			}
			return TYPE_ITEM;
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				return footerHolder;
			} else if (viewType == TYPE_NULL) {
				return new NullViewHolder(new TextView(parent.getContext()));
			}
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blockeduser, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ItemViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// Once every blocked user is loaded, for example 45 of a total of 45, the footer
				// is marked complete with an empty message. Otherwise the spinner starts if the
				// footer is visible and loading is not complete.
				if (userInfoList.size() >= total) {
					listview.completeAllLoad("");
				} else if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
					h.footerRiv.startRotate();
				}
			} else if (holder instanceof ItemViewHolder) {
				ItemViewHolder h = (ItemViewHolder) holder;
				final UserInfo model = userInfoList.get(position);
				// An empty photo_url falls back to the default head image without a Picasso
				// request.
				if (!model.photo_url.equals("")) {
					Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default)
							.transform(new CircleTransform()).into(h.img_head);
				} else {
					h.img_head.setImageResource(R.mipmap.head_default);
				}
				h.tv_name.setText(model.nickname);
				// The listener is bound again on each bind, so a recycled row unblocks the user it
				// currently shows.
				h.tv_unblock.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UnBlockUser(model);
					}
				});
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public ImageView img_head;
			public TextView tv_name;
			public TextView tv_unblock;

			public ItemViewHolder(View itemView) {
				super(itemView);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				tv_unblock = (TextView) itemView.findViewById(R.id.tv_unblock);
			}
		}
	}

	@Override
	public void onUpLoad() {
		// Moves to the next page and appends; page goes back down if the request fails.
		mIsRefreshing = true;
		flashtype = 3;
		page = page + 1;
		QueryBlockUserList();
	}

	@Override
	public void onRefresh() {
		// Restarts from page 1 and replaces the list. With flashtype 4 the full-screen dialog is
		// skipped.
		mIsRefreshing = true;
		flashtype = 4;
		page = 1;
		QueryBlockUserList();
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
