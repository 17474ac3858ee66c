/*
 * Shows the comments left on the homepage of the user whose id arrives in the "user_id" extra, 20
 * per page, with pull-to-refresh and load-more in a SwipeRecyclerView. QueryCommentList is the
 * only request path. flashtype tells its callback to replace the list on first load or refresh, or
 * to append on load more, while page and total drive the paging. Each row shows the author's
 * avatar, the nickname, the HTML-escaped comment and a formatted time. Tapping a row opens that
 * author's homepage, except for the signed-in user's own comments.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.WrapContentLinearLayoutManager;
import com.syvetor.nsaster.model.CommentInfo;
import com.syvetor.nsaster.model.CommentInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 留言列表: every comment on the homepage of "user_id", paged.
 */
public class ActivityComment extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {
	private Context mContext;
	private List<CommentInfo> commentInfoList;
	/**
	 * The server's count of all comments on this homepage; the footer compares the list size
	 * against it.
	 */
	private int total;
	/**
	 * Set while a refresh or load-more is pending; the touch listener returns it so the list's own
	 * touch handling is skipped.
	 */
	private boolean mIsRefreshing = false;
	private LinearLayout layout_noinfo;
	private SwipeRecyclerView listview;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private CommentAdapter commentAdapter;
	/**
	 * 1-based page; load more raises it first and lowers it again on failure.
	 */
	private int page = 1;
	private int per_page = 20;
	//1 首次, 3 加载更多, 4 刷新
	private int flashtype = 1;
	//主页用户ID
	private int user_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before any layout work; a missing extra gives 0, which is then sent as the homepage
		// id.
		user_id = getIntent().getIntExtra("user_id", 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.act_comments_title));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		mContext = this;
		initView();
		// flashtype starts at 1, so only this first request shows the full-screen loading dialog.
		QueryCommentList();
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
				return mIsRefreshing;
			}
		});
	}

	private void QueryCommentList() {
		if (flashtype == 1 && dialog_loading_1 != null)
			dialog_loading_1.create().show();
		ApiClient.getApiService().queryCommentList(token, page, per_page, 0, user_id).enqueue(new BaseCallback<CommentInfoList>() {
			@Override
			protected void onSuccess(Call<Result<CommentInfoList>> call, CommentInfoList data) {
				if (dialog_loading_1 != null)
					dialog_loading_1.DialogStop();
				mIsRefreshing = false;
				mSwipeRefreshWidget.setRefreshing(false);
				// Both loading indicators are stopped before this check, so a null result changes
				// nothing on screen.
				if (data == null)
					return;
				total = data.total;
				// Load more appends the page to the existing list and adapter. A missing comments
				// array still ends the footer's loading state.
				if (flashtype == 3) {
					listview.completeLoad();
					if (data.comments != null) {
						commentInfoList.addAll(data.comments);
						commentAdapter.notifyDataSetChanged();
					}
				} else {
					// First load and refresh replace the list and the adapter. For example, a
					// refresh returning 20 of 60 comments shows just those 20.
					commentInfoList = data.comments;
					if (commentInfoList != null && commentInfoList.size() > 0) {
						mSwipeRefreshWidget.setVisibility(View.VISIBLE);
						layout_noinfo.setVisibility(View.GONE);
						commentAdapter = new CommentAdapter();
						listview.setAdapter(commentAdapter);
					} else {
						mSwipeRefreshWidget.setVisibility(View.GONE);
						layout_noinfo.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			protected void onFail(Call<Result<CommentInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<CommentInfoList>> response) {
				if (dialog_loading_1 != null)
					dialog_loading_1.DialogStop();
				mIsRefreshing = false;
				mSwipeRefreshWidget.setRefreshing(false);
				// Only load more undoes its page increment, for example from 4 back to 3, so a
				// retry asks for the same page.
				if (flashtype == 3) {
					page = page - 1;
					listview.completeLoad();
				}
				super.onFail(call, t, response);
			}
		});
	}

	/**
	 * Adapter over commentInfoList; the last adapter position is either the loading footer or a
	 * blank placeholder, depending on isFullScreen.
	 */
	public class CommentAdapter extends SwipeRecyclerViewAdapter {
		private static final int TYPE_FOOTER = 1;
		private static final int TYPE_NULL = -1;
		private static final int TYPE_ITEM = 10;

		@Override
		public int GetItemCount() {
			// Counts data rows only; it tracks commentInfoList, which the callbacks replace or
			// extend before notifying.
			return commentInfoList.size();
		}

		@Override
		public int getItemViewType(int position) {
			if (position + 1 == getItemCount()) {
				// If isFullScreen is false, the last slot is a blank TextView instead of a spinner
				// footer.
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
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_comment, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ItemViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// When the list reaches total, for example 60 of 60, the footer is marked
				// complete. Otherwise the spinner runs while the footer is visible and loading is
				// not complete.
				if (commentInfoList.size() >= total) {
					listview.completeAllLoad("");
				} else if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
					h.footerRiv.startRotate();
				}
			} else if (holder instanceof ItemViewHolder) {
				ItemViewHolder h = (ItemViewHolder) holder;
				final CommentInfo model = commentInfoList.get(position);
				// The avatar needs a user with a non-empty photo_url; a missing user or an empty
				// URL shows the default head image.
				if (model.user != null && !model.user.photo_url.equals("")) {
					Picasso.with(mContext).load(model.user.photo_url).placeholder(R.mipmap.head_default)
							.transform(new CircleTransform()).into(h.img_head);
				} else {
					h.img_head.setImageResource(R.mipmap.head_default);
				}
				// Nickname and comment are HTML-escaped before being wrapped in markup, so a
				// comment of "<b>" appears literally. String.valueOf turns null into the text
				// "null". Four &nbsp; separate the name from the grey comment.
				String tmpContent = TextUtils.htmlEncode(model.user == null ? "" : String.valueOf(model.user.nickname)) + "&nbsp;&nbsp;&nbsp;&nbsp;<font color='#848484'>" + TextUtils.htmlEncode(String.valueOf(model.comment)) + "</font>";
				h.tv_name.setText(Html.fromHtml(tmpContent));
				h.tv_time.setText(MarketUtils.GetCommentShowTime(model.created_at));
				h.layout_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The saved "user_id" defaults to 0. Tapping one's own comment, or a
						// comment with no user, does nothing.
						if (model.user != null && sp.getInt("user_id", 0) != model.user.user_id) {
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityUserHomePage.class);
							// ActivityUserHomePage receives the author's id and nickname as
							// extras.
							intent.putExtra("user_id", model.user.user_id);
							intent.putExtra("nickname", model.user.nickname);
							startActivity(intent);
						}
					}
				});
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout layout_item;
			public ImageView img_head;
			public TextView tv_name;
			public TextView tv_time;

			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
			}
		}
	}

	@Override
	public void onUpLoad() {
		// Advances one page and appends; a failure restores the previous page.
		mIsRefreshing = true;
		flashtype = 3;
		page = page + 1;
		QueryCommentList();
	}

	@Override
	public void onRefresh() {
		// Resets to page 1 and replaces the list; flashtype 4 keeps the full-screen dialog hidden.
		mIsRefreshing = true;
		flashtype = 4;
		page = 1;
		QueryCommentList();
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
