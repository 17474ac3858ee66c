/*
 * Lists the moments of the user whose id comes in the launching intent, 30 per page, in a
 * pull-to-refresh list that loads more at the bottom. onRefresh and onUpLoad set flashtype and
 * page, then QueryMyBuzz calls queryMyBuzz. The first load and a refresh replace momentInfoList
 * and attach a new adapter; a load-more appends to that list and notifies the existing adapter.
 * The adapter reads momentInfoList and total from the activity, and uses total to decide when the
 * footer stops loading. When the viewed user id matches the one stored in preferences, a long
 * press offers deletion, which is followed by a broadcast and a reload of page one.
 */
package com.syvetor.nsaster.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_Model;
import com.syvetor.nsaster.common.WrapContentLinearLayoutManager;
import com.syvetor.nsaster.model.MomentInfo;
import com.syvetor.nsaster.model.MomentInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 我的广播Activity
 * 
 */
public class ActivityMyBuzz extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {
	// 上下文
	private Context mContext;
	/**
	 * Shared with the adapter, which sizes and binds from it; replaced on the first load and on
	 * refresh, appended to on load-more.
	 */
	private List<MomentInfo> momentInfoList;
	// 总数
	private int total;
	/** 是否正在刷新 */
	private boolean mIsRefreshing = false;
	// 广播控件
	private LinearLayout layout_noinfo_buzz;
	/**
	 * Custom list that reports pull-down and load-more back to this activity through onRefresh and
	 * onUpLoad.
	 */
	private SwipeRecyclerView listview_buzz;
	private SwipeRefreshLayout mSwipeRefreshWidget_buzz;
	private WrapContentLinearLayoutManager mLayoutManager_buzz;
	private MyBuzzInfoAdapter buzzInfoAdapter;
	private ImageView img_refresh_buzz;
	/**
	 * One-based page number; onUpLoad raises it before the request and a failed load-more lowers
	 * it again.
	 */
	private int page = 1;
	private int per_page = 30;
	/**
	 * Request mode read by QueryMyBuzz: 1 is the first load with a loading dialog, 3 appends a
	 * page, 4 replaces the list from page 1.
	 */
	private int flashtype = 1;
	//被查看的用户ID
	private int user_id;

