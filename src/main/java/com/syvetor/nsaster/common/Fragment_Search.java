/*
 * Shows a paged, two-column grid of user search results inside a fragment, filtered by criteria
 * kept per user in a local database and sent with every request. onCreateView wires the list,
 * loads or seeds the filter through initFilterData, then calls SearchUserList, whose behaviour is
 * chosen by flashtype: 1 is the first load, 4 a pull-down or manual refresh that replaces the
 * list, and 3 a load-more that appends the next page. Each successful response lands in the flat
 * list userInfoVec, which initData regroups into pairs in userInfoVec_show, and UserInfoAdapter
 * binds one row per pair. Like taps go through a confirm dialog to LikeUser, which marks the user
 * liked and broadcasts the change, while a broadcast receiver reloads the filter or updates a
 * user's block state when other screens signal it.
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
import android.support.v7.widget.LinearLayoutManager;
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
 * Serves as the refresh and load-more listener for the SwipeRecyclerView and as the click listener
 * for the manual refresh image, so all these callbacks enter the same request state: page,
 * flashtype and mIsRefreshing.
 */
public class Fragment_Search extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener, View.OnClickListener {

    /**
     * Host context captured in onCreateView; the receiver, database helper, dialogs and Picasso
     * all use it.
     */
    private Context mContext;
    /**
     * Preferences file "setting", read for the token, user_id, is_vip, gender keys and the
     * remaining like count; this class only reads from it.
     */
    private SharedPreferences sp;

    /**
     * Container for the results grid, shown while there is at least one result and swapped with
     * layout_noinfo otherwise.
     */
    private LinearLayout layout_info_search;
    private LinearLayout layout_noinfo;
    /**
     * Tapping it starts a spinning refresh through StartTurnRound and a page-1 reload.
     */
    private ImageView img_refresh;

    private WrapContentLinearLayoutManager mLayoutManager_search;
    /**
     * Rebuilt on every first load and every refresh; load-more keeps the same adapter and only
     * notifies it.
     */
    private UserInfoAdapter userInfoAdapter;
    /**
     * Flat list of users as the server returns them, page after page; load-more appends to it, and
     * the block broadcast edits entries in it.
     */
    private List<UserInfo> userInfoVec;
    /**
     * Users grouped two per grid row, derived from userInfoVec by initData; the adapter reads this
     * field directly, so replacing it and then notifying is enough to show new data.
     */
    private List<Pair<UserInfo, UserInfo>> userInfoVec_show;
    /**
     * Server-side total count of matches, compared with userInfoVec's size to hide the footer
     * spinner once everything is loaded.
     */
    private int total;

    /**
     * Auth token read once in onCreateView and passed with every request, so a later change in
     * preferences is not seen by this view.
     */
    private String token;

    //每次请求以下筛选条件
    private SearchFilterInfo searchFilterInfo;

    /**
     * Local store of one SearchFilterInfo per user id; read at start and again on each search
     * broadcast.
     */
    private DbSearchFilter dbSearchFilter;

    private MyBroadcastReciver myReceiver;

    /**
     * Screen width in pixels, not dp; the adapter subtracts a dp margin converted to pixels from
     * it to size the two tiles of a row.
     */
    private int ScreenWidth;

    private Dialog_Loading_1.Builder dialog_loading_1;

    /**
     * Order matters: initView must create the list widgets and initFilterData must set
     * searchFilterInfo before SearchUserList, which reads both; flashtype is still 1 here, so this
     * takes the first-load path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getContext();
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");

        // Listens for two actions: one that reloads the filter and refreshes the grid, one that
        // updates a listed user's block state.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.nsaster.search");
        intentFilter.addAction("com.syvetor.nsaster.blockuser");
        // Registered here and unregistered in onDestroyView. The two calls must stay paired, or the
        // receiver outlives the view.
        AndroidUtils.registerOwnReceiver(mContext, myReceiver, intentFilter);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        dbSearchFilter = new DbSearchFilter(mContext);

        dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
        dialog_loading_1.setCannel(true);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        initView(view);

        initFilterData();

        SearchUserList();

        return view;
    }

    @Override
    public void onDestroyView() {

        mContext.unregisterReceiver(myReceiver);

        super.onDestroyView();
    }

    /**
     * Binds the layout's widgets and configures pull-to-refresh and the list; it must run before
     * any request callback touches these views.
     */
    private void initView(View view){
        layout_info_search = (LinearLayout) view.findViewById(R.id.layout_info_search);
        layout_noinfo = (LinearLayout) view.findViewById(R.id.layout_noinfo);
        img_refresh = (ImageView) view.findViewById(R.id.img_refresh);
        img_refresh.setOnClickListener(this);

        mSwipeRefreshWidget_search = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget_search);
        listview_search = (SwipeRecyclerView) view.findViewById(R.id.listview_search);

