/*
 * Shows users from the server as a paged two-column grid, filtered by the saved search filter, and
 * lets the viewer like, message or open each user. onCreateView reads preferences, loads or
 * creates the filter, builds the views, registers a receiver and runs the first query. QueryNewest
 * reads flashtype_newest to choose between first load (1), load-more (3) and pull-to-refresh (4),
 * and sends page_newest with the request. Each response fills userInfoVec_newest, and
 * initData_newest rebuilds it into left/right pairs that UserInfoAdapter draws. A confirmed like
 * goes through LikeUser, which marks the liked user in the shared objects, redraws the grid and
 * broadcasts a refresh.
 */
package com.syvetor.nsaster.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityMessage;
import com.syvetor.nsaster.activity.ActivityPayVIP;
import com.syvetor.nsaster.activity.ActivityUserHomePage;
import com.syvetor.nsaster.dbutils.DbSearchFilter;
import com.syvetor.nsaster.model.LikeUserInfo;
import com.syvetor.nsaster.model.SearchFilterInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.model.UserInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.DoubleUtils;
import com.syvetor.nsaster.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The fragment is its own list listener: SwipeRecyclerView calls onRefresh and onUpLoad, and the
 * refresh icon in the empty panel calls onClick.
 */
public class Fragment_Newest extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener, View.OnClickListener {
	private Context mContext;
	private WrapContentLinearLayoutManager mLayoutManager_newest;
	private SharedPreferences sp;
	private String token;
	/**
	 * Every query reads its fields without a null check, so initFilterData must set it before the
	 * first QueryNewest; onCreateView keeps that order.
	 */
	private SearchFilterInfo searchFilterInfo;
	private LinearLayout layout_info_newest;
	private LinearLayout layout_noinfo;
	private ImageView img_refresh;
	/**
	 * Shown only by the first-load branch of QueryNewest, and stopped in both of its callbacks.
	 */
	private Dialog_Loading_1.Builder dialog_loading_1;
	private DbSearchFilter dbSearchFilter;
	/**
	 * Width in pixels, read once in onCreateView; the adapter's tempWidth initializer uses it when
	 * each adapter is built.
	 */
	private int ScreenWidth;
	
	private SwipeRefreshLayout mSwipeRefreshWidget_newest;
    /**
     * Set to true when a refresh, search reload or load-more starts, and set back to false in
     * every success and failure callback of QueryNewest.
     */
    private boolean mIsRefreshing_newest = false;
    private SwipeRecyclerView listview_newest;
    private UserInfoAdapter userInfoAdapter_newest;
    /**
     * Flat list of users from all pages loaded so far; load-more appends to it and refresh
     * replaces it. The pairs hold these same objects, so a field changed here shows in the tiles'
     * click handlers.
     */
    private List<UserInfo> userInfoVec_newest;
    /**
     * One entry per grid row: first is the left tile and second the right, and second is null on
     * the last row when the user count is odd.
     */
    private List<Pair<UserInfo,UserInfo>> userInfoVec_show_newest;
    /**
     * Mode for the next QueryNewest call: 1 first load, 3 load-more, 4 refresh or search reload.
     * Any other value makes QueryNewest send nothing.
     */
    private int flashtype_newest = 1;
    /**
     * Total count reported by the server; the footer hides its spinner once the loaded list
     * reaches it.
     */
    private int total_newest;
    /**
     * Page number sent with each request, starting at 1; onUpLoad raises it by one and refresh
     * sets it back to 1.
     */
    private int page_newest = 1;
	private int per_page_newest = 20;
	
