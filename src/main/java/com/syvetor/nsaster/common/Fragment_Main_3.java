/*
 * Shows three tabbed, paged user lists fetched through ApiClient with a stored token: one from
 * queryYouLikeUsers, one from queryLikeYouUsers and one from queryBookMarkList. The index field
 * picks the visible tab, and setView_top paints that tab and calls its Query method. Each tab has
 * a mode field that decides what the query does: 1 loads with the shared spinner only while the
 * list is empty, 4 replaces the list with page one, and 3 appends the next page. onRefresh,
 * onUpLoad, the retry icons and a broadcast receiver set the mode and page before querying. Row
 * actions call further API methods, then patch the shared lists in place or refresh them, and the
 * adapters read those lists directly.
 */
package com.syvetor.nsaster.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.syvetor.nsaster.model.LikeUserInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.model.UserInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as the click listener for the tab headers and retry icons and as the refresh/load
 * listener of all three lists. onRefresh and onUpLoad work out which list to act on from index,
 * not from which list raised the event. So a pull on a list while another tab is selected would
 * act on the selected tab.
 */
public class Fragment_Main_3 extends Fragment implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener{
    private Context mContext;
    private SharedPreferences sp;
    private String token;
    /**
     * Selected tab: 0 is the first list, 1 the second, 2 the bookmarks. It starts at 0, so the
     * first tab is painted and queried when the view is created. Any other value matches no branch
     * in setView_top, EndTurnRound, onRefresh or onUpLoad, and those methods then do nothing.
     */
    private int index=0;
    /**
     * The instance is kept so onDestroyView can unregister the same object that onCreateView
     * registered.
     */
    private MyBroadcastReciver myReceiver;
    /**
     * Built once in onCreateView and made non-cancelable. DeleteYouLike and DeleteLikeYou show a
     * dialog from it before their request and call DialogStop in both callbacks, so a finished
     * request never leaves it showing.
     */
    private Dialog_Loading.Builder dialog_loading;

    private RelativeLayout layout_youlike;
    private RelativeLayout layout_likeyou;
    private RelativeLayout layout_bookmarks;

    private TextView tv_youlike;
    private TextView tv_likeyou;
    private TextView tv_bookmarks;

    private View view_youlike;
    private View view_likeyou;
    private View view_bookmarks;

    private LinearLayout layout_youlike_data;
    private LinearLayout layout_likeyou_data;
    private LinearLayout layout_bookmarks_data;

    private LinearLayout layout_noinfo_youlike;
    private LinearLayout layout_noinfo_likeyou;
    private LinearLayout layout_noinfo_bookmarks;

    /**
     * One shared spinner panel for all three tabs. StartTurnRound shows it over the hidden data
     * panels and EndTurnRound hides it again.
     */
    private LinearLayout layout_refresh;
    private ImageView img_refresh;
    /**
     * Per-tab retry icons. A click sets that tab's mode to 1 and queries, which reaches the server
     * only while the tab's list is still null or empty.
     */
    private ImageView img_refresh_youlike;
    private ImageView img_refresh_likeyou;
    private ImageView img_refresh_bookmarks;

    private WrapContentLinearLayoutManager mLayoutManager_youlike;
    private SwipeRefreshLayout mSwipeRefreshWidget_youlike;
    private SwipeRecyclerView listview_youlike;
    private UserInfoYouLikeAdapter userInfoAdapter_youlike;
    /**
     * Null until the first successful query. Modes 1 and 4 replace it with the response's list
     * object, and mode 3 appends to that same object. The adapter reads this field on every count
     * and bind, so the adapter must only exist once the field is non-null.
     */
    private List<UserInfo> userInfoVec_youlike;
    /**
     * Total count reported by the server, set only on a full load (mode 1 or 4). The footer hides
     * its spinner once the list size reaches it. Example: with total 45 and 40 rows loaded the
     * spinner may keep turning, and after a load-more adds 5 rows it hides.
     */
    private int total_youlike;
    /**
     * Page size sent with every query of all three tabs.
     */
    private int per_page=20;
    /**
     * Set true by onRefresh, onUpLoad and the receiver, and cleared in every callback of the
     * query. The list's touch listener returns it, so touches are consumed while a reload or
     * load-more is running.
     */
    private boolean mIsRefreshing_youlike=false;
    /**
     * One-based page sent with each query. onRefresh and the receiver reset it to 1, onUpLoad adds
     * 1 before querying, and a failed load-more subtracts 1. Example: with pages 1 and 2 shown it
     * holds 2; a load-more makes it 3; if that call fails it drops back to 2, so the next
     * load-more asks for page 3 again.
     */
    private int page_youlike=1;
    /**
     * Query mode of the first tab, read by QueryYouLikeUsers both before the request and again
     * inside the success callback. It starts at 1 so the first display loads behind the shared
     * spinner. Values other than 1, 3 and 4 make the query do nothing.
     */
    private int flashtype_youlike=1;

    private WrapContentLinearLayoutManager mLayoutManager_likeyou;
    private SwipeRefreshLayout mSwipeRefreshWidget_likeyou;
    private SwipeRecyclerView listview_likeyou;
    private UserInfoLikeYouAdapter userInfoAdapter_likeyou;
    private List<UserInfo> userInfoVec_likeyou;
    private int total_likeyou;
    private boolean mIsRefreshing_likeyou=false;
    private int page_likeyou=1;
    /**
     * Same page and mode rules as the first tab, applied to the second tab's list.
     */
    private int flashtype_likeyou=1;
    /**
     * Unread badge shown next to the tabs, set only by the like_unread_cnt broadcast.
     */
    private TextView tv_unread_cnt;

    private WrapContentLinearLayoutManager mLayoutManager_bookmark;
    private SwipeRefreshLayout mSwipeRefreshWidget_bookmark;
    private SwipeRecyclerView listview_bookmark;
    private UserInfoBookmarksAdapter userInfoAdapter_bookmark;
    private List<UserInfo> userInfoVec_bookmark;
    private int total_bookmark;
    private boolean mIsRefreshing_bookmark=false;
    private int page_bookmark=1;
    /**
     * Same page and mode rules as the first tab, applied to the bookmark list.
     */
    private int flashtype_bookmark=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used for the receiver, the dialogs, Picasso and every Intent this fragment starts.
        mContext=getContext();
        // The token is read once here, so a token stored later is
        // not used until the view is created again. A missing token is sent as an empty string.
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token=sp.getString("token","");

        // Registered with the fragment's context here and unregistered in onDestroyView. Broadcasts
        // can arrive while another tab is showing and update lists that are not visible.
        myReceiver = new MyBroadcastReciver();
        // The filter lists the five actions that MyBroadcastReciver.onReceive branches on. An
        // action added here needs a matching branch there, and a branch added there needs its
        // action here.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.syvetor.nsaster.refreshlikelist");
        intentFilter.addAction("com.syvetor.nsaster.refreshbookmarklist");
        intentFilter.addAction("com.syvetor.nsaster.turnpage2");
        intentFilter.addAction("com.syvetor.nsaster.like_unread_cnt");
        intentFilter.addAction("com.syvetor.nsaster.blockuser");
        AndroidUtils.registerOwnReceiver(mContext, myReceiver, intentFilter);

        // A single builder is reused for every delete request made while this view exists.
        dialog_loading=new Dialog_Loading.Builder(mContext);
        dialog_loading.setCannel(false);