	/**
	 * initParam runs first so user_id is known when the title is chosen; sp is assigned before
	 * that comparison reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 初始化参数
		initParam();
		
		sp = getSharedPreferences("setting", MODE_PRIVATE);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mybuzz);
		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);
		showTopLayout(true);
		showTitleOrImage(1);
		// Comparing the viewed id with the stored id picks the own-moments title or the generic
		// one.
		if(user_id==sp.getInt("user_id", 0)){
			setTopTitle(getResources().getString(R.string.mybuzz));
		}else{
			setTopTitle(getResources().getString(R.string.buzz));
		}
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		// The base onCreate runs only after the layout, title and left button have been set up.
		super.onCreate(savedInstanceState);

		mContext = this;

		// 初始化控件
		initView();
		// 拉取MyBuzz数据
		QueryMyBuzz();
	}

	// 拉取数据
	private void QueryMyBuzz() {
		// First-load mode. If the list already holds items, this branch returns without sending a
		// request, so only an empty or missing list triggers the dialog and the call.
		if (flashtype == 1) {
			if (momentInfoList == null || momentInfoList.size() <= 0) {
				if (dialog_loading_1 != null) {
					dialog_loading_1.create().show();
				}
			}else{
				return;
			}
			ApiClient.getApiService().queryMyBuzz(token, page, per_page,user_id).enqueue(new BaseCallback<MomentInfoList>() {
				@Override
				protected void onSuccess(Call<Result<MomentInfoList>> call, MomentInfoList data) {
					if (dialog_loading_1 != null) {
						dialog_loading_1.DialogStop();
					}

					// The refresh flag is cleared before the list is drawn, so the touch listener
					// stops swallowing touches.
					mIsRefreshing = false;
					mSwipeRefreshWidget_buzz.setRefreshing(mIsRefreshing);

					if (data != null) {
						// The server's list becomes the adapter's data as it is; an empty or null
						// list shows the no-info layout instead of the list.
						momentInfoList = data.moments;
						total = data.total;
						if (momentInfoList != null && momentInfoList.size() > 0) {
							mSwipeRefreshWidget_buzz.setVisibility(View.VISIBLE);
							layout_noinfo_buzz.setVisibility(View.GONE);
							// 加载数据
							buzzInfoAdapter = new MyBuzzInfoAdapter();
							listview_buzz.setAdapter(buzzInfoAdapter);
						} else {
							mSwipeRefreshWidget_buzz.setVisibility(View.GONE);
							layout_noinfo_buzz.setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				protected void onFail(Call<Result<MomentInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<MomentInfoList>> response) {
					if (dialog_loading_1 != null) {
						dialog_loading_1.DialogStop();
					}

					mIsRefreshing = false;
					mSwipeRefreshWidget_buzz.setRefreshing(mIsRefreshing);
					
					mSwipeRefreshWidget_buzz.setVisibility(View.GONE);
					layout_noinfo_buzz.setVisibility(View.VISIBLE);
				}
			});
		}else if(flashtype == 3 || flashtype == 4){
			// Refresh and load-more share this call; which one it is gets decided from flashtype
			// when the response arrives.
			ApiClient.getApiService().queryMyBuzz(token, page, per_page, user_id).enqueue(new BaseCallback<MomentInfoList>() {
				@Override
				protected void onSuccess(Call<Result<MomentInfoList>> call, MomentInfoList data) {

					mIsRefreshing = false;
					mSwipeRefreshWidget_buzz.setRefreshing(mIsRefreshing);

					if (data != null) {
						// Refresh replaces the data and the adapter, just as the first load does.
						if (flashtype == 4) {
							momentInfoList = data.moments;
							total = data.total;
							if (momentInfoList != null && momentInfoList.size() > 0) {
								mSwipeRefreshWidget_buzz.setVisibility(View.VISIBLE);
								layout_noinfo_buzz.setVisibility(View.GONE);
								// 加载数据
								buzzInfoAdapter = new MyBuzzInfoAdapter();
								listview_buzz.setAdapter(buzzInfoAdapter);
							} else {
								mSwipeRefreshWidget_buzz.setVisibility(View.GONE);
								layout_noinfo_buzz.setVisibility(View.VISIBLE);
							}
						} else {
							// Load-more path: the footer is closed, then each new moment is
							// appended after the existing ones. For example, with total 45, page 2
							// adds 15 to the first 30, and the footer then finds 45 >= 45.
							listview_buzz.completeLoad();

							if (data.moments != null) {
								for (int i = 0; i < data.moments.size(); i++) {
									momentInfoList.add(data.moments.get(i));
								}
								buzzInfoAdapter.notifyDataSetChanged();
							}
						}
					}
				}

				@Override
				protected void onFail(Call<Result<MomentInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<MomentInfoList>> response) {
					// On failure the list is left as it was; a failed load-more gives its page back,
					// so the next one asks for it again.
					if (flashtype == 3) {
						page = page - 1;
						listview_buzz.completeLoad();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget_buzz.setRefreshing(mIsRefreshing);
				}
			});
		}
	}
	
	//删除广播
	private void DeleteMyBuzzById(final int moment_id) {
		// The loading dialog covers the whole delete request and is stopped in both callbacks.
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().deleteMyBuzzById(token, moment_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				//发送广播
				Intent intent = new Intent();
				// Tells other screens that listen for this action that the user's data changed,
				// then reloads page 1 so the deleted moment disappears.
				intent.setAction("com.syvetor.nsaster.refreshuserinfo_1");
				sendBroadcast(intent);

				onRefresh();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				super.onFail(call, t, response);			}
		});
	}

	// MyBuzz适配器
	public class MyBuzzInfoAdapter extends SwipeRecyclerViewAdapter {

		/**
		 * Row count is the moment list size; it is read each time, so appends are picked up once
		 * notifyDataSetChanged runs.
		 */
		@Override
		public int GetItemCount() {
			return momentInfoList.size();
		}