	/**
	 * Registered in onCreateView for the search and blockuser actions, and unregistered in
	 * onDestroyView, so it acts only while the view exists.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The search action reloads the list. A block or unblock elsewhere is marked on the
			// listed user, so a chat opened from the tile gets the new state.
			if (intent.getAction().equals("com.syvetor.nsaster.search")) {
				//获取dbSearchFilter
				searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
				
				//从第一页重新加载
		    	mIsRefreshing_newest = true;
		        // The filter is read again just above, so this mode-4 query sends the new search
		        // settings and replaces the list, the same way onRefresh does.
		        flashtype_newest = 4;
		        page_newest = 1;
		        QueryNewest();
			}else if (intent.getAction().equals("com.syvetor.nsaster.blockuser") && userInfoVec_newest != null) {
				// The search stops at the first matching id. A missing user_id extra reads as 0.
				// The adapter is not notified because no tile shows the blocked state.
				for(int i=0;i<userInfoVec_newest.size();i++){
					if(userInfoVec_newest.get(i).user_id == intent.getIntExtra("user_id", 0)){
						userInfoVec_newest.get(i).is_blocked = intent.getIntExtra("is_blocked", 0);
						break;
					}
				}
			}
		}
	}
	
	 /**
	  * The list's touch listener returns this value, and returning true consumes the touch so the
	  * list does not react to it.
	  */
	 private boolean mIsRefreshing = false;   //为true时拦截列表的触摸事件
	
	
	private MyBroadcastReciver myReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_newest, container, false);
		mContext = getContext();
		// These "setting" preferences hold the token, user_id, gender choices, is_vip and
		// left_like_num that are read across this class.
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// The token is read once per view, and every API call here reuses this copy.
		token = sp.getString("token", "");
		
		//注册广播
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter=new IntentFilter(); 
		intentFilter.addAction("com.syvetor.nsaster.search");
		intentFilter.addAction("com.syvetor.nsaster.blockuser");
		// Must stay paired with the unregisterReceiver call in onDestroyView, or a receiver would
		// be left registered for each view that is created.
		AndroidUtils.registerOwnReceiver(mContext, this.myReceiver, intentFilter); 
		
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		// Raw display width in pixels, later halved by the adapter to size the square photos.
		ScreenWidth =  wm.getDefaultDisplay().getWidth();
		

		dbSearchFilter = new DbSearchFilter(mContext);
		dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
    	dialog_loading_1.setCannel(true);
		
		// initView must run before QueryNewest because the callbacks touch the views, and
		// initFilterData must run before it because the request reads searchFilterInfo.
		initView(view);
		initFilterData();
		// flashtype_newest is still 1 and the list is empty here, so this is the first-load
		// request, with the loading dialog.
		QueryNewest();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Balances the registration made in onCreateView, so broadcasts stop reaching a fragment
		// with no view.
		mContext.unregisterReceiver(myReceiver); // 取消注册
		super.onDestroyView();
	}
	
	/**
	 * Looks up the stored filter for the current user_id. When there is none, it builds defaults
	 * from preferences and stores them. When one exists and the user is not VIP, the activity and
	 * city fields are cleared and written back.
	 */
	private void initFilterData() {
		searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
		if(searchFilterInfo == null){
			searchFilterInfo = new SearchFilterInfo();
			searchFilterInfo.user_id = sp.getInt("user_id", 0);
			// filter_showme takes the lookfor_gender preference and filter_lookfor takes gender,
			// with 1 as the default for both when unset.
			searchFilterInfo.filter_showme = sp.getInt("lookfor_gender", 1);
			searchFilterInfo.filter_lookfor = sp.getInt("gender", 1);
			searchFilterInfo.filter_min_age = 18;
			searchFilterInfo.filter_max_age = 99;
			searchFilterInfo.filter_activity = 0;
			// The user's own country is kept only when the stored id is "234". Any other value,
			// including a missing one read as "", falls back to id "0" named Anywhere.
			if(sp.getString("country_id", "").equals("234")){
				searchFilterInfo.country_id = sp.getString("country_id", "");
				searchFilterInfo.country_name = sp.getString("country_name", "");
				searchFilterInfo.country_iso = sp.getString("country_iso", "");
			}else {
				searchFilterInfo.country_id = "0";
				searchFilterInfo.country_name = "Anywhere";
				searchFilterInfo.country_iso = "anywhere";
			}
			searchFilterInfo.state_id = "";
			searchFilterInfo.state_name = "";
			searchFilterInfo.city_id = "";
			searchFilterInfo.city_name = "";
			// Storing the defaults means the next selectInfoByUserId, for example in the search
			// receiver, finds a row.
			dbSearchFilter.insertSearchFilter(searchFilterInfo);
		}else{
			//非vip用户重置activity和城市筛选
			if(sp.getInt("is_vip", 0) == 0){
				searchFilterInfo.filter_activity = 0;
				searchFilterInfo.city_id = "";
				searchFilterInfo.city_name = "";
				// The state filter is left as it was; only the activity and city values are reset
				// before the same insert call writes the filter back.
				dbSearchFilter.insertSearchFilter(searchFilterInfo);
			}
		}
	}
	
	private void initView(View view) {
		layout_info_newest = (LinearLayout) view.findViewById(R.id.layout_info_newest);
		layout_noinfo = (LinearLayout) view.findViewById(R.id.layout_noinfo);
		img_refresh = (ImageView) view.findViewById(R.id.img_refresh);
		img_refresh.setOnClickListener(this);
		// The refresh widget wraps the list; the SwipeRecyclerView wiring below lets it drive
		// onRefresh.
		mSwipeRefreshWidget_newest = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget_newest);
		listview_newest = (SwipeRecyclerView) view.findViewById(R.id.listview_newest);
		
		mSwipeRefreshWidget_newest.setColorSchemeResources(R.color.color1,
                R.color.color2, R.color.color3, R.color.color4);
		//下啦刷新时  头部style
        mSwipeRefreshWidget_newest.setProgressViewOffset(true,
                -50, (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics()));
        //定义圆形进度条
        mSwipeRefreshWidget_newest.setSize(SwipeRefreshLayout.DEFAULT);
        // Lets SwipeRecyclerView call this fragment's onRefresh on a pull and onUpLoad on reaching
        // the end.
        listview_newest.setOnRefreshAndLoadListener(mSwipeRefreshWidget_newest, this);
        listview_newest.setHasFixedSize(true);
        mLayoutManager_newest = new WrapContentLinearLayoutManager(mContext, WrapContentLinearLayoutManager.VERTICAL, false);
        listview_newest.setLayoutManager(mLayoutManager_newest);
        // The default animator plays its change animation when notifyDataSetChanged runs after a
        // like or a load-more.
        listview_newest.setItemAnimator(new DefaultItemAnimator());
        
        // Returning true consumes every touch on the list, so while mIsRefreshing is true the user
        // cannot scroll or tap tiles.
        listview_newest.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//mIsRefreshing为true时拦截触摸事件
				return mIsRefreshing;
			}
		});
	}
	
	/**
	 * Binds userInfoVec_show_newest, one row per pair with a left and a right tile.
	 * getItemViewType gives the last position reported by getItemCount to the footer or a blank
	 * row, and every other position is a normal row.
	 */
	public class UserInfoAdapter extends SwipeRecyclerViewAdapter{
		private static final int TYPE_FOOTER = 1;
		protected static final int TYPE_ITEM = 10;
		private static final int TYPE_NULL = -1;
	    /**
	     * Half of the screen width minus 30 dp, used as the side of each square photo. For
	     * example, at 1080 px and density 3: (1080 - 90) / 2 = 495 px. It is computed once when
	     * the adapter is built.
	     */
	    private int tempWidth = (int)DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 30), 2);
		@Override
		public int GetItemCount() {
			// Counts rows, not users: 5 users give 3 rows.
			return userInfoVec_show_newest.size();
		}
		
		/**
		 * Looks up both tiles' views once, so binding a recycled row only sets values.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder{
			public LinearLayout layout_item_left;
			public ImageView img_head_left;
	    	public TextView tv_name_left;
	    	public ImageView img_sex_left;
			public TextView tv_info_left;
			public ImageView img_like_left;
	    	public ImageView img_message_left;
	    	public LinearLayout layout_left_info;
	    	public ImageView img_vip_left;
	    	public ImageView img_updated_left;
	    	
	    	public LinearLayout layout_item_right;
	    	public ImageView img_head_right;
	    	public TextView tv_name_right;
	    	public ImageView img_sex_right;
			public TextView tv_info_right;
			public ImageView img_like_right;
	    	public ImageView img_message_right;
	    	public LinearLayout layout_right_info;
	    	public ImageView img_vip_right;
	    	public ImageView img_updated_right;
			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item_left = (LinearLayout) itemView.findViewById(R.id.layout_item_left);
				img_head_left = (ImageView) itemView.findViewById(R.id.img_head_left);
				tv_name_left = (TextView) itemView.findViewById(R.id.tv_name_left);
				img_sex_left = (ImageView) itemView.findViewById(R.id.img_sex_left);
				tv_info_left = (TextView) itemView.findViewById(R.id.tv_info_left);
				img_like_left = (ImageView) itemView.findViewById(R.id.img_like_left);
				img_message_left = (ImageView) itemView.findViewById(R.id.img_message_left);
				layout_left_info = (LinearLayout) itemView.findViewById(R.id.layout_left_info);
				img_vip_left = (ImageView) itemView.findViewById(R.id.img_vip_left);
				img_updated_left = (ImageView) itemView.findViewById(R.id.img_updated_left);
				
				
				layout_item_right = (LinearLayout) itemView.findViewById(R.id.layout_item_right);
				img_head_right = (ImageView) itemView.findViewById(R.id.img_head_right);
				tv_name_right = (TextView) itemView.findViewById(R.id.tv_name_right);
				img_sex_right = (ImageView) itemView.findViewById(R.id.img_sex_right);
				tv_info_right = (TextView) itemView.findViewById(R.id.tv_info_right);
				img_like_right = (ImageView) itemView.findViewById(R.id.img_like_right);
				img_message_right = (ImageView) itemView.findViewById(R.id.img_message_right);
				layout_right_info = (LinearLayout) itemView.findViewById(R.id.layout_right_info);
				img_vip_right = (ImageView) itemView.findViewById(R.id.img_vip_right);
				img_updated_right = (ImageView) itemView.findViewById(R.id.img_updated_right);
			}
		}
		
		@Override
		public int getItemViewType(int position) {
            // isFullScreen comes from the base adapter. When the rows do not fill the screen, the
            // last position is an empty TextView; when they do, it is the loading footer.
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            }
            if (isFullScreen && position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }
		
		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,//ViewGroup即为RecyclerView
                int viewType) {
			RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                // Inflating with a null parent drops the layout's own root params, so width and
                // height are set explicitly to fill the row width.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new FooterViewHolder(view);
                // Keeps the footer holder in the inherited footerHolder field.
                footerHolder = (FooterViewHolder) holder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, null); 
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));               
                holder = new ItemViewHolder(view);       
            }
            return holder;
		}

		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
			// Hides the footer spinner once the loaded count reaches total_newest. For example,
			// with total 45, 40 loaded users keep it turning and 45 hide it. It only starts
			// turning when it is visible and isComplete is false.
			if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                if (userInfoVec_newest.size() >= total_newest) {  //当加载的数据多余返回的数据总和的时候 不在提示
                    h.footerRiv.setVisibility(View.GONE);
                } else {
                    if( h.footerRiv.getVisibility() == View.VISIBLE && !isComplete){
                        h.footerRiv.startRotate();
                    }
                }
            }if (holder instanceof ItemViewHolder) {	
            	// Rows map one to one onto pairs; the extra last position never gets here because
            	// it has the footer or blank type.
            	Pair<UserInfo,UserInfo> userInfoPair = userInfoVec_show_newest.get(position);
                final UserInfo userInfo_left = userInfoPair.first;
                // INVISIBLE keeps the slot's space in the row, while GONE would let the layout
                // close it up.
                if(userInfo_left == null){
                	//此时只需要使左边的条目不显示即可
                	((ItemViewHolder) holder).layout_item_left.setVisibility(View.INVISIBLE);
                }else{
                	((ItemViewHolder) holder).layout_item_left.setVisibility(View.VISIBLE);
                	// The photo is set square at tempWidth on every bind, so each column fills
                	// half of the usable width.
                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                	((ItemViewHolder) holder).img_head_left.setLayoutParams(params);
                	// An empty photo_url loads nothing: the null path cancels any load still bound for
                	// this recycled tile and shows the placeholder instead of the last user's photo.
                	if(!userInfo_left.photo_url.equals("")){
    		        	Picasso.with(mContext).load(userInfo_left.photo_url).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_left);
    		        }else{
    		        	Picasso.with(mContext).load((String) null).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_left);
    		        }
    				// Both visibility branches are set on each bind because holders are reused;
    				// skipping one would leave the previous user's badge on the tile.
    				if(userInfo_left.is_updated == 1){
    					((ItemViewHolder) holder).img_updated_left.setVisibility(View.VISIBLE);
    				}else{
    					((ItemViewHolder) holder).img_updated_left.setVisibility(View.GONE);
    				}
                	((ItemViewHolder) holder).tv_name_left.setText(userInfo_left.nickname);
    				if(userInfo_left.gender == 1){
    					((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.male);
    				}else if(userInfo_left.gender == 2){
    					((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.female);
    				}else if(userInfo_left.gender == 3){
    					((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.couple);
    				}
    				// Country and state may be null, and empty strings are passed for them in that
    				// case.
    				String country_iso = "";
    				String state_name = "";
    				if(userInfo_left.country != null){
    					country_iso = userInfo_left.country.iso;
    				}
    				if(userInfo_left.state != null){
    					state_name = userInfo_left.state.name;
    				}
    				((ItemViewHolder) holder).tv_info_left.setText(MarketUtils.GetUserInfoByCondition(mContext, userInfo_left.birth, country_iso, state_name));
    				if(userInfo_left.is_liked == 0){
    					((ItemViewHolder) holder).img_like_left.setImageResource(R.mipmap.like_off);
    				}else if(userInfo_left.is_liked == 1){
    					((ItemViewHolder) holder).img_like_left.setImageResource(R.mipmap.like_on);
    				}
    				// The badge and the info background change together, so a VIP tile gets the
    				// VIP colour and a non-VIP tile is reset to white.
    				if(userInfo_left.is_vip == 0){
    					((ItemViewHolder) holder).img_vip_left.setVisibility(View.GONE);
    					((ItemViewHolder) holder).layout_left_info.setBackgroundColor(mContext.getResources().getColor(R.color.white));
    				}else if(userInfo_left.is_vip == 1){
    					((ItemViewHolder) holder).img_vip_left.setVisibility(View.VISIBLE);
    					((ItemViewHolder) holder).layout_left_info.setBackgroundColor(mContext.getResources().getColor(R.color.vip_bg_color));
    				}
                	
    				((ItemViewHolder) holder).img_like_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Like rules: status 1 or review_status 0 shows the disabled-account
							// tip, an already-liked user shows like_tip_1, and only otherwise is
							// the confirm dialog shown.
							if(userInfo_left.status == 1 || userInfo_left.review_status == 0){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
		    				}else if(userInfo_left.is_liked != 0){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
		    				}else{
		    					Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
		    					builder.setCannel(true);
		    	            	builder.setTitle(mContext.getResources().getString(R.string.like_tip));
		    	            	builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
		    	                    @Override
		    	                    public void onClick(
		    	                    		DialogInterface dialog,
		    	                            int which) {
		    	                        dialog.dismiss();
		    	                    }
		    	                });
		    	                builder.setPositiveButton(mContext.getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
		    	                    @Override
		    	                    public void onClick(
		    	                    		DialogInterface dialog,
		    	                            int which) {
		    	                    	// left_like_num is read from preferences, with 0 when
		    	                    	// missing. At 0 the user is sent to purchase if Google
		    	                    	// Play is supported, or shown a payment tip if not.
		    	                    	// Otherwise the like is sent. The confirm dialog is
		    	                    	// dismissed in every branch.
		    	                    	if(sp.getInt("left_like_num", 0) == 0){
		    	                    		//说明支持google play 才跳转至购买界面
		    	                    		if(MarketUtils.CheckSupportGooglePlay(mContext)){
		    	                    			Intent intent = new Intent();
		    									intent.setClass(mContext, ActivityPayVIP.class);
		    									intent.putExtra("index", 0);
		    									mContext.startActivity(intent);
		    	                    		}else{
		    	                    			Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
	    	                		        	builder.setCannel(true);
	    	                		        	builder.setMessage(mContext.getResources().getString(R.string.zhifu_tip));
	    	                		            builder.setPositiveButton(mContext.getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
	    	                		                @Override
	    	                		                public void onClick(
	    	                		                		DialogInterface dialog,
	    	                		                        int which) {
	    	                		                    dialog.dismiss();
	    	                		                }
	    	                		            });
	    	                		            builder.create().show();
		    	                    		}
		    	                    		
		    	                    	}else{
		    	                    		LikeUser(userInfo_left.user_id);
		    	                    	}
		    	                    	
		    	                        dialog.dismiss();
		    	                    }
		    	                });
		    	                builder.create().show();
		    				}
							
						}
					});
    				
    				//点击消息按钮
    				((ItemViewHolder) holder).img_message_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only status 1 blocks messaging; review_status is not checked here,
							// unlike the like button.
							if(userInfo_left.status == 1){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
		    				}else{
		    					
		    					// is_blocked is read when the tap happens, so a value set by the
		    					// blockuser broadcast after binding is still passed on.
		    					Intent intent = new Intent();
	    						intent.setClass(mContext, ActivityMessage.class);
	    						intent.putExtra("user_id", userInfo_left.user_id);
	    						intent.putExtra("nickname", userInfo_left.nickname);
	    						intent.putExtra("photo_url", userInfo_left.photo_url);
	    						intent.putExtra("is_vip", userInfo_left.is_vip);
	    						intent.putExtra("is_mutual_like", userInfo_left.is_mutual_like);
	    						intent.putExtra("is_other_side_sent", userInfo_left.is_other_side_sent);
	    						intent.putExtra("is_blocked", userInfo_left.is_blocked);
	    						mContext.startActivity(intent);
		    				}
						}
					});
    				
    				//点击条目
    				((ItemViewHolder) holder).layout_item_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Like messaging, only status 1 stops the profile from opening.
							if(userInfo_left.status == 1){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
		    				}else{
		    					Intent intent = new Intent();
		    					intent.setClass(mContext, ActivityUserHomePage.class);
		    					intent.putExtra("user_id", userInfo_left.user_id);
		    					intent.putExtra("nickname", userInfo_left.nickname);
		    					mContext.startActivity(intent);
		    				}
							
						}
					});
                }
                
                // The right tile uses the same rules as the left, reading the second user of the
                // pair.
                final UserInfo userInfo_right = userInfoPair.second;
                if(userInfo_right == null){
                	//此时只需要使右边的条目不显示即可
                	((ItemViewHolder) holder).layout_item_right.setVisibility(View.INVISIBLE);
                }else{
                	((ItemViewHolder) holder).layout_item_right.setVisibility(View.VISIBLE);
                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                	((ItemViewHolder) holder).img_head_right.setLayoutParams(params);
                	if(!userInfo_right.photo_url.equals("")){
    		        	Picasso.with(mContext).load(userInfo_right.photo_url).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_right);
    		        }else{
    		        	Picasso.with(mContext).load((String) null).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_right);
    		        }
                	if(userInfo_right.is_updated == 1){
    					((ItemViewHolder) holder).img_updated_right.setVisibility(View.VISIBLE);
    				}else{
    					((ItemViewHolder) holder).img_updated_right.setVisibility(View.GONE);
    				}
                	((ItemViewHolder) holder).tv_name_right.setText(userInfo_right.nickname);
    				if(userInfo_right.gender == 1){
    					((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.male);
    				}else if(userInfo_right.gender == 2){
    					((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.female);
    				}else if(userInfo_right.gender == 3){
    					((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.couple);
    				}
    				
    				//强行更改用户名字的长度
    				((ItemViewHolder) holder).tv_name_right.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		              @Override
    		              public void onGlobalLayout() {
    		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		                	((ItemViewHolder) holder).tv_name_right.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    		                }
    		                //设置最大长
		                	((ItemViewHolder) holder).tv_name_right.setMaxWidth(MarketUtils.dip2px(mContext, 150));
    		              }
    		            });
    				
    				// Missing country or state become empty strings before the info text is built,
    				// as on the left tile.
    				String country_iso = "";
    				String state_name = "";
    				if(userInfo_right.country != null){
    					country_iso = userInfo_right.country.iso;
    				}
    				if(userInfo_right.state != null){
    					state_name = userInfo_right.state.name;
    				}
    				((ItemViewHolder) holder).tv_info_right.setText(MarketUtils.GetUserInfoByCondition(mContext, userInfo_right.birth, country_iso, state_name));
    				if(userInfo_right.is_liked == 0){
    					((ItemViewHolder) holder).img_like_right.setImageResource(R.mipmap.like_off);
    				}else if(userInfo_right.is_liked == 1){
    					((ItemViewHolder) holder).img_like_right.setImageResource(R.mipmap.like_on);
    				}
    				if(userInfo_right.is_vip == 0){
    					((ItemViewHolder) holder).img_vip_right.setVisibility(View.GONE);
    					((ItemViewHolder) holder).layout_right_info.setBackgroundColor(mContext.getResources().getColor(R.color.white));
    				}else if(userInfo_right.is_vip == 1){
    					((ItemViewHolder) holder).img_vip_right.setVisibility(View.VISIBLE);
    					((ItemViewHolder) holder).layout_right_info.setBackgroundColor(mContext.getResources().getColor(R.color.vip_bg_color));
    				}
                	
    				((ItemViewHolder) holder).img_like_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same like rules as the left tile: disabled or unreviewed accounts
							// are refused, and already-liked users get the tip.
							if(userInfo_right.status == 1 || userInfo_right.review_status == 0){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
		    				}else if(userInfo_right.is_liked != 0){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
		    				}else{
		    					Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
		    					builder.setCannel(true);
		    	            	builder.setTitle(mContext.getResources().getString(R.string.like_tip));
		    	            	builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
		    	                    @Override
		    	                    public void onClick(
		    	                    		DialogInterface dialog,
		    	                            int which) {
		    	                        dialog.dismiss();
		    	                    }
		    	                });
		    	                builder.setPositiveButton(mContext.getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
		    	                    @Override
		    	                    public void onClick(
		    	                    		DialogInterface dialog,
		    	                            int which) {
		    	                    	// When the stored like count is 0, purchase or the payment
		    	                    	// tip is shown instead of sending the like.
		    	                    	if(sp.getInt("left_like_num", 0) == 0){
		    	                    		//说明支持google play 才跳转至购买界面
		    	                    		if(MarketUtils.CheckSupportGooglePlay(mContext)){
		    	                    			Intent intent = new Intent();
		    									intent.setClass(mContext, ActivityPayVIP.class);
		    									intent.putExtra("index", 0);
		    									mContext.startActivity(intent);
		    	                    		}else{
		    	                    			Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
	    	                		        	builder.setCannel(true);
	    	                		        	builder.setMessage(mContext.getResources().getString(R.string.zhifu_tip));
	    	                		            builder.setPositiveButton(mContext.getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
	    	                		                @Override
	    	                		                public void onClick(
	    	                		                		DialogInterface dialog,
	    	                		                        int which) {
	    	                		                    dialog.dismiss();
	    	                		                }
	    	                		            });
	    	                		            builder.create().show();
		    	                    		}
		    	                    	}else{
		    	                    		LikeUser(userInfo_right.user_id);
		    	                    	}
		    	                    	
		    	                        dialog.dismiss();
		    	                    }
		    	                });
		    	                builder.create().show();
		    				}
							
						}
					});
    				
    				//点击消息按钮
    				((ItemViewHolder) holder).img_message_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only status 1 blocks opening the chat.
							if(userInfo_right.status == 1){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
		    				}else{
		    					
		    					Intent intent = new Intent();
	    						intent.setClass(mContext, ActivityMessage.class);
	    						intent.putExtra("user_id", userInfo_right.user_id);
	    						intent.putExtra("nickname", userInfo_right.nickname);
	    						intent.putExtra("photo_url", userInfo_right.photo_url);
	    						intent.putExtra("is_vip", userInfo_right.is_vip);
	    						intent.putExtra("is_mutual_like", userInfo_right.is_mutual_like);
	    						intent.putExtra("is_other_side_sent", userInfo_right.is_other_side_sent);
	    						intent.putExtra("is_blocked", userInfo_right.is_blocked);
	    						mContext.startActivity(intent);
		    				}
						}
					});
    				
    				//点击条目
    				((ItemViewHolder) holder).layout_item_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the profile with the id and nickname unless the account is
							// disabled.
							if(userInfo_right.status == 1){
		    					Toast.makeText(mContext, mContext.getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
		    				}else{
		    					Intent intent = new Intent();
		    					intent.setClass(mContext, ActivityUserHomePage.class);
		    					intent.putExtra("user_id", userInfo_right.user_id);
		    					intent.putExtra("nickname", userInfo_right.nickname);
		    					mContext.startActivity(intent);
		    				}
							
						}
					});
                }
            }
		}

	}

	/**
	 * Rebuilds all rows from the flat list each time. Row i takes entries 2i and 2i+1, and an
	 * index past the end throws and is caught, which leaves null. For example, 5 users give
	 * ceil(2.5) = 3 rows, the last being (user 5, null). The adapter reads the field on each call,
	 * so it sees the new list.
	 */
	private void initData_newest() {
		userInfoVec_show_newest = new ArrayList<Pair<UserInfo,UserInfo>>();
		int tempNum = 0;
		int roundNum = (int)Math.ceil(DoubleUtils.div(userInfoVec_newest.size(), 2));
		for(int i=0;i<roundNum;i++){
			UserInfo model_left = null;
			UserInfo model_right = null;
			try{
				model_left = userInfoVec_newest.get(tempNum * 2);
			}catch(Exception e){
				
			}
			try{
				model_right = userInfoVec_newest.get(tempNum * 2 + 1);
			}catch(Exception e){
				
			}
			
			userInfoVec_show_newest.add(Pair.create(model_left, model_right));
			tempNum++;
		}
		
	}

	/**
	 * Shows the empty panel, which holds the refresh icon, and spins the icon; a successful mode 3
	 * or 4 response stops it in EndTurnRound.
	 */
	private void StartTurnRound() {
    	layout_info_newest.setVisibility(View.GONE);
    	layout_noinfo.setVisibility(View.VISIBLE);
    	Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
    	LinearInterpolator lin = new LinearInterpolator();
    	operatingAnim.setInterpolator(lin);
    	img_refresh.startAnimation(operatingAnim);
    }
    private void EndTurnRound() {
    	img_refresh.clearAnimation();
    }
    /**
     * Mode 1 sends a request only while the list is null or empty, so calling it again after a
     * successful load does nothing. Modes 3 and 4 always send a request. All branches send the
     * same filter fields plus page_newest and per_page_newest.
     */
    private void QueryNewest() {
    	if(flashtype_newest == 1){
			if(!(userInfoVec_newest != null && userInfoVec_newest.size() > 0)){
	    		if(dialog_loading_1 != null){
	    			dialog_loading_1.create().show();
	    		}
	    		ApiClient.getApiService().queryNewest(token, searchFilterInfo.filter_showme, searchFilterInfo.filter_lookfor, searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id, searchFilterInfo.filter_min_age, searchFilterInfo.filter_max_age, searchFilterInfo.filter_activity, page_newest, per_page_newest).enqueue(new BaseCallback<UserInfoList>() {
	                @Override
	                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
	                	if(dialog_loading_1 != null){
	    	    			dialog_loading_1.DialogStop();
	    	    		}
	                	mIsRefreshing_newest = false;
	                	mSwipeRefreshWidget_newest.setRefreshing(false);
	                    // A null data leaves the current views as they are, apart from the stopped
	                    // dialog and refresh state.
	                    if(data != null){
	                    	//首次进来是刷新
	                    	userInfoVec_newest = data.users;
	                    	total_newest = data.total;
	                		if(userInfoVec_newest != null && userInfoVec_newest.size() > 0){
								layout_info_newest.setVisibility(View.VISIBLE);
								layout_noinfo.setVisibility(View.GONE);
								initData_newest();
								// A new adapter is set on each full load, so every row is created
								// again from the new pairs.
								userInfoAdapter_newest = new UserInfoAdapter();
								listview_newest.setAdapter(userInfoAdapter_newest);
							}else{
								layout_info_newest.setVisibility(View.GONE);
								layout_noinfo.setVisibility(View.VISIBLE);
							}
	                    }
	                }

	                @Override
	                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
	                	// On failure the empty panel is shown instead of the list.
	                	if(dialog_loading_1 != null){
	    	    			dialog_loading_1.DialogStop();
	    	    		}
	                	mIsRefreshing_newest = false;
	                	mSwipeRefreshWidget_newest.setRefreshing(false);
	                	layout_info_newest.setVisibility(View.GONE);
		                layout_noinfo.setVisibility(View.VISIBLE);
	                }
	            });
			}
    	}else if(flashtype_newest == 4 || flashtype_newest == 3){
    		
    		// Captures the mode this request was made in, so the check in onSuccess can compare it
    		// with the mode current when the answer arrives.
    		final int flashtype = flashtype_newest;
    		ApiClient.getApiService().queryNewest(token, searchFilterInfo.filter_showme, searchFilterInfo.filter_lookfor, searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id, searchFilterInfo.filter_min_age, searchFilterInfo.filter_max_age, searchFilterInfo.filter_activity, page_newest, per_page_newest).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                	// An answer sent in another mode than the current one is dropped: a load-more
                	// answered after a pull-to-refresh began would otherwise replace the list.
                	if(flashtype != flashtype_newest){
                		return;
                	}
                	EndTurnRound();
                	mIsRefreshing_newest = false;
                	mSwipeRefreshWidget_newest.setRefreshing(false);
                    if(data != null){
                    	//下拉刷新时
                    	if(flashtype_newest == 4){
                    		// Refresh replaces the list and total, then either rebuilds the grid
                    		// with a new adapter or shows the empty panel when no users came back.
                    		userInfoVec_newest = data.users;
                        	total_newest = data.total;
                    		if(userInfoVec_newest != null && userInfoVec_newest.size() > 0){
    							layout_info_newest.setVisibility(View.VISIBLE);
    							layout_noinfo.setVisibility(View.GONE);
    							initData_newest();
    							userInfoAdapter_newest = new UserInfoAdapter();
    							listview_newest.setAdapter(userInfoAdapter_newest);
    						}else{
    							layout_info_newest.setVisibility(View.GONE);
    							layout_noinfo.setVisibility(View.VISIBLE);
    						}
                    	}else if(flashtype_newest == 3){
                    		// Tells the list that the load-more has finished before the new rows
                    		// are added.
                    		listview_newest.completeLoad();
                    		if(data.users != null){
    							for(int i=0;i<data.users.size();i++){
    								// Appends to the existing list and then rebuilds every pair;
    								// both userInfoVec_newest and userInfoAdapter_newest must
    								// already have been set by an earlier successful load.
    								userInfoVec_newest.add(data.users.get(i));
    							}
    	    					initData_newest();
    	    					userInfoAdapter_newest.notifyDataSetChanged();
    	    				}
                    	}
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                	// Failure clears the refresh state and shows the empty panel for either mode.
                	mIsRefreshing_newest = false;
                	mSwipeRefreshWidget_newest.setRefreshing(false);
                	layout_info_newest.setVisibility(View.GONE);
	                layout_noinfo.setVisibility(View.VISIBLE);
                }
            });
    	}
    }
    
    /**
     * Sends a like and handles three results. When left_like_num equals alert_low_like_num, an
     * alert is shown and the code goes on to mark the like. When require_vip is 1, it opens
     * purchase or a tip and returns without marking. Otherwise it goes straight to marking. For
     * example, with 3 likes left and a threshold of 3, the alert shows and the heart still turns
     * on.
     */
    private void LikeUser(final int user_id) {
    	ApiClient.getApiService().likeUser(token,user_id).enqueue(new BaseCallback<LikeUserInfo>() {
            @Override
            protected void onSuccess(Call<Result<LikeUserInfo>> call, LikeUserInfo model) {
            	if(model.left_like_num == model.alert_low_like_num){
            		Dialog_Like_Alert.Builder builder = new Dialog_Like_Alert.Builder(mContext,model.total_like_num,model.alert_low_like_num);
            		builder.setCannel(true);
	                builder.create().show();
            	}else if(model.require_vip == 1){
            		if(MarketUtils.CheckSupportGooglePlay(mContext)){
		                Intent intent = new Intent();
						intent.setClass(mContext, ActivityPayVIP.class);
						intent.putExtra("index", 0);
						mContext.startActivity(intent);
						return;
            		}else{
            			Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
		        	builder.setCannel(true);
		        	builder.setMessage(mContext.getResources().getString(R.string.zhifu_tip));
		            builder.setPositiveButton(mContext.getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(
		                		DialogInterface dialog,
		                        int which) {
		                    dialog.dismiss();
		                }
		            });
		            builder.create().show();
		            return;
            		}
            	}
            	//当点击不同的条目的like后 通知刷新
            	if(userInfoVec_show_newest != null){
            		// Stops at the first pair holding this user_id on either side, then sets
            		// is_liked on that shared object so the tile binds with like_on.
            		for(int i=0;i<userInfoVec_show_newest.size();i++){
	    				Pair<UserInfo,UserInfo> userInfoPair = userInfoVec_show_newest.get(i);
	    				UserInfo model_1 = userInfoPair.first;
	    				if(model_1 != null){
	    					if(model_1.user_id == user_id){
	    						model_1.is_liked = 1;
	    						break;
	    					}
	    				}
	    				UserInfo model_2 = userInfoPair.second;
	    				if(model_2 != null){
	    					if(model_2.user_id == user_id){
	    						model_2.is_liked = 1;
	    						break;
	    					}
	    				}
	    			}
            		// Redraws the rows so the changed heart icon appears.
            		if(userInfoAdapter_newest != null){
            			userInfoAdapter_newest.notifyDataSetChanged();
            		}
            	}
            	// Sent even when no listed user matched, so other screens listening for this
            	// action can reload their like lists.
            	Intent intent=new Intent();
				intent.setAction("com.syvetor.nsaster.refreshlikelist");
				mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<LikeUserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<LikeUserInfo>> response) {
            	// Failure handling is left to BaseCallback's default.
            	super.onFail(call, t, response);
            }
        });
	}
	
	@Override
	public void onClick(View v) {
		// The refresh icon starts its spin and then runs the same mode-4 reload as a pull-down.
		if(v == img_refresh){
            StartTurnRound();
            onRefresh();
        }
	}

	@Override
	public void onUpLoad() {
		// Load-more asks for the next page in mode 3, and its answer is appended to the current
		// list.
		mIsRefreshing_newest = true;
    	flashtype_newest = 3;
    	page_newest++;
		QueryNewest();
	}

	@Override
	public void onRefresh() {
		//从第一页重新加载
    	mIsRefreshing_newest = true;
        // Mode 4 replaces the list with the answer, and any load-more answer arriving after this
        // point is dropped by the mode check.
        flashtype_newest = 4;
        page_newest = 1;
        QueryNewest();
	}
}