        // attachToRoot is false, so the returned view is attached by the fragment machinery, not
        // here.
        View view = inflater.inflate(R.layout.fragment_main_3, container, false);
        // initView must run before setView_top, because setView_top and the query callbacks use
        // the views it looks up.
        initView(view);
        setView_top();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the receiver added in onCreateView, so broadcasts stop updating views that are
        // being torn down. Requests already enqueued are not cancelled here, and their callbacks
        // still run.
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    /**
     * Looks up every view by ID, routes the header and retry clicks to onClick, and sets up the
     * three SwipeRefreshLayout and SwipeRecyclerView pairs in three identical blocks.
     */
    private void initView(View v){
        layout_youlike=(RelativeLayout)v.findViewById(R.id.layout_youlike);
        layout_likeyou=(RelativeLayout)v.findViewById(R.id.layout_likeyou);
        layout_bookmarks=(RelativeLayout)v.findViewById(R.id.layout_bookmarks);

        tv_youlike=(TextView)v.findViewById(R.id.tv_youlike);
        tv_likeyou=(TextView)v.findViewById(R.id.tv_likeyou);
        tv_bookmarks=(TextView)v.findViewById(R.id.tv_bookmarks);

        view_youlike=v.findViewById(R.id.view_youlike);
        view_likeyou=v.findViewById(R.id.view_likeyou);
        view_bookmarks=v.findViewById(R.id.view_bookmarks);

        layout_youlike_data=(LinearLayout)v.findViewById(R.id.layout_youlike_data);
        layout_likeyou_data=(LinearLayout)v.findViewById(R.id.layout_likeyou_data);
        layout_bookmarks_data=(LinearLayout)v.findViewById(R.id.layout_bookmarks_data);

        layout_noinfo_youlike=(LinearLayout)v.findViewById(R.id.layout_noinfo_youlike);
        layout_noinfo_likeyou=(LinearLayout)v.findViewById(R.id.layout_noinfo_likeyou);
        layout_noinfo_bookmarks=(LinearLayout)v.findViewById(R.id.layout_noinfo_bookmarks);

        layout_refresh=(LinearLayout)v.findViewById(R.id.layout_refresh);
        img_refresh=(ImageView)v.findViewById(R.id.img_refresh);
        img_refresh_youlike=(ImageView)v.findViewById(R.id.img_refresh_youlike);
        img_refresh_likeyou=(ImageView)v.findViewById(R.id.img_refresh_likeyou);
        img_refresh_bookmarks=(ImageView)v.findViewById(R.id.img_refresh_bookmarks);

        tv_unread_cnt=(TextView)v.findViewById(R.id.tv_unread_cnt);

        // All six views share this fragment as their listener; onClick tells them apart by
        // comparing view references.
        layout_youlike.setOnClickListener(this);
        layout_likeyou.setOnClickListener(this);
        layout_bookmarks.setOnClickListener(this);
        img_refresh_youlike.setOnClickListener(this);
        img_refresh_likeyou.setOnClickListener(this);
        img_refresh_bookmarks.setOnClickListener(this);

        mSwipeRefreshWidget_youlike=(SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_widget_youlike);
        listview_youlike=(SwipeRecyclerView)v.findViewById(R.id.listview_youlike);
        mSwipeRefreshWidget_youlike.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        // The true argument makes the indicator scale in. It starts at -50 px and stops 50 dp
        // below the top, with dp converted to pixels for this screen. Example: at density 2.0 the
        // end is 100 px; the float result is truncated by the int cast.
        mSwipeRefreshWidget_youlike.setProgressViewOffset(true,-50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_youlike.setSize(SwipeRefreshLayout.DEFAULT);
        // Hands the list both its swipe widget and this fragment. The list reports pull-to-refresh
        // through onRefresh and load-more through onUpLoad.
        listview_youlike.setOnRefreshAndLoadListener(mSwipeRefreshWidget_youlike,this);
        // With a fixed size, RecyclerView does not re-measure itself when the adapter's contents
        // change.
        listview_youlike.setHasFixedSize(true);
        // Vertical and not reversed. Each list gets its own manager, because RecyclerView does not
        // allow one layout manager to be attached to two lists at once.
        mLayoutManager_youlike =new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,false);
        listview_youlike.setLayoutManager(mLayoutManager_youlike);
        listview_youlike.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes the touch, so the list cannot be scrolled or dragged while
        // mIsRefreshing_youlike is set. Returning false lets normal touch handling run.
        listview_youlike.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing_youlike; //防止正在刷新的时候拖拽
            }
        });

        // Same setup as the first list, bound to the second tab's widgets and its refreshing flag.
        mSwipeRefreshWidget_likeyou=(SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_widget_likeyou);
        listview_likeyou=(SwipeRecyclerView)v.findViewById(R.id.listview_likeyou);
        mSwipeRefreshWidget_likeyou.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        mSwipeRefreshWidget_likeyou.setProgressViewOffset(true,-50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_likeyou.setSize(SwipeRefreshLayout.DEFAULT);
        listview_likeyou.setOnRefreshAndLoadListener(mSwipeRefreshWidget_likeyou,this);
        listview_likeyou.setHasFixedSize(true);
        mLayoutManager_likeyou =new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,false);
        listview_likeyou.setLayoutManager(mLayoutManager_likeyou);
        listview_likeyou.setItemAnimator(new DefaultItemAnimator());
        listview_likeyou.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing_likeyou; //防止正在刷新的时候拖拽
            }
        });

        // Same setup again, for the bookmark tab's widgets and flag.
        mSwipeRefreshWidget_bookmark=(SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_widget_bookmark);
        listview_bookmark=(SwipeRecyclerView)v.findViewById(R.id.listview_bookmark);
        mSwipeRefreshWidget_bookmark.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        mSwipeRefreshWidget_bookmark.setProgressViewOffset(true,-50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_bookmark.setSize(SwipeRefreshLayout.DEFAULT);
        listview_bookmark.setOnRefreshAndLoadListener(mSwipeRefreshWidget_bookmark,this);
        listview_bookmark.setHasFixedSize(true);
        mLayoutManager_bookmark =new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,false);
        listview_bookmark.setLayoutManager(mLayoutManager_bookmark);
        listview_bookmark.setItemAnimator(new DefaultItemAnimator());
        listview_bookmark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing_bookmark; //防止正在刷新的时候拖拽
            }
        });

    }

    /**
     * Paints the tab headers and data panels for index, then runs that tab's query. A leftover
     * load-more mode 3 is turned back to 1, so returning to a tab never appends a page again.
     */
    private void setView_top(){
        // First tab: its title turns black, its indicator and data panel show, and the other two
        // tabs' views are grayed or hidden.
        if (index==0){
            tv_youlike.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_likeyou.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_bookmarks.setTextColor(getResources().getColor(R.color.textcolor_gray));
            view_youlike.setVisibility(View.VISIBLE);
            view_likeyou.setVisibility(View.GONE);
            view_bookmarks.setVisibility(View.GONE);
            layout_youlike_data.setVisibility(View.VISIBLE);
            layout_likeyou_data.setVisibility(View.GONE);
            layout_bookmarks_data.setVisibility(View.GONE);
            // Mode 4 is left as it is. So returning to a tab whose last action was a refresh runs
            // another page-one reload, while a tab left in mode 1 with rows does no request at
            // all.
            if (flashtype_youlike==3) flashtype_youlike=1;
            QueryYouLikeUsers();
        }
        else if (index==1){
            tv_youlike.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_likeyou.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_bookmarks.setTextColor(getResources().getColor(R.color.textcolor_gray));
            view_youlike.setVisibility(View.GONE);
            view_likeyou.setVisibility(View.VISIBLE);
            view_bookmarks.setVisibility(View.GONE);
            layout_youlike_data.setVisibility(View.GONE);
            layout_likeyou_data.setVisibility(View.VISIBLE);
            layout_bookmarks_data.setVisibility(View.GONE);
            // The second tab can only be reached through onClick after the VIP check passes;
            // nothing else in this fragment sets index to 1.
            if (flashtype_likeyou==3) flashtype_likeyou=1;
            QueryLikeYouUsers();
        }
        else if (index==2){
            tv_youlike.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_likeyou.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_bookmarks.setTextColor(getResources().getColor(R.color.textcolor_black));
            view_youlike.setVisibility(View.GONE);
            view_likeyou.setVisibility(View.GONE);
            view_bookmarks.setVisibility(View.VISIBLE);
            layout_youlike_data.setVisibility(View.GONE);
            layout_likeyou_data.setVisibility(View.GONE);
            layout_bookmarks_data.setVisibility(View.VISIBLE);
            // Same reset for the bookmark tab before its query.
            if (flashtype_bookmark==3) flashtype_bookmark=1;
            QueryBookmarkUsers();
        }
    }

    /**
     * Hides all three data panels and starts the shared spinner. The linear interpolator keeps its
     * rotation speed constant. Only the mode-1 paths call it, right before their request, and each
     * of those paths calls EndTurnRound in both callbacks.
     */
    private void StartTurnRound(){
        layout_youlike_data.setVisibility(View.GONE);
        layout_likeyou_data.setVisibility(View.GONE);
        layout_bookmarks_data.setVisibility(View.GONE);
        layout_refresh.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_refresh.startAnimation(operatingAnim);
    }

    /**
     * Shows the data panel for whatever tab index names when the callback runs. If the user
     * switched tabs while a load was pending, the newly selected tab's panel is the one shown.
     */
    private void EndTurnRound(){
        if (index==0){
            layout_youlike_data.setVisibility(View.VISIBLE);
        }
        else if (index==1){
            layout_likeyou_data.setVisibility(View.VISIBLE);
        }
        else if (index==2){
            layout_bookmarks_data.setVisibility(View.VISIBLE);
        }
        layout_refresh.setVisibility(View.GONE);
        img_refresh.clearAnimation();
    }

    /**
     * Dispatches on flashtype_youlike. Mode 1 with rows already present returns without a request.
     * Mode 1 with no rows does a full load behind the shared spinner. Modes 3 and 4 query without
     * the spinner, since the swipe widget or the footer shows progress.
     */
    private void QueryYouLikeUsers(){
        if (flashtype_youlike==1){
            // A null list and an empty list both count as not loaded, so a tab whose last response
            // was empty asks the server again on every retry or tab switch.
            if (userInfoVec_youlike==null || userInfoVec_youlike.size()<=0){
                StartTurnRound();
                // Mode 1 sends page_youlike as it stands. That is 1 unless an earlier refresh or
                // load-more changed it.
                ApiClient.getApiService().queryYouLikeUsers(token,page_youlike,per_page)
                        .enqueue(new BaseCallback<UserInfoList>() {
                            @Override
                            protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                                // The spinner and loading flags are cleared before the response is
                                // checked, so they also end when data is null.
                                EndTurnRound();
                                mIsRefreshing_youlike=false;
                                mSwipeRefreshWidget_youlike.setRefreshing(false);
                                // A null payload leaves both the list and the no-info panel as
                                // they were, after EndTurnRound restored the data panel.
                                if (data!=null){
                                    // The response's list object becomes the tab's list, and later
                                    // load-more results are added to this same object.
                                    userInfoVec_youlike=data.users;
                                    total_youlike= data.total;
                                    if (userInfoVec_youlike!=null && userInfoVec_youlike.size()>0){
                                        mSwipeRefreshWidget_youlike.setVisibility(View.VISIBLE);
                                        layout_noinfo_youlike.setVisibility(View.GONE);
                                        // A new adapter is built and set for each full load rather
                                        // than notifying the old one.
                                        userInfoAdapter_youlike = new UserInfoYouLikeAdapter();
                                        listview_youlike.setAdapter(userInfoAdapter_youlike);
                                    }
                                    else{
                                        // An empty or null users list shows the no-info panel in
                                        // place of the list.
                                        mSwipeRefreshWidget_youlike.setVisibility(View.GONE);
                                        layout_noinfo_youlike.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                                // A failed first load is shown the same way as an empty result:
                                // list hidden, no-info panel shown.
                                EndTurnRound();
                                mIsRefreshing_youlike=false;
                                mSwipeRefreshWidget_youlike.setRefreshing(false);
                                mSwipeRefreshWidget_youlike.setVisibility(View.GONE);
                                layout_noinfo_youlike.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }
        else if (flashtype_youlike==3 || flashtype_youlike==4){
            // Modes 3 and 4 send the same request. Mode 4 sends page 1 (set by the caller), and
            // mode 3 sends the page onUpLoad has already advanced.
            ApiClient.getApiService().queryYouLikeUsers(token,page_youlike,per_page)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                            mIsRefreshing_youlike=false;
                            mSwipeRefreshWidget_youlike.setRefreshing(false);
                            if (data!=null){
                                // The mode is read again when the response arrives, not when it
                                // was sent. If another refresh or load-more changed
                                // flashtype_youlike in between, this response is handled under the
                                // newer mode.
                                if (flashtype_youlike==4){
                                    userInfoVec_youlike=data.users;
                                    total_youlike= data.total;
                                    if (userInfoVec_youlike!=null && userInfoVec_youlike.size()>0){
                                        mSwipeRefreshWidget_youlike.setVisibility(View.VISIBLE);
                                        layout_noinfo_youlike.setVisibility(View.GONE);
                                        userInfoAdapter_youlike = new UserInfoYouLikeAdapter();
                                        listview_youlike.setAdapter(userInfoAdapter_youlike);
                                    }
                                    else{
                                        mSwipeRefreshWidget_youlike.setVisibility(View.GONE);
                                        layout_noinfo_youlike.setVisibility(View.VISIBLE);
                                    }
                                }
                                else{
                                    // Ends the list's load-more state before any rows are added,
                                    // whether or not the page carried users.
                                    listview_youlike.completeLoad();
                                    // A page with null users adds nothing. total_youlike is not
                                    // changed on this path; it stays as the last full load set it.
                                    if (data.users!=null){
                                        for (int i=0;i<data.users.size();i++){
                                            // Rows are added into the list the adapter reads, and
                                            // notifyDataSetChanged then rebinds every visible row,
                                            // the footer included.
                                            userInfoVec_youlike.add(data.users.get(i));
                                        }
                                        userInfoAdapter_youlike.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        // On a failed refresh or load-more, the current list and panels are kept
                        // as they were and only the loading state is cleared. A failed load-more
                        // gives its page back, so the next load-more asks for it again.
                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                            mIsRefreshing_youlike=false;
                            mSwipeRefreshWidget_youlike.setRefreshing(false);
                            if (flashtype_youlike==3){
                                page_youlike-=1;
                                listview_youlike.completeLoad();
                            }
                        }
                    });
        }
    }

    /**
     * Same three-mode flow as QueryYouLikeUsers for the second tab, using queryLikeYouUsers and
     * the _likeyou fields, list, adapter and no-info panel.
     */
    private void QueryLikeYouUsers(){
        if (flashtype_likeyou==1){
            // As in the first tab, null and empty both count as not loaded here.
            if (userInfoVec_likeyou==null || userInfoVec_likeyou.size()<=0){
                StartTurnRound();
                ApiClient.getApiService().queryLikeYouUsers(token,page_likeyou,per_page)
                        .enqueue(new BaseCallback<UserInfoList>() {
                            @Override
                            protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                                EndTurnRound();
                                mIsRefreshing_likeyou=false;
                                mSwipeRefreshWidget_likeyou.setRefreshing(false);
                                if (data!=null){
                                    userInfoVec_likeyou=data.users;
                                    total_likeyou= data.total;
                                    if (userInfoVec_likeyou!=null && userInfoVec_likeyou.size()>0){
                                        mSwipeRefreshWidget_likeyou.setVisibility(View.VISIBLE);
                                        layout_noinfo_likeyou.setVisibility(View.GONE);
                                        userInfoAdapter_likeyou = new UserInfoLikeYouAdapter();
                                        listview_likeyou.setAdapter(userInfoAdapter_likeyou);
                                    }
                                    else{
                                        mSwipeRefreshWidget_likeyou.setVisibility(View.GONE);
                                        layout_noinfo_likeyou.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                                EndTurnRound();
                                mIsRefreshing_likeyou=false;
                                mSwipeRefreshWidget_likeyou.setRefreshing(false);
                                mSwipeRefreshWidget_likeyou.setVisibility(View.GONE);
                                layout_noinfo_likeyou.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }
        else if (flashtype_likeyou==3 || flashtype_likeyou==4){
            // Refresh (page 1) or load-more (advanced page) for the second tab, without the shared
            // spinner.
            ApiClient.getApiService().queryLikeYouUsers(token,page_likeyou,per_page)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                            mIsRefreshing_likeyou=false;
                            mSwipeRefreshWidget_likeyou.setRefreshing(false);
                            if (data!=null){
                                // Mode is read again at response time, so a refresh started after
                                // this load-more decides how this response is applied.
                                if (flashtype_likeyou==4){
                                    userInfoVec_likeyou=data.users;
                                    total_likeyou= data.total;
                                    if (userInfoVec_likeyou!=null && userInfoVec_likeyou.size()>0){
                                        mSwipeRefreshWidget_likeyou.setVisibility(View.VISIBLE);
                                        layout_noinfo_likeyou.setVisibility(View.GONE);
                                        userInfoAdapter_likeyou = new UserInfoLikeYouAdapter();
                                        listview_likeyou.setAdapter(userInfoAdapter_likeyou);
                                    }
                                    else{
                                        mSwipeRefreshWidget_likeyou.setVisibility(View.GONE);
                                        layout_noinfo_likeyou.setVisibility(View.VISIBLE);
                                    }
                                }
                                else{
                                    // Load-more: end the list's loading state, then add the page's
                                    // rows to the existing list object.
                                    listview_likeyou.completeLoad();
                                    if (data.users!=null){
                                        for (int i=0;i<data.users.size();i++){
                                            userInfoVec_likeyou.add(data.users.get(i));
                                        }
                                        userInfoAdapter_likeyou.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                            mIsRefreshing_likeyou=false;
                            mSwipeRefreshWidget_likeyou.setRefreshing(false);
                            // Only a failed load-more gives its page back; a failed refresh leaves
                            // page_likeyou at 1.
                            if (flashtype_likeyou==3){
                                page_likeyou-=1;
                                listview_likeyou.completeLoad();
                            }
                        }
                    });
        }
    }

    /**
     * Same three-mode flow for the bookmark tab, using queryBookMarkList and the _bookmark fields.
     */
    private void QueryBookmarkUsers(){
        if (flashtype_bookmark==1){
            // As in the other tabs, a null or empty bookmark list lets mode 1 fetch again.
            if (userInfoVec_bookmark==null || userInfoVec_bookmark.size()<=0){
                StartTurnRound();
                ApiClient.getApiService().queryBookMarkList(token,page_bookmark,per_page)
                        .enqueue(new BaseCallback<UserInfoList>() {
                            @Override
                            protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                                EndTurnRound();
                                mIsRefreshing_bookmark=false;
                                mSwipeRefreshWidget_bookmark.setRefreshing(false);
                                if (data!=null){
                                    userInfoVec_bookmark=data.users;
                                    total_bookmark= data.total;
                                    if (userInfoVec_bookmark!=null && userInfoVec_bookmark.size()>0){
                                        mSwipeRefreshWidget_bookmark.setVisibility(View.VISIBLE);
                                        layout_noinfo_bookmarks.setVisibility(View.GONE);
                                        userInfoAdapter_bookmark = new UserInfoBookmarksAdapter();
                                        listview_bookmark.setAdapter(userInfoAdapter_bookmark);
                                    }
                                    else{
                                        mSwipeRefreshWidget_bookmark.setVisibility(View.GONE);
                                        layout_noinfo_bookmarks.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                                EndTurnRound();
                                mIsRefreshing_bookmark=false;
                                mSwipeRefreshWidget_bookmark.setRefreshing(false);
                                mSwipeRefreshWidget_bookmark.setVisibility(View.GONE);
                                layout_noinfo_bookmarks.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }
        else if (flashtype_bookmark==3 || flashtype_bookmark==4){
            // Refresh or load-more for the bookmark tab, without the shared spinner.
            ApiClient.getApiService().queryBookMarkList(token,page_bookmark,per_page)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                            mIsRefreshing_bookmark=false;
                            mSwipeRefreshWidget_bookmark.setRefreshing(false);
                            if (data!=null){
                                // A refresh replaces the list object, so the toggles made by
                                // BookMarkUser and UnBookMarkUser are overwritten by the server's
                                // values.
                                if (flashtype_bookmark==4){
                                    userInfoVec_bookmark=data.users;
                                    total_bookmark= data.total;
                                    if (userInfoVec_bookmark!=null && userInfoVec_bookmark.size()>0){
                                        mSwipeRefreshWidget_bookmark.setVisibility(View.VISIBLE);
                                        layout_noinfo_bookmarks.setVisibility(View.GONE);
                                        userInfoAdapter_bookmark = new UserInfoBookmarksAdapter();
                                        listview_bookmark.setAdapter(userInfoAdapter_bookmark);
                                    }
                                    else{
                                        mSwipeRefreshWidget_bookmark.setVisibility(View.GONE);
                                        layout_noinfo_bookmarks.setVisibility(View.VISIBLE);
                                    }
                                }
                                else{
                                    // Load-more: end loading, then add the page's rows to the
                                    // existing list.
                                    listview_bookmark.completeLoad();
                                    if (data.users!=null){
                                        for (int i=0;i<data.users.size();i++){
                                            userInfoVec_bookmark.add(data.users.get(i));
                                        }
                                        userInfoAdapter_bookmark.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                            mIsRefreshing_bookmark=false;
                            mSwipeRefreshWidget_bookmark.setRefreshing(false);
                            // A failed load-more steps page_bookmark back so the same page is
                            // asked for next time.
                            if (flashtype_bookmark==3){
                                page_bookmark-=1;
                                listview_bookmark.completeLoad();
                            }
                        }
                    });
        }
    }

    /**
     * Marks a user as bookmarked on the server and, on success, flips is_bookmarked to 1 on the
     * matching row of the bookmark list only; the other two lists are not touched. The bookmark
     * tab's button and the first tab's hidden button both call it.
     */
    private void BookMarkUser(final int user_id){
        ApiClient.getApiService().bookmarkUser(token,user_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        // Expects userInfoVec_bookmark to be set. The loop stops at the first row
                        // with this user_id, so a later duplicate keeps its old flag.
                        for (int i=0;i<userInfoVec_bookmark.size();i++){
                            UserInfo model= userInfoVec_bookmark.get(i);
                            if (model.user_id==user_id){
                                model.is_bookmarked=1;
                                break;
                            }
                        }
                        // The adapter exists only after a non-empty bookmark load, hence the check
                        // before notifying.
                        if (userInfoAdapter_bookmark!=null){
                            userInfoAdapter_bookmark.notifyDataSetChanged();
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        // On failure the row is left unchanged, so its icon keeps showing the
                        // state from before the click.
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Mirror of BookMarkUser: on success the matching bookmark row gets is_bookmarked 0 and the
     * adapter rebinds. The row stays in the list with its icon switched; no reload is made.
     */
    private void UnBookMarkUser(final int user_id){
        ApiClient.getApiService().unbookmarkUser(token,user_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        // Same first-match search over the bookmark list as BookMarkUser.
                        for (int i=0;i<userInfoVec_bookmark.size();i++){
                            UserInfo model= userInfoVec_bookmark.get(i);
                            if (model.user_id==user_id){
                                model.is_bookmarked=0;
                                break;
                            }
                        }
                        if (userInfoAdapter_bookmark!=null){
                            userInfoAdapter_bookmark.notifyDataSetChanged();
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        // As in BookMarkUser, a failure leaves the row's flag and icon unchanged.
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Sends deleteYouLikeList for the given user behind the loading dialog and, on success, calls
     * onRefresh. onRefresh reloads the tab named by index, which is the first tab when the delete
     * came from a long press there and the user has not switched tabs since.
     */
    private void DeleteYouLike(int to_id){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().deleteYouLikeList(token,to_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if (dialog_loading!=null){
                            // The dialog is stopped before the refresh starts, so the refresh's
                            // own progress is shown by the swipe widget.
                            dialog_loading.DialogStop();
                        }
                        onRefresh();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if (dialog_loading!=null){
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Same flow as DeleteYouLike, using deleteLikeYouList; the success path's onRefresh reloads
     * whichever tab index names.
     */
    private void DeleteLikeYou(int to_id){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().deleteLikeYouList(token,to_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if (dialog_loading!=null){
                            // Stop the dialog, then reload the selected tab from page 1.
                            dialog_loading.DialogStop();
                        }
                        onRefresh();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if (dialog_loading!=null){
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Sends likeUser and branches on the LikeUserInfo reply: an alert dialog when the remaining
     * likes equal the alert level, a VIP prompt when require_vip is 1, and otherwise marking the
     * row and reloading the first tab.
     */
    private void LikeUser(final int user_id){
        ApiClient.getApiService().likeUser(token,user_id)
                .enqueue(new BaseCallback<LikeUserInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<LikeUserInfo>> call, LikeUserInfo data) {
                        final LikeUserInfo model= data;
                        // The alert branch does not return, so the row below is still marked
                        // liked. Example: left 5 and alert 5 shows the dialog and marks the row;
                        // left 4 and alert 5 skips the dialog. The dialog is built from the total
                        // and the alert level.
                        if (model.left_like_num==model.alert_low_like_num){ //当剩余点赞数等于警报点赞数时弹出提示框
                            Dialog_Like_Alert.Builder builder=new Dialog_Like_Alert.Builder(mContext,model.total_like_num,model.alert_low_like_num);
                            builder.setCannel(true);
                            builder.create().show();
                        }
                        else if (model.require_vip==1){
                            // When require_vip is 1, the payment screen opens if
                            // MarketUtils.CheckSupportGooglePlay returns true; otherwise a
                            // one-button message dialog is shown that only closes itself.
                            if (MarketUtils.CheckSupportGooglePlay(mContext)){
                                Intent intent=new Intent();
                                intent.setClass(mContext,ActivityPayVIP.class);
                                intent.putExtra("index",0);
                                startActivity(intent);
                            }
                            else{
                                Dialog_Model.Builder builder_1=new Dialog_Model.Builder(mContext);
                                builder_1.setCannel(true);
                                builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                                builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder_1.create().show();
                            }
                            // The return skips the local update, so the row keeps is_liked 0 and
                            // its button stays clickable.
                            return;
                        }
                        // Marks the first row with this user_id in the second tab's list as liked.
                        // From then on its button no longer calls LikeUser.
                        for (int i=0;i<userInfoVec_likeyou.size();i++){
                            UserInfo userInfo= userInfoVec_likeyou.get(i);
                            if (userInfo.user_id==user_id){
                                userInfo.is_liked=1;
                                break;
                            }
                        }
                        // The first tab's reload sits inside the adapter check, so it only runs
                        // when the second tab's adapter exists. It switches the first tab to mode
                        // 4 on page 1 and reloads it while the second tab stays on screen.
                        if (userInfoAdapter_likeyou!=null){
                            userInfoAdapter_likeyou.notifyDataSetChanged();
                            flashtype_youlike=4;
                            page_youlike=1;
                            QueryYouLikeUsers();
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<LikeUserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<LikeUserInfo>> response) {
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Handles the header taps and retry icons, comparing v against the stored view references.
     */
    @Override
    public void onClick(View v) {
        if (v==layout_youlike){
            // Tapping the tab already shown does nothing, so no query is made.
            if (index != 0) {
                index = 0;
                setView_top();
            }
        }
        else if (v==layout_likeyou){
            // The VIP flag is read from preferences on each tap, unlike the token, which is read
            // once. A missing key reads as 0 and is treated as not VIP.
            if (sp.getInt("is_vip",0)==0){ //不是VIP不能查看WHO LIKE YOU
                if (MarketUtils.CheckSupportGooglePlay(mContext)){
                    Intent intent=new Intent();
                    intent.setClass(mContext,ActivityPayVIP.class);
                    intent.putExtra("index",1);
                    startActivity(intent);
                }
                else{
                    Dialog_Model.Builder builder_1=new Dialog_Model.Builder(mContext);
                    builder_1.setCannel(true);
                    builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                    builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder_1.create().show();
                }
                // Returning here keeps index and the visible tab unchanged.
                return;
            }
            if (index != 1) {
                index = 1;
                setView_top();
            }
        }
        else if (v==layout_bookmarks){
            if (index != 2){
                index = 2;
                setView_top();
            }
        }
        else if (v==img_refresh_youlike){
            // A retry uses mode 1: it shows the shared spinner and reloads only when the first
            // tab's list is still null or empty.
            flashtype_youlike=1;
            QueryYouLikeUsers();
        }
        else if (v==img_refresh_likeyou){
            // Mode-1 retry for the second tab.
            flashtype_likeyou=1;
            QueryLikeYouUsers();
        }
        else if (v==img_refresh_bookmarks){
            // Mode-1 retry for the bookmark tab.
            flashtype_bookmark=1;
            QueryBookmarkUsers();
        }
    }

    /**
     * Load-more for the selected tab: flag it as refreshing, switch to mode 3 and advance the page
     * before querying. Example: page_youlike 2 becomes 3, and page 3 is requested.
     */
    @Override
    public void onUpLoad() {
        if (index==0){
            mIsRefreshing_youlike=true;
            flashtype_youlike=3;
            page_youlike+=1;
            QueryYouLikeUsers();
        }
        else if (index==1){
            mIsRefreshing_likeyou=true;
            flashtype_likeyou=3;
            page_likeyou+=1;
            QueryLikeYouUsers();
        }
        else if (index==2){
            mIsRefreshing_bookmark=true;
            flashtype_bookmark=3;
            page_bookmark+=1;
            QueryBookmarkUsers();
        }
    }

    /**
     * Pull-to-refresh for the selected tab: flag it as refreshing, switch to mode 4 and go back to
     * page 1, so the response replaces the whole list.
     */
    @Override
    public void onRefresh() {
        if (index==0){
            mIsRefreshing_youlike=true;
            flashtype_youlike=4;
            page_youlike=1;
            QueryYouLikeUsers();
        }
        else if (index==1){
            mIsRefreshing_likeyou=true;
            flashtype_likeyou=4;
            page_likeyou=1;
            QueryLikeYouUsers();
        }
        else if (index==2){
            mIsRefreshing_bookmark=true;
            flashtype_bookmark=4;
            page_bookmark=1;
            QueryBookmarkUsers();
        }
    }

    /**
     * Adapter for the first tab. It binds rows straight from userInfoVec_youlike and
     * total_youlike, reading the fragment's fields, not a copy. GetItemCount gives the number of
     * user rows, while getItemViewType compares positions against getItemCount, which the base
     * class provides.
     */
    public class UserInfoYouLikeAdapter extends SwipeRecyclerViewAdapter{
        /**
         * View-type codes: 1 for the footer, 10 for a user row, -1 for the placeholder. Each
         * adapter here declares its own identical set.
         */
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        @Override
        public int GetItemCount() {
            // Reads the field at call time. The adapter is only created after a non-empty list was
            // stored, so the list is set whenever this runs.
            return userInfoVec_youlike.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                // Inflated with no parent, which drops the root's layout params, so width
                // MATCH_PARENT and height WRAP_CONTENT are set by hand afterwards.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_youlike, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Footer binding: once the loaded rows reach the server total its spinner hides for
            // good; otherwise a spinner that is still visible starts rotating unless isComplete is
            // set.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                if (userInfoVec_youlike.size() >= total_youlike) {
                    //数据加载完之后，将footerRiv隐藏
                    h.footerRiv.setVisibility(View.GONE);
                } else if (h.footerRiv.getVisibility() == View.VISIBLE) {
                    if (!isComplete) {
                        h.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                // The row model is captured as final by the click listeners below. Every listener
                // is set again on each bind, so a recycled view always acts on the row it now
                // shows.
                final UserInfo model=userInfoVec_youlike.get(position);

                ((ItemViewHolder) holder).img_bookmark.setVisibility(View.GONE);
                ((ItemViewHolder) holder).img_bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every action on a row first checks status 1 and shows a toast in place
                        // of the action.
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            if (model.is_bookmarked==0){
                                BookMarkUser(model.user_id);
                            }
                            else if (model.is_bookmarked==1){
                                UnBookMarkUser(model.user_id);
                            }
                        }
                    }
                });

                // Picasso loads only a non-empty URL; otherwise the image view gets the placeholder.
                if (!model.photo_url.equals("")){
                    // Only the URL branch applies CircleTransform; the null branch shows the
                    // placeholder as is.
                    Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                }
                else{
                    // A null path loads nothing: Picasso cancels any load still bound for this
                    // recycled view and shows the placeholder instead of the last user's photo.
                    Picasso.with(mContext).load((String) null).placeholder(R.mipmap.head_default).into(((ItemViewHolder) holder).img_head);
                }
                ((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the avatar opens the user's home page with user_id and nickname,
                        // unless status is 1.
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Intent intent=new Intent();
                            intent.setClass(mContext,ActivityUserHomePage.class);
                            intent.putExtra("user_id",model.user_id);
                            intent.putExtra("nickname",model.nickname);
                            startActivity(intent);
                        }
                    }
                });
                ((ItemViewHolder) holder).tv_name.setText(model.nickname);
                // Genders 1, 2 and 3 each pick an icon. Any other value leaves whatever image the
                // view already holds.
                if (model.gender==1){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.male);
                }
                else if (model.gender==2){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.female);
                }
                else if (model.gender==3){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.couple);
                }

                // A 0 hides the VIP mark; any other value shows it.
                if (model.is_vip==0){
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
                }
                else{
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
                }

                // Null country or state objects are passed on as empty strings to
                // GetUserInfoByCondition.
                String country_iso="";
                String state_name="";
                if (model.country!=null){
                    country_iso=model.country.iso;
                }
                if (model.state!=null){
                    state_name=model.state.name;
                }

                ((ItemViewHolder) holder).tv_info.setText(MarketUtils.GetUserInfoByCondition(mContext,model.birth, country_iso,state_name));
                ((ItemViewHolder) holder).img_message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // The message screen gets the row's user fields. is_blocked may have
                            // been changed since the last load by the blockuser broadcast, which
                            // edits these same objects.
                            Intent intent=new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id",model.user_id);
                            intent.putExtra("nickname",model.nickname);
                            intent.putExtra("photo_url",model.photo_url);
                            intent.putExtra("is_vip",model.is_vip);
                            intent.putExtra("is_mutual_like",model.is_mutual_like);
                            intent.putExtra("is_other_side_sent",model.is_other_side_sent);
                            intent.putExtra("is_blocked",model.is_blocked);
                            startActivity(intent);
                        }
                    }
                });
                ((ItemViewHolder) holder).layout_item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press asks for confirmation; Yes calls DeleteYouLike for this row's
                        // user and closes the dialog. The listener returns false, so the long
                        // press is reported as not consumed.
                        Dialog_Model.Builder builder=new Dialog_Model.Builder(mContext);
                        builder.setCannel(true);
                        builder.setTitle(getResources().getString(R.string.message_delete_tip));
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteYouLike(model.user_id);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return false;
                    }
                });

            }
        }

        /**
         * The last position is the footer when the list fills the screen and a placeholder when it
         * does not. Example: if getItemCount is 6, position 5 is TYPE_NULL with isFullScreen false
         * and TYPE_FOOTER with it true, and positions 0 to 4 are rows.
         */
        @Override
        public int getItemViewType(int position) {
            // 最后一项：未满屏时为空占位，满屏时为footer
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            }
            return isFullScreen && position + 1 == getItemCount() ? TYPE_FOOTER : TYPE_ITEM;//约定前面如果返回1，说明这个是footer
        }

        /**
         * Views of one item_youlike row; the bookmark button is found here but hidden on every
         * bind in this tab.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder{
            public ImageView img_head;
            public ImageView img_bookmark;
            public ImageView img_message;

            public TextView tv_name;
            public ImageView img_sex;
            public TextView tv_info;
            public LinearLayout layout_item;
            public ImageView img_vip;

            public ItemViewHolder(View itemView) {
                super(itemView);
                img_head=(ImageView)itemView.findViewById(R.id.img_head);
                img_bookmark=(ImageView)itemView.findViewById(R.id.img_bookmark);
                img_message=(ImageView)itemView.findViewById(R.id.img_message);

                tv_name=(TextView) itemView.findViewById(R.id.tv_name);
                img_sex=(ImageView)itemView.findViewById(R.id.img_sex);
                tv_info=(TextView) itemView.findViewById(R.id.tv_info);
                layout_item=(LinearLayout)itemView.findViewById(R.id.layout_item);
                img_vip=(ImageView)itemView.findViewById(R.id.img_vip);
            }
        }
    }

    /**
     * Adapter for the second tab. It reuses the item_youlike layout, turns the bookmark button
     * into a like button, relabels its text view and adds the not-viewed marker.
     */
    public class UserInfoLikeYouAdapter extends SwipeRecyclerViewAdapter{
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        @Override
        public int GetItemCount() {
            // Reads userInfoVec_likeyou at call time; as in the first adapter, it exists only
            // after a non-empty load.
            return userInfoVec_likeyou.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_youlike, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Same footer rule, measured against total_likeyou.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                if (userInfoVec_likeyou.size() >= total_likeyou) {
                    //数据加载完之后，将footerRiv隐藏
                    h.footerRiv.setVisibility(View.GONE);
                } else if (h.footerRiv.getVisibility() == View.VISIBLE) {
                    if (!isComplete) {
                        h.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                // Final model captured by this row's listeners, which are set again on every bind.
                final UserInfo model=userInfoVec_likeyou.get(position);

                // The like icon follows is_liked: 1 shows it on, any other value off.
                if (model.is_liked==1){
                    ((ItemViewHolder) holder).img_bookmark.setImageResource(R.mipmap.like_on);
                }
                else{
                    ((ItemViewHolder) holder).img_bookmark.setImageResource(R.mipmap.like_off);
                }
                ((TextView) holder.itemView.findViewById(R.id.tv_bookmark)).setText(R.string.like);
                ((ItemViewHolder) holder).img_bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // A row can only be liked here; when is_liked is already 1 the click
                            // does nothing, since there is no unlike path.
                            if (model.is_liked==0){
                                LikeUser(model.user_id);
                            }
                        }
                    }
                });

                if (!model.photo_url.equals("")){
                    // Round avatar for a non-empty URL; the null branch below shows the
                    // placeholder.
                    Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                }
                else{
                    // A null path loads nothing: Picasso cancels any load still bound for this
                    // recycled view and shows the placeholder instead of the last user's photo.
                    Picasso.with(mContext).load((String) null).placeholder(R.mipmap.head_default).into(((ItemViewHolder) holder).img_head);
                }
                ((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Avatar tap opens the home page unless status is 1.
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Intent intent=new Intent();
                            intent.setClass(mContext,ActivityUserHomePage.class);
                            intent.putExtra("user_id",model.user_id);
                            intent.putExtra("nickname",model.nickname);
                            startActivity(intent);
                        }
                    }
                });

                // A 0 in is_viewed shows the img_likeme marker; any other value hides it.
                if (model.is_viewed==0){
                    ((ItemViewHolder) holder).img_likeme.setVisibility(View.VISIBLE);
                }
                else{
                    ((ItemViewHolder) holder).img_likeme.setVisibility(View.GONE);
                }

                ((ItemViewHolder) holder).tv_name.setText(model.nickname);
                // Gender icons as in the first adapter; other values keep the view's current
                // image.
                if (model.gender==1){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.male);
                }
                else if (model.gender==2){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.female);
                }
                else if (model.gender==3){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.couple);
                }

                if (model.is_vip==0){
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
                }
                else{
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
                }

                // Nulls become empty strings before the info text is built.
                String country_iso="";
                String state_name="";
                if (model.country!=null){
                    country_iso=model.country.iso;
                }
                if (model.state!=null){
                    state_name=model.state.name;
                }

                ((ItemViewHolder) holder).tv_info.setText(MarketUtils.GetUserInfoByCondition(mContext,model.birth, country_iso,state_name));
                ((ItemViewHolder) holder).img_message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same message-screen launch and status check as the first tab.
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Intent intent=new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id",model.user_id);
                            intent.putExtra("nickname",model.nickname);
                            intent.putExtra("photo_url",model.photo_url);
                            intent.putExtra("is_vip",model.is_vip);
                            intent.putExtra("is_mutual_like",model.is_mutual_like);
                            intent.putExtra("is_other_side_sent",model.is_other_side_sent);
                            intent.putExtra("is_blocked",model.is_blocked);
                            startActivity(intent);
                        }
                    }
                });
                ((ItemViewHolder) holder).layout_item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press confirms, then DeleteLikeYou removes this user and the
                        // selected tab reloads.
                        Dialog_Model.Builder builder=new Dialog_Model.Builder(mContext);
                        builder.setCannel(true);
                        builder.setTitle(getResources().getString(R.string.message_delete_tip));
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteLikeYou(model.user_id);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return false;
                    }
                });
            }
        }

        /**
         * Same last-position rule as the first adapter: footer when full screen, placeholder when
         * not.
         */
        @Override
        public int getItemViewType(int position) {
            // 最后一项：未满屏时为空占位，满屏时为footer
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            }
            return isFullScreen && position + 1 == getItemCount() ? TYPE_FOOTER : TYPE_ITEM;//约定前面如果返回1，说明这个是footer
        }

        /**
         * Views of one row, including the not-viewed marker this tab alone uses.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder{
            public LinearLayout layout_item;
            public ImageView img_head;
            public ImageView img_bookmark;
            public ImageView img_message;
            public ImageView img_likeme;
            public TextView tv_name;
            public ImageView img_sex;
            public TextView tv_info;
            public ImageView img_vip;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout_item=(LinearLayout)itemView.findViewById(R.id.layout_item);
                img_head=(ImageView)itemView.findViewById(R.id.img_head);
                img_bookmark=(ImageView)itemView.findViewById(R.id.img_bookmark);
                img_message=(ImageView)itemView.findViewById(R.id.img_message);
                img_likeme=(ImageView)itemView.findViewById(R.id.img_likeme);

                tv_name=(TextView) itemView.findViewById(R.id.tv_name);
                img_sex=(ImageView)itemView.findViewById(R.id.img_sex);
                tv_info=(TextView) itemView.findViewById(R.id.tv_info);
                img_vip=(ImageView)itemView.findViewById(R.id.img_vip);
            }
        }
    }

    /**
     * Adapter for the bookmark tab. It shows the bookmark button as a toggle and has no long-press
     * delete.
     */
    public class UserInfoBookmarksAdapter extends SwipeRecyclerViewAdapter{
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        @Override
        public int GetItemCount() {
            // Reads userInfoVec_bookmark at call time; the adapter exists only after a non-empty
            // load.
            return userInfoVec_bookmark.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_youlike, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Same footer rule, measured against total_bookmark.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                if (userInfoVec_bookmark.size() >= total_bookmark) {
                    //数据加载完之后，将footerRiv隐藏
                    h.footerRiv.setVisibility(View.GONE);
                } else if (h.footerRiv.getVisibility() == View.VISIBLE) {
                    if (!isComplete) {
                        h.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                // The button is made visible on every bind.
                final UserInfo model=userInfoVec_bookmark.get(position);
                ((ItemViewHolder) holder).img_bookmark.setVisibility(View.VISIBLE);
                // is_bookmarked 0 and 1 each set an icon; any other value keeps the image the view
                // already holds.
                if (model.is_bookmarked==0){
                    ((ItemViewHolder) holder).img_bookmark.setImageResource(R.mipmap.bookmark_off);
                }
                else if (model.is_bookmarked==1){
                    ((ItemViewHolder) holder).img_bookmark.setImageResource(R.mipmap.bookmark_on);
                }
                ((TextView) holder.itemView.findViewById(R.id.tv_bookmark)).setText(R.string.bookmark);
                ((ItemViewHolder) holder).img_bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // The click toggles the flag the row holds now: 0 asks the server to
                            // bookmark, 1 asks it to remove the bookmark, and the icon changes
                            // only after the request succeeds.
                            if (model.is_bookmarked==0){
                                BookMarkUser(model.user_id);
                            }
                            else if (model.is_bookmarked==1){
                                UnBookMarkUser(model.user_id);
                            }
                        }
                    }
                });
                if (!model.photo_url.equals("")){
                    // Round avatar for a non-empty URL, placeholder otherwise.
                    Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                }
                else{
                    // A null path loads nothing: Picasso cancels any load still bound for this
                    // recycled view and shows the placeholder instead of the last user's photo.
                    Picasso.with(mContext).load((String) null).placeholder(R.mipmap.head_default).into(((ItemViewHolder) holder).img_head);
                }
                ((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Avatar tap opens the home page unless status is 1.
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Intent intent=new Intent();
                            intent.setClass(mContext,ActivityUserHomePage.class);
                            intent.putExtra("user_id",model.user_id);
                            intent.putExtra("nickname",model.nickname);
                            startActivity(intent);
                        }
                    }
                });
                ((ItemViewHolder) holder).tv_name.setText(model.nickname);
                // Gender icons as in the other adapters.
                if (model.gender==1){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.male);
                }
                else if (model.gender==2){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.female);
                }
                else if (model.gender==3){
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.couple);
                }

                if (model.is_vip==0){
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
                }
                else{
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
                }

                // Nulls become empty strings before the info text is built.
                String country_iso="";
                String state_name="";
                if (model.country!=null){
                    country_iso=model.country.iso;
                }
                if (model.state!=null){
                    state_name=model.state.name;
                }
                ((ItemViewHolder) holder).tv_info.setText(MarketUtils.GetUserInfoByCondition(mContext,model.birth, country_iso,state_name));

                ((ItemViewHolder) holder).img_message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same message-screen launch and status check as the other tabs.
                        if (model.status==1){
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Intent intent=new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id",model.user_id);
                            intent.putExtra("nickname",model.nickname);
                            intent.putExtra("photo_url",model.photo_url);
                            intent.putExtra("is_vip",model.is_vip);
                            intent.putExtra("is_mutual_like",model.is_mutual_like);
                            intent.putExtra("is_other_side_sent",model.is_other_side_sent);
                            intent.putExtra("is_blocked",model.is_blocked);
                            startActivity(intent);
                        }
                    }
                });

            }
        }

        /**
         * Same last-position rule: footer when full screen, placeholder when not.
         */
        @Override
        public int getItemViewType(int position) {
            // 最后一项：未满屏时为空占位，满屏时为footer
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            }
            return isFullScreen && position + 1 == getItemCount() ? TYPE_FOOTER : TYPE_ITEM;//约定前面如果返回1，说明这个是footer
        }

        /**
         * Views of one bookmark row, from the same item_youlike layout.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder{
            public ImageView img_head;
            public ImageView img_bookmark;
            public ImageView img_message;

            public TextView tv_name;
            public ImageView img_sex;
            public TextView tv_info;
            public ImageView img_vip;

            public ItemViewHolder(View itemView) {
                super(itemView);
                img_head=(ImageView)itemView.findViewById(R.id.img_head);
                img_bookmark=(ImageView)itemView.findViewById(R.id.img_bookmark);
                img_message=(ImageView)itemView.findViewById(R.id.img_message);

                tv_name=(TextView) itemView.findViewById(R.id.tv_name);
                img_sex=(ImageView)itemView.findViewById(R.id.img_sex);
                tv_info=(TextView) itemView.findViewById(R.id.tv_info);
                img_vip=(ImageView)itemView.findViewById(R.id.img_vip);
            }
        }
    }

    /**
     * Applies broadcasts to this fragment's state, whichever tab is on screen.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Reloads the first tab's list from page 1 in mode 4, even while another tab is
            // showing.
            if(action.equals("com.syvetor.nsaster.refreshlikelist")){
                mIsRefreshing_youlike=true;
                flashtype_youlike=4;
                page_youlike=1;
                QueryYouLikeUsers();
            }
            else if(action.equals("com.syvetor.nsaster.refreshbookmarklist")){
                // Reloads the bookmark list from page 1 in mode 4.
                mIsRefreshing_bookmark=true;
                flashtype_bookmark=4;
                page_bookmark=1;
                QueryBookmarkUsers();
            }
            else if(action.equals("com.syvetor.nsaster.turnpage2")){
                // Selects the first tab and repaints, even when it is already selected, so its
                // query runs: a no-op for mode 1 with rows, a full reload for mode 4.
                index=0;
                setView_top();
            }
            else if(action.equals("com.syvetor.nsaster.like_unread_cnt")){
                // A missing or zero count hides the badge. Counts above 99 show "99". Example: 150
                // shows "99" and 7 shows "7".
                int cnt=intent.getIntExtra("cnt",0);
                if (cnt>0){
                    tv_unread_cnt.setVisibility(View.VISIBLE);
                    if (cnt>99){
                        tv_unread_cnt.setText("99");
                    }
                    else{
                        tv_unread_cnt.setText(String.valueOf(cnt));
                    }
                }
                else{
                    tv_unread_cnt.setVisibility(View.GONE);
                }
                // After the badge is set, the second tab's list is reloaded from page 1 whatever
                // the count was.
                mIsRefreshing_likeyou=true;
                flashtype_likeyou=4;
                page_likeyou=1;
                QueryLikeYouUsers();
            }
            else if (action.equals("com.syvetor.nsaster.blockuser")){
                // Both extras default to 0 when missing.
                int user_id=intent.getIntExtra("user_id",0);
                int is_blocked=intent.getIntExtra("is_blocked",0);
                int i;
                // Updates the first matching row in each list that has been loaded. No adapter is
                // notified, because rows do not display is_blocked; it is only read when the
                // message icon is tapped.
                if (userInfoVec_youlike!=null){
                    for (i=0;i<userInfoVec_youlike.size();i++){
                        UserInfo model=userInfoVec_youlike.get(i);
                        if (model.user_id==user_id){
                            model.is_blocked=is_blocked;
                            break;
                        }
                    }
                }

                if (userInfoVec_likeyou!=null){
                    for (i=0;i<userInfoVec_likeyou.size();i++){
                        UserInfo model=userInfoVec_likeyou.get(i);
                        if (model.user_id==user_id){
                            model.is_blocked=is_blocked;
                            break;
                        }
                    }
                }

                if (userInfoVec_bookmark!=null){
                    for (i=0;i<userInfoVec_bookmark.size();i++){
                        UserInfo model=userInfoVec_bookmark.get(i);
                        if (model.user_id==user_id){
                            model.is_blocked=is_blocked;
                            break;
                        }
                    }
                }
            }
        }
    }

}