        mSwipeRefreshWidget_search.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts 50 px above the top and stops at 50 dp converted to pixels, e.g. 150
        // px on a density-3 screen; the true flag lets it scale while it moves.
        mSwipeRefreshWidget_search.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_search.setSize(SwipeRefreshLayout.DEFAULT);

        // Registers this fragment, whose onRefresh and onUpLoad start the requests, together with
        // the refresh widget.
        listview_search.setOnRefreshAndLoadListener(mSwipeRefreshWidget_search, this);
        listview_search.setHasFixedSize(true);

        // Vertical and not reversed: each adapter item is one row holding two tiles.
        mLayoutManager_search = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_search.setLayoutManager(mLayoutManager_search);
        listview_search.setItemAnimator(new DefaultItemAnimator());
        // Returning mIsRefreshing consumes the list's own touch handling while a request is in
        // flight, so the list cannot be scrolled until a callback clears the flag.
        listview_search.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                return mIsRefreshing;
            }
        });
    }

    /**
     * Loads the saved filter for the current user id, or seeds and saves a default one on first
     * use; a user_id missing from preferences is read as 0.
     */
    private void initFilterData(){
        searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
        if (searchFilterInfo == null) {
            searchFilterInfo = new SearchFilterInfo();

            searchFilterInfo.user_id = sp.getInt("user_id", 0);

            // The defaults cross over: filter_showme starts from the stored lookfor_gender and
            // filter_lookfor from the stored gender, both falling back to 1.
            searchFilterInfo.filter_showme = sp.getInt("lookfor_gender", 1);
            searchFilterInfo.filter_lookfor = sp.getInt("gender", 1);
            // The seeded filter starts with the widest age range, 18 to 99, and activity 0.
            searchFilterInfo.filter_min_age = 18;
            searchFilterInfo.filter_max_age = 99;
            searchFilterInfo.filter_activity = 0;

            // The saved country is copied only when its id is the string "234"; any other id, or
            // none, starts the filter at country id "0" named Anywhere.
            if (sp.getString("country_id", "").equals("234")) {
                searchFilterInfo.country_id = sp.getString("country_id", "");
                searchFilterInfo.country_name = sp.getString("country_name", "");
                searchFilterInfo.country_iso = sp.getString("country_iso", "");
            } else {
                searchFilterInfo.country_id = "0";
                searchFilterInfo.country_name = "Anywhere";
                searchFilterInfo.country_iso = "anywhere";
            }

            // State and city start empty; only the country is set in a new filter.
            searchFilterInfo.state_id = "";
            searchFilterInfo.state_name = "";
            searchFilterInfo.city_id = "";
            searchFilterInfo.city_name = "";

            // Saving the seeded filter means the next start finds it and takes the else branch.
            dbSearchFilter.insertSearchFilter(searchFilterInfo);
        }else{
            // For a user whose is_vip is 0, activity and city are reset on every start and written
            // back, so those choices do not carry into the next session.
            if(sp.getInt("is_vip", 0) == 0){
                searchFilterInfo.filter_activity = 0;
                searchFilterInfo.city_id = "";
                searchFilterInfo.city_name = "";
                dbSearchFilter.insertSearchFilter(searchFilterInfo);
            }
        }
    }

    /**
     * Rebuilds userInfoVec_show from scratch out of userInfoVec, which must be non-null; element
     * 2k goes left and 2k+1 right in row k, so the grid keeps server order reading left to right.
     */
    private void initData(){
        userInfoVec_show = new ArrayList<Pair<UserInfo, UserInfo>>();
        int tempNum = 0;
        // Math.ceil rounds the quotient up so an odd count still gets a last row: for 5 users a
        // quotient of 2.5 gives 3 rows, pairs (0,1), (2,3) and (4, null).
        int roundNum = (int) Math.ceil(DoubleUtils.div(userInfoVec.size(), 2.0)); //向上取整

        for(int i = 0; i < roundNum; i++){
            UserInfo model_left = null;
            UserInfo model_right = null;
            // An index past the end throws and is swallowed, leaving that side null; with the row
            // count above, only the right side of the last row of an odd-length list reaches this.
            try{
                model_left = userInfoVec.get(tempNum * 2);
            }catch (Exception ex){

            }
            try{
                model_right = userInfoVec.get(tempNum * 2 + 1);
            }catch (Exception ex){

            }
            // A null side is hidden by the adapter while its space in the row is kept.
            userInfoVec_show.add(Pair.create(model_left, model_right));
            tempNum++;
        }
    }

    /**
     * Switches to the empty-state layout and spins img_refresh at constant speed through a linear
     * interpolator; EndTurnRound in the refresh and load-more callbacks stops it, and a refresh
     * that returns users swaps the layouts back.
     */
    private void StartTurnRound(){
        layout_info_search.setVisibility(View.GONE);
        layout_noinfo.setVisibility(View.VISIBLE);

        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_refresh.startAnimation(operatingAnim);
    }

    /**
     * Only stops the spin; which layout is visible is left to the caller.
     */
    private void EndTurnRound(){
        img_refresh.clearAnimation();
    }

    //-------------------------------------列表刷新---------------------------------//
    private SwipeRefreshLayout mSwipeRefreshWidget_search;
    private SwipeRecyclerView listview_search;
    /**
     * True from the moment a refresh or load-more starts until its callback runs; the list's touch
     * listener reads it.
     */
    private boolean mIsRefreshing = false;

    /**
     * Page to request, counted from 1. Refresh resets it to 1 and load-more advances it before
     * sending, e.g. after the first page of 20, load-more asks for page 2.
     */
    private int page = 1;
    private int per_page = 20;
    /**
     * Request mode: 1 first load, 3 load-more that appends, 4 refresh that replaces. Callbacks
     * read it when they run, not when the request was sent.
     */
    private int flashtype = 1;

    /**
     * Sends one search request carrying every filter field plus page and per_page, then updates
     * the grid according to flashtype; a flashtype other than 1, 3 or 4 sends nothing.
     */
    private void SearchUserList(){

        if(flashtype == 1){
            // The first-load request goes out only while no users are held; otherwise this call
            // does nothing.
            if(userInfoVec == null || userInfoVec.size() <= 0){
                ApiClient.getApiService().searchUserMain(token, searchFilterInfo.filter_showme, searchFilterInfo.filter_lookfor,
                        searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id,
                        searchFilterInfo.filter_min_age, searchFilterInfo.filter_max_age, searchFilterInfo.filter_activity,
                        page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        // Both callbacks of the first load clear the in-flight flag and the
                        // refresh spinner first, whatever the result.
                        mIsRefreshing = false;
                        mSwipeRefreshWidget_search.setRefreshing(false);

                        // A null body leaves the current layouts as they are.
                        if (data != null) {
                            // Replaces the whole list and sets a fresh adapter, so the grid starts
                            // again from its first row.
                            userInfoVec = data.users;
                            total = data.total;
                            // A null or empty user list shows the empty state instead.
                            if (userInfoVec != null && userInfoVec.size() > 0) {
                                layout_info_search.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview_search.setAdapter(userInfoAdapter);
                            } else {
                                layout_info_search.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }

                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                        // On failure the first load always ends on the empty-state layout.
                        mIsRefreshing = false;
                        mSwipeRefreshWidget_search.setRefreshing(false);
                        layout_info_search.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);

                    }
                });
            }
        }else if(flashtype == 3 || flashtype == 4){
            // Refresh and load-more share one request; the callback tells them apart by the
            // flashtype it finds when it runs.
            ApiClient.getApiService().searchUserMain(token, searchFilterInfo.filter_showme, searchFilterInfo.filter_lookfor,
                    searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id,
                    searchFilterInfo.filter_min_age, searchFilterInfo.filter_max_age, searchFilterInfo.filter_activity,
                    page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    // Stops the spin started by the refresh image, if any, in both outcomes.
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget_search.setRefreshing(false);

                    if(data != null){
                        // Refresh takes the same replacement path as the first load, dropping
                        // every earlier page.
                        if(flashtype == 4){
                            userInfoVec = data.users;
                            total = data.total;
                            if (userInfoVec != null && userInfoVec.size() > 0) {
                                layout_info_search.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview_search.setAdapter(userInfoAdapter);
                            } else {
                                layout_info_search.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // Load-more ends the footer's loading state, then appends this page to
                            // the flat list and regroups all rows, because an odd-length earlier
                            // page left a half-filled last row that the new users must fill.
                            listview_search.completeLoad();
                            if(data.users != null){
                                for(int i = 0; i < data.users.size(); i++){
                                    userInfoVec.add(data.users.get(i));
                                }
                                // Example: 5 users held as rows (0,1), (2,3), (4,null); 2 more
                                // make 7, and the rebuild gives (0,1), (2,3), (4,5), (6,null).
                                initData();
                                userInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget_search.setRefreshing(false);
                    // A failed load-more gives its page back, so the next load-more asks for it again.
                    if(flashtype == 3){
                        page = page - 1;
                        listview_search.completeLoad();
                    }
                }
            });
        }
    }

    /**
     * Sends a like for user_id and handles the reply: a low-likes alert, a VIP requirement that
     * routes to payment, or marking the user liked in the grid and telling other screens.
     */
    private void LikeUser(int user_id){
        ApiClient.getApiService().likeUser(token, user_id).enqueue(new BaseCallback<LikeUserInfo>() {
            @Override
            protected void onSuccess(Call<Result<LikeUserInfo>> call, LikeUserInfo model) {

                // When the remaining likes equal the alert threshold the alert dialog shows, and
                // because this branch does not return, the like is still marked and broadcast
                // below.
                if (model.left_like_num == model.alert_low_like_num) {

                    Dialog_Like_Alert.Builder builder = new Dialog_Like_Alert.Builder(mContext, model.total_like_num, model.alert_low_like_num);
                    builder.setCannel(true);
                    builder.create().show();

                }else if (model.require_vip == 1) {
                    // The server asked for VIP: the payment screen opens when Google Play is
                    // supported, otherwise a payment notice shows; the return below keeps the user
                    // from being marked liked.
                    if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityPayVIP.class);
                        intent.putExtra("index", 0);
                        startActivity(intent);
                    } else {
                        Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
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
                    return;
                }

                //change is_liked
                for(int i = 0; i < userInfoVec_show.size(); i++){
                    // Scans rows for the liked user and sets is_liked on the first match, left
                    // before right; these UserInfo objects are the same ones held in userInfoVec,
                    // so the flat list sees the change too.
                    Pair<UserInfo, UserInfo> userInfoPair = userInfoVec_show.get(i);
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

                // A full notify redraws every row, and bind picks the like icon from is_liked.
                if (userInfoAdapter != null){
                    userInfoAdapter.notifyDataSetChanged();
                }

                //通知刷新喜欢列表
                Intent intent = new Intent();
                // Lets any screen registered for this action reload its like list after the
                // change.
                intent.setAction("com.syvetor.nsaster.refreshlikelist");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<LikeUserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<LikeUserInfo>> response) {
                // Failure is left to BaseCallback's own handling; nothing in the grid changes.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Load-more advances page before requesting; a failed request steps it back again.
     */
    @Override
    public void onUpLoad() {
        mIsRefreshing = true;

        flashtype = 3;
        page = page + 1;
        SearchUserList();
    }

    /**
     * Refresh restarts paging at page 1 and replaces the list on success.
     */
    @Override
    public void onRefresh() {
        mIsRefreshing = true;

        flashtype = 4;
        page = 1;
        SearchUserList();
    }

    /**
     * img_refresh is the only view registered with this listener.
     */
    @Override
    public void onClick(View v) {
        if(v == img_refresh){
            StartTurnRound();
            onRefresh();
        }
    }

    //收到广播刷新数据
    public class MyBroadcastReciver extends BroadcastReceiver {

        /**
         * The action string picks one of the two branches; any other action falls through without
         * effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.syvetor.nsaster.search")) {

                //筛选条件重新加载
                searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));

                // After reloading the filter it refreshes exactly like a pull-down: page 1,
                // replace mode.
                mIsRefreshing = true;
                flashtype = 4;
                page = 1;
                SearchUserList();
            } else if (intent.getAction().equals("com.syvetor.nsaster.blockuser") && userInfoVec != null) {
                // A block or unblock elsewhere is marked on the listed user, so a chat opened from
                // the tile gets the new state.
                for (int i = 0; i < userInfoVec.size(); i++) {
                    // Matches on the user_id extra and stores the is_blocked extra, both
                    // defaulting to 0; only the first matching user changes.
                    if (userInfoVec.get(i).user_id == intent.getIntExtra("user_id", 0)) {
                        userInfoVec.get(i).is_blocked = intent.getIntExtra("is_blocked", 0);
                        break;
                    }
                }
            }
        }
    }

    //-------------------------------------搜索结果Adapter---------------------------------//
    public class UserInfoAdapter extends SwipeRecyclerViewAdapter {

        /**
         * View types: 10 for a user row, 1 for the load-more footer, -1 for an empty placeholder
         * in the last slot when the list does not fill the screen.
         */
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        /**
         * Side length in pixels of each square photo.
         */
        private int tempWidth;

        /**
         * Half of the screen width after a 30 dp margin: on a 1080 px screen where 30 dp is 90 px,
         * (1080 - 90) / 2 gives 495 px.
         */
        public UserInfoAdapter() {
            tempWidth = (int) DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 30), 2.0);
        }

        /**
         * Counts rows, not users: 7 users give 4 rows.
         */
        @Override
        public int GetItemCount() {
            return userInfoVec_show.size();
        }

        /**
         * The last position by getItemCount becomes the footer when isFullScreen is set and an
         * empty placeholder otherwise; every other position is a user row.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            } else if (isFullScreen && position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                // Inflated without a parent, so full-width, wrap-height params are set explicitly.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // A bare, empty TextView fills the last slot when there is no footer to show.
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                // Same parentless inflation as the footer, again with full width and wrapped
                // height.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        /**
         * Binds either the footer spinner or both tiles of one row; click listeners are set anew
         * on each bind so they capture the row's current users.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof FooterViewHolder) {

                FooterViewHolder h = (FooterViewHolder) holder;
                // Once every server result is held, e.g. 40 of a total of 40, the spinner is
                // hidden; otherwise it starts rotating if it is visible and the base class's
                // isComplete is false.
                if (userInfoVec.size() >= total) {
                    h.footerRiv.setVisibility(View.GONE);
                } else {
                    if (h.footerRiv.getVisibility() == View.VISIBLE) {
                        if (!isComplete) {
                            h.footerRiv.startRotate();
                        }
                    }
                }

            } else if (holder instanceof ItemViewHolder) {

                // position indexes userInfoVec_show directly, and each pair holds at most two
                // users.
                final Pair<UserInfo, UserInfo> userInfoPair = userInfoVec_show.get(position);
                UserInfo userInfo_left = userInfoPair.first;
                // INVISIBLE hides the tile while keeping its space in the row.
                if(userInfo_left == null){
                    ((ItemViewHolder) holder).layout_item_left.setVisibility(View.INVISIBLE);
                }else{
                    ((ItemViewHolder) holder).layout_item_left.setVisibility(View.VISIBLE);
                    // The photo is forced square at tempWidth on every bind, e.g. 495 by 495 px.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                    ((ItemViewHolder) holder).img_head_left.setLayoutParams(params);

                    // photo_url must not be null here since equals is called on it; only a
                    // non-empty URL is loaded.
                    if (!userInfo_left.photo_url.equals("")) {
                        Picasso.with(mContext).load(userInfo_left.photo_url).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_left);
                    } else {
                        // A null path loads nothing: Picasso cancels any load still bound for this
                        // recycled tile and shows the placeholder instead of the last user's photo.
                        Picasso.with(mContext).load((String) null).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_left);
                    }

                    // Every flag below is reapplied on each bind because the recycled holder may
                    // have shown another user.
                    if(userInfo_left.is_updated == 1){
                        ((ItemViewHolder) holder).img_updated_left.setVisibility(View.VISIBLE);
                    }else{
                        ((ItemViewHolder) holder).img_updated_left.setVisibility(View.GONE);
                    }
                    ((ItemViewHolder) holder).tv_name_left.setText(userInfo_left.nickname);

                    // Gender 1, 2 and 3 pick the male, female and couple icons; any other value
                    // leaves the icon the recycled view already had.
                    if (userInfo_left.gender == 1) {
                        ((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.male);
                    } else if (userInfo_left.gender == 2) {
                        ((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.female);
                    } else if (userInfo_left.gender == 3) {
                        ((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.couple);
                    }

                    // Country and state are optional objects; missing ones become empty strings
                    // before the info line is built with the birth value.
                    String country_iso = "";
                    String state_name = "";
                    if (userInfo_left.country != null) {
                        country_iso = userInfo_left.country.iso;
                    }

                    if (userInfo_left.state != null) {
                        state_name = userInfo_left.state.name;
                    }
                    ((ItemViewHolder) holder).tv_info_left.setText(MarketUtils.GetUserInfoByCondition(mContext, userInfo_left.birth, country_iso, state_name));

                    // is_liked 1 shows the filled icon; LikeUser sets it after a successful like.
                    if (userInfo_left.is_liked == 0) {
                        ((ItemViewHolder) holder).img_like_left.setImageResource(R.mipmap.like_off);
                    } else if (userInfo_left.is_liked == 1) {
                        ((ItemViewHolder) holder).img_like_left.setImageResource(R.mipmap.like_on);
                    }

                    // VIP users get the badge and the vip_bg_color background behind their info;
                    // non-VIP tiles are reset to white.
                    if (userInfo_left.is_vip == 0) {
                        ((ItemViewHolder) holder).img_vip_left.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).layout_left_info.setBackgroundColor(getResources().getColor(R.color.white));
                    } else if (userInfo_left.is_vip == 1) {
                        ((ItemViewHolder) holder).img_vip_left.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).layout_left_info.setBackgroundColor(getResources().getColor(R.color.vip_bg_color));
                    }

                    ((ItemViewHolder) holder).img_like_left.setOnClickListener(new View.OnClickListener() {

                        // Liking is refused with a toast for a user with status 1 or review_status
                        // 0, an already liked user gets a different toast, and otherwise a confirm
                        // dialog comes first.
                        @Override
                        public void onClick(View v) {
                            if (userInfo_left.status == 1 || userInfo_left.review_status == 0) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                if (userInfo_left.is_liked == 0) {
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setTitle(getResources().getString(R.string.like_tip));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The locally stored like count decides: 0 opens
                                            // payment, or a notice when Google Play is not
                                            // supported, without calling the server; any other
                                            // value sends the like.
                                            if (sp.getInt("left_like_num", 0) == 0) {
                                                if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(mContext, ActivityPayVIP.class);
                                                    intent.putExtra("index", 0);
                                                    startActivity(intent);
                                                } else {
                                                    Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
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
                                            } else {
                                                LikeUser(userInfo_left.user_id);
                                            }
                                            // The confirm dialog closes in every case, after the
                                            // payment screen or notice has been opened.
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    ((ItemViewHolder) holder).img_message_left.setOnClickListener(new View.OnClickListener() {
                        // Opens the chat with the fields it needs to start, including is_blocked,
                        // which the block broadcast keeps current.
                        @Override
                        public void onClick(View v) {

                            // Only status 1 stops messaging here; review_status is not checked for
                            // this button.
                            if (userInfo_left.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityMessage.class);
                                intent.putExtra("user_id", userInfo_left.user_id);
                                intent.putExtra("nickname", userInfo_left.nickname);
                                intent.putExtra("photo_url", userInfo_left.photo_url);
                                intent.putExtra("is_vip", userInfo_left.is_vip);
                                intent.putExtra("is_mutual_like", userInfo_left.is_mutual_like);
                                intent.putExtra("is_other_side_sent", userInfo_left.is_other_side_sent);
                                intent.putExtra("is_blocked", userInfo_left.is_blocked);
                                startActivity(intent);
                            }
                        }
                    });

                    ((ItemViewHolder) holder).layout_item_left.setOnClickListener(new View.OnClickListener() {
                        // Tapping the tile opens the user's home page, refused with the same toast
                        // for status 1.
                        @Override
                        public void onClick(View v) {
                            if (userInfo_left.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", userInfo_left.user_id);
                                intent.putExtra("nickname", userInfo_left.nickname);
                                startActivity(intent);
                            }
                        }
                    });
                }

                // The right side mirrors the left and is null for the last row of an odd user
                // count.
                UserInfo userInfo_right = userInfoPair.second;
                if(userInfo_right == null){
                    ((ItemViewHolder) holder).layout_item_right.setVisibility(View.INVISIBLE);
                }else{
                    ((ItemViewHolder) holder).layout_item_right.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                    ((ItemViewHolder) holder).img_head_right.setLayoutParams(params);

                    // Same rule as the left: photo_url must be non-null, and an empty one loads
                    // only the placeholder.
                    if (!userInfo_right.photo_url.equals("")) {
                        Picasso.with(mContext).load(userInfo_right.photo_url).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_right);
                    } else {
                        Picasso.with(mContext).load((String) null).placeholder(R.mipmap.pic_default).into(((ItemViewHolder) holder).img_head_right);
                    }

                    if(userInfo_right.is_updated == 1){
                        ((ItemViewHolder) holder).img_updated_right.setVisibility(View.VISIBLE);
                    }else{
                        ((ItemViewHolder) holder).img_updated_right.setVisibility(View.GONE);
                    }
                    ((ItemViewHolder) holder).tv_name_right.setText(userInfo_right.nickname);

                    if (userInfo_right.gender == 1) {
                        ((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.male);
                    } else if (userInfo_right.gender == 2) {
                        ((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.female);
                    } else if (userInfo_right.gender == 3) {
                        ((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.couple);
                    }

                    ((ItemViewHolder) holder).tv_name_right.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Runs after layout; from API 16 it removes itself, so the 150 dp cap is
                        // applied once per registration, while on older versions it stays and
                        // reapplies the cap on every layout pass.
                        @Override
                        public void onGlobalLayout() {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                ((ItemViewHolder) holder).tv_name_right.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            ((ItemViewHolder) holder).tv_name_right.setMaxWidth(MarketUtils.dip2px(mContext, 150));
                        }
                    });

                    String country_iso = "";
                    String state_name = "";
                    if (userInfo_right.country != null) {
                        country_iso = userInfo_right.country.iso;
                    }

                    if (userInfo_right.state != null) {
                        state_name = userInfo_right.state.name;
                    }
                    ((ItemViewHolder) holder).tv_info_right.setText(MarketUtils.GetUserInfoByCondition(mContext, userInfo_right.birth, country_iso, state_name));

                    if (userInfo_right.is_liked == 0) {
                        ((ItemViewHolder) holder).img_like_right.setImageResource(R.mipmap.like_off);
                    } else if (userInfo_right.is_liked == 1) {
                        ((ItemViewHolder) holder).img_like_right.setImageResource(R.mipmap.like_on);
                    }

                    if (userInfo_right.is_vip == 0) {
                        ((ItemViewHolder) holder).img_vip_right.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).layout_right_info.setBackgroundColor(getResources().getColor(R.color.white));
                    } else if (userInfo_right.is_vip == 1) {
                        ((ItemViewHolder) holder).img_vip_right.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).layout_right_info.setBackgroundColor(getResources().getColor(R.color.vip_bg_color));
                    }

                    ((ItemViewHolder) holder).img_like_right.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Same like rules as the left tile, applied to the right user.
                            if (userInfo_right.status == 1 || userInfo_right.review_status == 0) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                if (userInfo_right.is_liked == 0) {
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setTitle(getResources().getString(R.string.like_tip));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Same local like-count check as the left tile before
                                            // LikeUser is called.
                                            if (sp.getInt("left_like_num", 0) == 0) {
                                                if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(mContext, ActivityPayVIP.class);
                                                    intent.putExtra("index", 0);
                                                    startActivity(intent);
                                                } else {
                                                    Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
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
                                            } else {
                                                LikeUser(userInfo_right.user_id);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    ((ItemViewHolder) holder).img_message_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same status check and chat extras as the left tile.
                            if (userInfo_right.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityMessage.class);
                                intent.putExtra("user_id", userInfo_right.user_id);
                                intent.putExtra("nickname", userInfo_right.nickname);
                                intent.putExtra("photo_url", userInfo_right.photo_url);
                                intent.putExtra("is_vip", userInfo_right.is_vip);
                                intent.putExtra("is_mutual_like", userInfo_right.is_mutual_like);
                                intent.putExtra("is_other_side_sent", userInfo_right.is_other_side_sent);
                                intent.putExtra("is_blocked", userInfo_right.is_blocked);
                                startActivity(intent);
                            }
                        }
                    });

                    ((ItemViewHolder) holder).layout_item_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As on the left, status 1 gets a toast and any other status opens the
                            // home page.
                            if (userInfo_right.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", userInfo_right.user_id);
                                intent.putExtra("nickname", userInfo_right.nickname);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Holds both tiles of one grid row, a left and a right set of the same widgets, looked up
         * once so bind does no findViewById.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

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
    }
}