		/**
		 * Month/day with 24-hour time, without the year.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		private static final int TYPE_FOOTER = 1;
        private static final int TYPE_NULL = -1;
        protected static final int TYPE_ITEM = 10;

		// 最后一项按是否满屏显示为底部加载或空占位
		@Override
		public int getItemViewType(int position) {
			// Only the last position, as counted by getItemCount, becomes a special row: a loading
			// footer when isFullScreen is set, otherwise an empty placeholder. Every other
			// position is a moment row.
			if (!isFullScreen && (position + 1 == getItemCount())) {
                return TYPE_NULL;
            } else if (isFullScreen && (position + 1 == getItemCount())) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder vh = null;
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                vh = footerHolder;
			}else if(viewType == TYPE_NULL) {
                // The empty placeholder is a bare TextView with no content.
                vh = new NullViewHolder(new TextView(parent.getContext()));
			}else if(viewType == TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_me_buzz, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                vh = new ItemViewHolder(view);
			}
            return vh;
		}
		
		@Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				
				// Once every moment the server counts is loaded, the footer is switched to its
				// all-loaded state; otherwise a visible footer spins until completeLoad is called.
				if (momentInfoList.size() >= total) {
					listview_buzz.completeAllLoad("");
				}else {
					if (h.footerRiv.getVisibility() == View.VISIBLE) {
						if (!isComplete) {
							h.footerRiv.startRotate();
						}
					}
				}
			}else if(holder instanceof ItemViewHolder) {
				final MomentInfo model = momentInfoList.get(position);
                
                ((ItemViewHolder) holder).tv_content.setText(Html.fromHtml(model.text));

                // created_at is taken as seconds. The long literal makes the product a long, so
                // large second counts are not wrapped as int before Date receives milliseconds.
                Date dt = new Date(model.created_at * 1000L);
                ((ItemViewHolder) holder).tv_time.setText(sdf.format(dt));

                // Holders are recycled, so old thumbnails are removed before this row's photos are
                // added; a row without photos hides the strip.
                if (model.photos != null && model.photos.size() > 0) {
                    ((ItemViewHolder) holder).layout_pic.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).layout_pic.removeAllViewsInLayout();
                    // Each thumbnail is 30dp square with a 10dp right gap, converted to pixels for
                    // this screen.
                    int tmpWidth = MarketUtils.dip2px(mContext, 30);
                    for (int j = 0; j < model.photos.size(); j++) {
                        ImageView imageView = new ImageView(mContext);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tmpWidth, tmpWidth);
                        params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        String photo_url = model.photos.get(j);

                        // An empty URL gets the default picture directly instead of a Picasso
                        // request.
                        if (!TextUtils.isEmpty(photo_url)) {
                            Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.pic_default).into(imageView);
                        } else {
                            imageView.setImageResource(R.mipmap.pic_default);
                        }
                        ((ItemViewHolder) holder).layout_pic.addView(imageView);
                    }
                } else {
                    ((ItemViewHolder) holder).layout_pic.setVisibility(View.GONE);
                }
                
                //长按时删除广播
                ((ItemViewHolder) holder).layout_item.setOnLongClickListener(new View.OnLongClickListener() {
					// Deletion is offered only when the viewed user is the stored user; either way
					// false is returned, so the long press is not reported as consumed.
					@Override
					public boolean onLongClick(View view) {
						//判断是否可删除
						if(user_id == sp.getInt("user_id", 0)){
							// 提示
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setCannel(true);
							builder.setTitle(getResources().getString(R.string.message_delete_tip));
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The id is captured from this row's model when the row is
									// bound.
									DeleteMyBuzzById(model.moment_id);
									dialog.dismiss();
								}
							});
							builder.create().show();
							return false;
						}
						return false;
					}
				});
                
			}
        }

		/**
		 * Finds the row's views once, so binding does not search the layout again.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout layout_item;
			public TextView tv_content;
			public LinearLayout layout_pic;
			public TextView tv_time;

			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
				tv_content = (TextView) itemView.findViewById(R.id.tv_content);
				layout_pic = (LinearLayout) itemView.findViewById(R.id.layout_pic);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
			}
		}
	}


	// 初始化参数
	private void initParam() {
		Intent intent = getIntent();
		// A missing extra gives 0.
		user_id = intent.getIntExtra("user_id", 0);
	}

	// 初始化控件
	private void initView() {
		// The swipe widget and the no-info layout swap visibility depending on whether any moments
		// were loaded.
		layout_noinfo_buzz = (LinearLayout) findViewById(R.id.layout_noinfo);
		mSwipeRefreshWidget_buzz = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		listview_buzz = (SwipeRecyclerView) findViewById(R.id.listview);

		// 设置刷新进度条颜色
		mSwipeRefreshWidget_buzz.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		// 设置进度条显示位置
		mSwipeRefreshWidget_buzz.setProgressViewOffset(true, -50, (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		// 设置进度条显示样式
		mSwipeRefreshWidget_buzz.setSize(SwipeRefreshLayout.DEFAULT);
		// 设置刷新监听
		listview_buzz.setOnRefreshAndLoadListener(mSwipeRefreshWidget_buzz, this);// ** 为控件设置刷新监听器 **//
		// 条目尺寸固定
		listview_buzz.setHasFixedSize(true);
		// 动态计算高度LinearLayoutManager
		mLayoutManager_buzz = new WrapContentLinearLayoutManager(mContext,LinearLayoutManager.VERTICAL, false);
		// 设置LayoutManager
		listview_buzz.setLayoutManager(mLayoutManager_buzz);
		// 设置条目item增删动画
		listview_buzz.setItemAnimator(new DefaultItemAnimator());

		// 刷新时屏蔽列表触摸
		listview_buzz.setOnTouchListener(new View.OnTouchListener() {

			// Returning true while mIsRefreshing is set consumes touches, so the list cannot be
			// scrolled or pressed during a request.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return mIsRefreshing;
			}
		});
	}

	// 返回监听
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回按钮处理
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 加载数据
	@Override
	public void onUpLoad() {
		// The page is raised before the request; onFail in QueryMyBuzz lowers it again if this
		// load fails.
		mIsRefreshing = true;
		flashtype = 3;
		page = page + 1;
		QueryMyBuzz();
	}

	// 刷新数据
	@Override
	public void onRefresh() {
		// Resets to page 1 so the response replaces the list instead of appending to it.
		mIsRefreshing = true;
		flashtype = 4;
		page = 1;
		QueryMyBuzz();
	}
}
