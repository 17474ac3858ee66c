/*
 * Runs a two-tab screen: tab 1 shows a stack of user cards that are swiped or tapped to like or
 * pass, and tab 2 shows a paged feed of activity entries with pull-to-refresh and load-more. Both
 * tabs read the "setting" SharedPreferences for the token, remaining likes, VIP state and user id,
 * and load through ApiClient callbacks that write the results into fields and then switch views.
 * Clicks and setView pick which tab's loader runs. The card stack lives in userInfos with an undo
 * stack beside it, while the feed lives in buzzInfoList, with page, flashtype and total steering
 * each request. A broadcast receiver lets other screens reload or drop cards, hand pictures to the
 * post dialog, post a moment and set the unread badge.
 */
package com.syvetor.nsaster.common;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityMessage;
import com.syvetor.nsaster.activity.ActivityPayVIP;
import com.syvetor.nsaster.activity.ActivityShowMorePic;
import com.syvetor.nsaster.activity.ActivityUserHomePage;
import com.syvetor.nsaster.imagepicker.MultiImageSelectorActivity;
import com.syvetor.nsaster.model.BuzzInfo;
import com.syvetor.nsaster.model.BuzzInfoList;
import com.syvetor.nsaster.model.LikeUserInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the click listener for every tappable view bound in initView, and receives
 * SwipeRecyclerView's refresh and load-more events; those two hooks do nothing unless the feed tab
 * (index 2) is showing.
 */
public class Fragment_Main_1 extends Fragment implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {

    /**
     * Set in onCreateView and used by every callback, the receiver and all inner adapters, so none
     * of them may run before the view has been created.
     */
    private Context mContext;

    private LinearLayout layout_sparks;
    private LinearLayout layout_buzz;
    private TextView tv_sparks;
    private TextView tv_buzz;
    private View view_sparks;
    private View view_buzz;
    private TextView tv_buzz_cnt;
    private SwipeRefreshLayout mSwipeRefreshWidget_buzz;
    private SwipeRecyclerView listview_buzz;
    private WrapContentLinearLayoutManager mLayoutManager_buzz;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only receives broadcasts
     * while the fragment has a view.
     */
    private MyBroadcastReciver myReceiver;

    /**
     * The "setting" preferences file; token, left_like_num, is_vip, user_id and profile_tip_time
     * are read from it here, and left_like_num and profile_tip_time are also written.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private LinearLayout layout_sparks_data;
    private RelativeLayout layout_buzz_data;

    private RelativeLayout layout_info;

    private RecyclerView recyclerView;
    private LinearLayout layout_noinfo;

    private TextView tv_search;
    private ImageView img_like_no;
    private ImageView img_like;
    private ImageView img_back;

    private LinearLayout layout_left;
    private TextView tv_name_left;
    private ImageView img_sex_left;
    private ImageView img_vip_left;
    private TextView tv_info_left;

    private LinearLayout layout_right;
    private TextView tv_name_right;
    private ImageView img_sex_right;
    private ImageView img_vip_right;
    private TextView tv_info_right;

    private LinearLayout layout_top_buzz;

    private ImageView img_refresh_buzz;
    private LinearLayout layout_noinfo_buzz;

    private Activity activity;
    /**
     * Read once per view creation; every request in this class sends this copy, and it is "" when
     * nothing is stored.
     */
    private String token;

    /**
     * Built on the first add-post tap and reused afterwards; onActivityResult writes the picked
     * pictures into it, so the picker result only arrives after it exists.
     */
    private Dialog_Add_Buzz.Builder dialog_add_buzz;
    /**
     * Shown before blocking loads and stopped with DialogStop in both success and failure
     * callbacks.
     */
    private Dialog_Loading_1.Builder dialog_loading_1;

    /**
     * Display width in pixels, used to size the swipe cards and the feed thumbnails.
     */
    private int ScreenWidth;

    /**
     * Becomes true once a non-null card list arrives; SearchUserMain does nothing while it is
     * true, so switching back to tab 1 keeps the current stack. Clearing it forces the next call
     * to fetch again.
     */
    private boolean is_load_data = false;
    /**
     * Decides whether SearchUserMain shows the loading dialog; the refresh_sparks broadcast clears
     * it so that reload happens without the dialog.
     */
    private boolean is_show_loading = true;
    /**
     * Selected tab: 1 is the card stack, 2 is the feed; onUpLoad and onRefresh check it before
     * loading anything.
     */
    private int index = 1;

    /**
     * Used both to write profile_tip_time and to parse it back, so stored times round-trip at
     * one-second precision.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Counts swipes that reach OperateProfileTip since this view was created; the tip can only
     * appear on exactly the 30th.
     */
    private int profile_tip_count;
    private String profile_tip_time;

    /**
     * Card list from the server; MyAdapter binds it directly, and swipes, undo and the
     * sparks_remove broadcast change it in place.
     */
    private List<UserInfo> userInfos;

    /**
     * True from the start of a refresh or load-more until its callback returns; the touch listener
     * uses it to swallow touches on the feed.
     */
    private boolean mIsRefreshing = false;
    /**
     * One-based page of the feed: refresh sets it to 1, load-more adds 1, and a failed load-more
     * takes the 1 back off.
     */
    private int page = 1;
    /**
     * Entries asked for per request.
     */
    private int per_page = 20;
    /**
     * Load mode for QueryBuzz: 1 is the first load, 3 appends the next page, and 4 reloads page 1
     * and replaces the list.
     */
    private int flashtype = 1;
    /**
     * Feed entries; replaced on a first load or refresh, appended to on load-more, and read
     * directly by BuzzInfoAdapter.
     */
    private List<BuzzInfo> buzzInfoList;
    /**
     * Total entry count reported by the server; the footer compares the list size with it to
     * decide when paging is finished.
     */
    private int total;

    private BuzzInfoAdapter buzzInfoAdapter;

    /**
     * Encoded image strings for the three picture slots sent with postMoment; "" means an empty
     * slot.
     */
    private String photo_1 = "";
    private String photo_2 = "";
    private String photo_3 = "";

    /**
     * Local paths picked for a new post; replaced by picker results and by the paths carried in
     * the buzz_addpic and buzz_post broadcasts.
     */
    private ArrayList<String> pictureVec;

    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 2;

    private CardView cardview_left;
    private ImageView img_pic_left;
    private CardView cardview_right;
    private ImageView img_pic_right;

    /**
     * Recreated with each non-empty card list in setView_pic; onClick drives it from the like and
     * pass buttons, so it only has a value once such a list has loaded.
     */
    private SwipeCardCallback swipeCardCallback;

    /**
     * Passed cards, newest at index 0, so undo always restores the most recent pass.
     */
    private List<UserInfo> userinfo_cancel_list;
    /**
     * True after a pass and false again after one undo, so only a single step can be undone
     * between passes; setView_back mirrors it in the back icon.
     */
    private boolean can_back = false;

    /**
     * Order matters: preferences, the dialog and the receiver are set up first, initView binds the
     * views that setView and setView_back touch, and the counter and undo list are reset before
     * the first load can lead to a swipe.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mContext = getContext();
        activity = getActivity();
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels of the default display at the moment the view is created.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
        // The loading dialog passes false to setCannel, while the other pop-ups in this class pass
        // true.
        dialog_loading_1.setCannel(false);

        // Listens for the five actions that MyBroadcastReciver.onReceive handles.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.nsaster.refresh_sparks");
        intentFilter.addAction("com.syvetor.nsaster.buzz_addpic");
        intentFilter.addAction("com.syvetor.nsaster.buzz_post");
        intentFilter.addAction("com.syvetor.nsaster.sparks_remove");
        intentFilter.addAction("com.syvetor.nsaster.buzz_cnt");
        AndroidUtils.registerOwnReceiver(mContext, myReceiver, intentFilter);

        View view = inflater.inflate(R.layout.fragment_main_1, container, false);
        initView(view);
        profile_tip_count = 0;
        userinfo_cancel_list = new ArrayList<>();
        // Loads whichever tab index selects; index keeps its value while this fragment instance
        // lives, so a recreated view reopens the same tab.
        setView();
        setView_back();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs the registration in onCreateView, which runs again for a new view.
        mContext.unregisterReceiver(myReceiver);
        // Resets the stored profile_tip_count to 0 each time the view is torn down.
        editor = sp.edit();
        editor.putInt("profile_tip_count", 0);
        editor.apply();
    }

    /**
     * Looks up every view and attaches listeners; the card list gets an OverLayCardLayoutManager
     * whose top offset is 30dp converted to pixels.
     */
    private void initView(View view) {
        layout_sparks = view.findViewById(R.id.layout_sparks);
        layout_buzz = view.findViewById(R.id.layout_buzz);
        tv_sparks = view.findViewById(R.id.tv_sparks);
        tv_buzz = view.findViewById(R.id.tv_buzz);
        view_sparks = view.findViewById(R.id.view_sparks);
        view_buzz = view.findViewById(R.id.view_buzz);
        tv_buzz_cnt = view.findViewById(R.id.tv_buzz_cnt);

        layout_sparks.setOnClickListener(this);
        layout_buzz.setOnClickListener(this);

        layout_sparks_data = view.findViewById(R.id.layout_sparks_data);
        layout_buzz_data = view.findViewById(R.id.layout_buzz_data);

        layout_info = view.findViewById(R.id.layout_info);
        recyclerView = view.findViewById(R.id.recycler_view);
        layout_noinfo = view.findViewById(R.id.layout_noinfo);
        tv_search = view.findViewById(R.id.tv_search);
        img_like_no = view.findViewById(R.id.img_like_no);
        img_like = view.findViewById(R.id.img_like);
        img_back = view.findViewById(R.id.img_back);

        img_like_no.setOnClickListener(this);
        img_like.setOnClickListener(this);
        img_back.setOnClickListener(this);
        tv_search.setOnClickListener(this);

        OverLayCardLayoutManager layoutManager = new OverLayCardLayoutManager(mContext);
        layoutManager.setTopOffset(MarketUtils.dip2px(mContext, 30));
        recyclerView.setLayoutManager(layoutManager);

        layout_noinfo_buzz = view.findViewById(R.id.layout_noinfo_buzz);
        img_refresh_buzz = view.findViewById(R.id.img_refresh_buzz);
        img_refresh_buzz.setOnClickListener(this);
        mSwipeRefreshWidget_buzz = view.findViewById(R.id.swipe_refresh_widget_buzz);
        listview_buzz = view.findViewById(R.id.listview_buzz);

        mSwipeRefreshWidget_buzz.setColorSchemeResources(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        // The refresh spinner animates from 50 px above the top down to 50dp below it, with
        // scaling enabled.
        mSwipeRefreshWidget_buzz.setProgressViewOffset(true, -50,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_buzz.setSize(SwipeRefreshLayout.DEFAULT);
        // Gives SwipeRecyclerView the refresh layout and this fragment, so its refresh and load
        // events arrive at onRefresh and onUpLoad.
        listview_buzz.setOnRefreshAndLoadListener(mSwipeRefreshWidget_buzz, this);

        listview_buzz.setHasFixedSize(true);
        mLayoutManager_buzz = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_buzz.setLayoutManager(mLayoutManager_buzz);
        listview_buzz.setItemAnimator(new DefaultItemAnimator());

        // Block touches on the list while a refresh is in progress
        listview_buzz.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mIsRefreshing;
            }
        });

        layout_top_buzz = view.findViewById(R.id.layout_top_buzz);
        // Tapping the top bar of the feed starts the add-post flow in onClick.
        layout_top_buzz.setOnClickListener(this);

        cardview_left = view.findViewById(R.id.cardview_left);
        img_pic_left = view.findViewById(R.id.img_pic_left);
        layout_left = view.findViewById(R.id.layout_left);
        tv_name_left = view.findViewById(R.id.tv_name_left);
        img_sex_left = view.findViewById(R.id.img_sex_left);
        img_vip_left = view.findViewById(R.id.img_vip_left);
        tv_info_left = view.findViewById(R.id.tv_info_left);

        cardview_right = view.findViewById(R.id.cardview_right);
        img_pic_right = view.findViewById(R.id.img_pic_right);
        layout_right = view.findViewById(R.id.layout_right);
        tv_name_right = view.findViewById(R.id.tv_name_right);
        img_sex_right = view.findViewById(R.id.img_sex_right);
        img_vip_right = view.findViewById(R.id.img_vip_right);
        tv_info_right = view.findViewById(R.id.tv_info_right);
    }

    /**
     * On the feed tab this hides the list and shows the empty view, which holds img_refresh_buzz,
     * then spins that icon at a steady rate; EndTurnRound stops it when a refresh or load-more
     * callback returns.
     */
    private void StartTurnRound() {
        if (index == 2)
            mSwipeRefreshWidget_buzz.setVisibility(View.GONE);
        layout_noinfo_buzz.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_refresh_buzz.startAnimation(operatingAnim);
    }

    private void EndTurnRound() {
        img_refresh_buzz.clearAnimation();
    }

    /**
     * Colours the tab labels, shows the selected tab's underline and content, then calls that
     * tab's loader, which may do nothing if data is already present.
     */
    private void setView() {
        if (index == 1) {
            tv_sparks.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_buzz.setTextColor(getResources().getColor(R.color.textcolor_gray));
            view_sparks.setVisibility(View.VISIBLE);
            view_buzz.setVisibility(View.GONE);
            layout_sparks_data.setVisibility(View.VISIBLE);
            layout_buzz_data.setVisibility(View.GONE);
            SearchUserMain();
        } else if (index == 2) {
            tv_sparks.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_buzz.setTextColor(getResources().getColor(R.color.textcolor_black));
            view_sparks.setVisibility(View.GONE);
            view_buzz.setVisibility(View.VISIBLE);
            layout_sparks_data.setVisibility(View.GONE);
            layout_buzz_data.setVisibility(View.VISIBLE);
            if (flashtype == 3) flashtype = 1;
            QueryBuzz();
        }
    }

    /**
     * Shows the active back icon only while there is a pass that can be undone.
     */
    private void setView_back() {
        if (can_back) {
            img_back.setImageResource(R.mipmap.main_back_on);
        } else {
            img_back.setImageResource(R.mipmap.main_back_off);
        }
    }

    /**
     * On a non-null result it marks the list loaded and shows cards when it is non-empty, or the
     * empty view when it is empty. A null result only stops the dialog, and a failure shows the
     * empty view; both leave is_load_data false, so the next call tries again.
     */
    private void SearchUserMain() {
        if (!is_load_data) {
            if (is_show_loading) {
                if (dialog_loading_1 != null)
                    dialog_loading_1.create().show();
            }
            ApiClient.getApiService().searchUserMain(token).enqueue(new BaseCallback<List<UserInfo>>() {
                @Override
                protected void onSuccess(Call<Result<List<UserInfo>>> call, List<UserInfo> data) {
                    if (dialog_loading_1 != null)
                        dialog_loading_1.DialogStop();
                    if (data != null) {
                        is_load_data = true;
                        userInfos = data;
                        if (userInfos != null && userInfos.size() > 0) {
                            layout_info.setVisibility(View.VISIBLE);
                            layout_noinfo.setVisibility(View.GONE);
                            // Each successful non-empty load builds a fresh adapter and swipe
                            // callback over the new list.
                            setView_pic();
                        } else {
                            layout_info.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<List<UserInfo>>> call, @Nullable Throwable t, @Nullable Response<Result<List<UserInfo>>> response) {
                    if (dialog_loading_1 != null)
                        dialog_loading_1.DialogStop();
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * flashtype 1 fetches only when there is no buzz data yet, so returning to the tab keeps the
     * old list. setView turns a leftover load-more (3) back to 1, so returning to the tab never
     * appends a page again; a leftover refresh (4) reloads page 1.
     */
    private void QueryBuzz() {
        if (flashtype == 1) {
            // The first load only runs when there is no list yet; otherwise the tab keeps what it
            // already has.
            if (buzzInfoList == null || buzzInfoList.size() <= 0) {
                if (dialog_loading_1 != null)
                    dialog_loading_1.create().show();
                ApiClient.getApiService().queryBuzz(token, page, per_page).enqueue(new BaseCallback<BuzzInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<BuzzInfoList>> call, BuzzInfoList data) {
                        if (dialog_loading_1 != null)
                            dialog_loading_1.DialogStop();
                        mIsRefreshing = false;
                        mSwipeRefreshWidget_buzz.setRefreshing(false);
                        if (data != null) {
                            buzzInfoList = data.buzz;
                            total = data.total;
                            if (buzzInfoList != null && buzzInfoList.size() > 0) {
                                mSwipeRefreshWidget_buzz.setVisibility(View.VISIBLE);
                                layout_noinfo_buzz.setVisibility(View.GONE);
                                // Full loads attach a new adapter instead of notifying the old
                                // one, so the feed starts again from the top.
                                buzzInfoAdapter = new BuzzInfoAdapter();
                                listview_buzz.setAdapter(buzzInfoAdapter);
                            } else {
                                mSwipeRefreshWidget_buzz.setVisibility(View.GONE);
                                layout_noinfo_buzz.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<BuzzInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<BuzzInfoList>> response) {
                        if (dialog_loading_1 != null)
                            dialog_loading_1.DialogStop();
                        mIsRefreshing = false;
                        mSwipeRefreshWidget_buzz.setRefreshing(false);
                        // When the first load fails, the empty view with its refresh icon replaces
                        // the list.
                        mSwipeRefreshWidget_buzz.setVisibility(View.GONE);
                        layout_noinfo_buzz.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (flashtype == 3 || flashtype == 4) {
            // Modes 3 and 4 send the same request; inside onSuccess, flashtype is read when the
            // response arrives, not when the request was sent.
            ApiClient.getApiService().queryBuzz(token, page, per_page).enqueue(new BaseCallback<BuzzInfoList>() {
                @Override
                protected void onSuccess(Call<Result<BuzzInfoList>> call, BuzzInfoList data) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget_buzz.setRefreshing(false);
                    if (data != null) {
                        if (flashtype == 4) {
                            buzzInfoList = data.buzz;
                            total = data.total;
                            if (buzzInfoList != null && buzzInfoList.size() > 0) {
                                mSwipeRefreshWidget_buzz.setVisibility(View.VISIBLE);
                                layout_noinfo_buzz.setVisibility(View.GONE);
                                buzzInfoAdapter = new BuzzInfoAdapter();
                                listview_buzz.setAdapter(buzzInfoAdapter);
                            } else {
                                mSwipeRefreshWidget_buzz.setVisibility(View.GONE);
                                layout_noinfo_buzz.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Ends the load-more state before the new page is added.
                            listview_buzz.completeLoad();
                            if (data.buzz != null) {
                                // New entries go to the end of the list, for example 20 entries
                                // plus a 20-entry page 2 gives 40, and the adapter that the
                                // earlier full load attached is notified.
                                for (int i = 0; i < data.buzz.size(); i++) {
                                    buzzInfoList.add(data.buzz.get(i));
                                }
                                buzzInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<BuzzInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<BuzzInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget_buzz.setRefreshing(false);
                    // A failed load-more leaves the page as it was, so the next load-more asks
                    // for it again.
                    if (flashtype == 3) {
                        page -= 1;
                        listview_buzz.completeLoad();
                    }
                }
            });
        }
    }

    /**
     * Sends a like for one user, then reacts to the reply in this order: the low-likes alert, then
     * the VIP requirement, then saving the remaining count.
     */
    private void LikeUser(int user_id) {
        ApiClient.getApiService().likeUser(token, user_id).enqueue(new BaseCallback<LikeUserInfo>() {
            @Override
            protected void onSuccess(Call<Result<LikeUserInfo>> call, LikeUserInfo model) {
                // When the likes left equal the alert threshold, the alert is shown and the method
                // still goes on to save the count and broadcast; for example, 5 left with an alert
                // at 5 shows the dialog and stores 5.
                if (model.left_like_num == model.alert_low_like_num) {
                    Dialog_Like_Alert.Builder builder = new Dialog_Like_Alert.Builder(mContext,
                            model.total_like_num, model.alert_low_like_num);
                    builder.setCannel(true);
                    builder.create().show();
                } else if (model.require_vip == 1) {
                    if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityPayVIP.class);
                        intent.putExtra("index", 0);
                        startActivity(intent);
                    } else {
                        Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                        builder_1.setCannel(true);
                        builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                        builder_1.setPositiveButton(getResources().getString(R.string.done),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder_1.create().show();
                    }
                    return;
                }

                // Stores the remaining likes as left_like_num, which the swipe handler and the
                // like button check before liking.
                MarketUtils.SaveLeftLikeNum(sp, model.left_like_num);

                Intent intent = new Intent();
                // Tells listeners elsewhere that the like list changed.
                intent.setAction("com.syvetor.nsaster.refreshlikelist");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<LikeUserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<LikeUserInfo>> response) {
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Encodes up to three picked images, posts them with the text, and on success refreshes the
     * feed and announces a user-info change.
     */
    private void SendMoment(String moment) {
        if (dialog_loading_1 != null)
            dialog_loading_1.create().show();

        // With no pictures, all three slots are sent empty.
        if (pictureVec == null || pictureVec.size() == 0) {
            photo_1 = "";
            photo_2 = "";
            photo_3 = "";
        } else {
            // Paths fill the slots by position, 0 to 2; any path after the third is not sent, and
            // the picker itself caps the choice at 3.
            for (int i = 0; i < pictureVec.size(); i++) {
                String path = pictureVec.get(i);
                if (i == 0) {
                    photo_1 = MarketUtils.GetBase64ByImagePath(path, 0);
                } else if (i == 1) {
                    photo_2 = MarketUtils.GetBase64ByImagePath(path, 0);
                } else if (i == 2) {
                    photo_3 = MarketUtils.GetBase64ByImagePath(path, 0);
                }
            }
        }

        ApiClient.getApiService().postMoment(token, moment, photo_1, photo_2, photo_3).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading_1 != null)
                    dialog_loading_1.DialogStop();
                // Reloads page 1 of the feed, but only if the feed tab is the one showing.
                onRefresh();

                Intent intent = new Intent();
                // Lets other screens reload the user's own info after the post.
                intent.setAction("com.syvetor.nsaster.refreshuserinfo_1");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading_1 != null)
                    dialog_loading_1.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Brings the card list in front of its siblings, binds the current userInfos and attaches a
     * swipe helper whose listener handles each finished swipe.
     */
    private void setView_pic() {
        recyclerView.bringToFront();
        recyclerView.setAdapter(new MyAdapter());

        swipeCardCallback = new SwipeCardCallback();
        swipeCardCallback.setSwipeListener(new SwipeCardCallback.OnSwipeListener() {
            @Override
            public void onSwiped(int adapterPosition, int direction) {
                // Re-enables the buttons that onClick disabled before starting a swipe.
                img_like_no.setClickable(true);
                img_like.setClickable(true);

                // Down and left swipes count as a pass, and the card goes onto the undo stack. Any
                // other direction counts as a like.
                if (direction == ItemTouchHelper.DOWN || direction == ItemTouchHelper.LEFT) {
                    can_back = true;
                    // The passed card goes to the front of the undo stack before it is removed
                    // from userInfos below.
                    userinfo_cancel_list.add(0, userInfos.get(adapterPosition));
                } else {
                    // With no likes left, this returns before the card is removed from userInfos
                    // and before the tip counter advances; the swiped card is laid out again.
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
                            builder_1.setPositiveButton(getResources().getString(R.string.done),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder_1.create().show();
                        }
                        // Redraws the unchanged list so the swiped card shows up again.
                        recyclerView.getAdapter().notifyDataSetChanged();
                        return;
                    }

                    UserInfo model = userInfos.get(adapterPosition);
                    // The like request is sent and the card is removed right away, without waiting
                    // for the server's reply.
                    LikeUser(model.user_id);
                }

                // Pass or like, each completed swipe advances the profile tip counter.
                OperateProfileTip();

                userInfos.remove(adapterPosition);
                // Removing the card at position 0 triggers a fresh fetch with the loading dialog;
                // any other position just redraws the rest.
                if (adapterPosition > 0) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    is_load_data = false;
                    is_show_loading = true;
                    SearchUserMain();
                }

                setView_back();
            }

            @Override
            public void onSwipeTo(RecyclerView.ViewHolder viewHolder, float offset) {
            }
        });
        new ItemTouchHelper(swipeCardCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Shows the profile tip on the 30th counted swipe if no tip time is stored yet, or if
     * MarketUtils.dateDiff with unit "hh" reports more than 24 between the stored time and now.
     * For example, a stored time 20 hours back shows nothing, and since the counter then moves
     * past 30, no further tip appears for this view.
     */
    private void OperateProfileTip() {
        profile_tip_count++;
        String lastTime = sp.getString("profile_tip_time", "");
        String nowTime = sdf.format(new Date());
        if (profile_tip_count == 30) {
            if (lastTime.equals("")) {
                Dialog_Profile_Tip.Builder builder = new Dialog_Profile_Tip.Builder(mContext);
                builder.setCannel(true);
                builder.create().show();

                // Saves the current time so that later checks measure from this tip.
                editor = sp.edit();
                editor.putString("profile_tip_time", nowTime);
                editor.apply();
            } else {
                try {
                    Date begin_date = sdf.parse(lastTime);
                    Calendar begin_calendar = Calendar.getInstance();
                    begin_calendar.setTime(begin_date);
                    Date end_date = sdf.parse(nowTime);
                    Calendar end_calendar = Calendar.getInstance();
                    end_calendar.setTime(end_date);

                    long between_hour = MarketUtils.dateDiff("hh", begin_calendar, end_calendar);
                    if (between_hour > 24) {
                        Dialog_Profile_Tip.Builder builder = new Dialog_Profile_Tip.Builder(mContext);
                        builder.setCannel(true);
                        builder.create().show();

                        editor = sp.edit();
                        editor.putString("profile_tip_time", nowTime);
                        editor.apply();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Asks for storage read permission through RxPermissions, then shows the add-post dialog,
     * built once with the screen width and reused, and gives it the current picture list.
     */
    private void checkPermissionRequest() {
        RxPermissions permissions = new RxPermissions(this);
        permissions.setLogging(true);
        permissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (dialog_add_buzz == null) {
                    dialog_add_buzz = new Dialog_Add_Buzz.Builder(mContext, ScreenWidth);
                    dialog_add_buzz.setCannel(true);
                }
                dialog_add_buzz.create().show();
                dialog_add_buzz.setPictureList(pictureVec);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both buttons are disabled until onSwiped turns them back on, so repeated taps cannot
        // start overlapping swipes.
        if (v == img_like_no) {
            img_like_no.setClickable(false);
            img_like.setClickable(false);

            swipeCardCallback.toLeft(recyclerView);
        } else if (v == img_like) {
            // With no likes left, the button leads to purchase or a notice instead, and no swipe
            // starts, so both buttons stay enabled.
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
                    builder_1.setPositiveButton(getResources().getString(R.string.done),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder_1.create().show();
                }
            } else {
                img_like_no.setClickable(false);
                img_like.setClickable(false);

                swipeCardCallback.toRight(recyclerView);
            }
        } else if (v == img_back) {
            // Undo is only for VIP users; others get a dialog offering purchase with index 4 when
            // Google Play support is present, or a plain notice when it is not.
            if (sp.getInt("is_vip", 0) == 0) {
                if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                    Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                    builder_1.setCannel(true);
                    builder_1.setMessage(getResources().getString(R.string.only_for_vip));
                    builder_1.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder_1.setPositiveButton(getResources().getString(R.string.purchase_vip),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityPayVIP.class);
                                    intent.putExtra("index", 4);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                    builder_1.create().show();
                } else {
                    Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                    builder_1.setCannel(true);
                    builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                    builder_1.setPositiveButton(getResources().getString(R.string.done),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder_1.create().show();
                }
            } else {
                // Takes the most recent pass off the undo stack, appends it to the end of
                // userInfos and turns undo off until the next pass.
                if (can_back) {
                    can_back = false;
                    UserInfo model = userinfo_cancel_list.get(0);
                    userinfo_cancel_list.remove(0);
                    userInfos.add(model);
                    setView_back();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        } else if (v == tv_search) {
            Intent intent = new Intent();
            // Asks another screen, through a broadcast, to switch to search.
            intent.setAction("com.syvetor.nsaster.turntosearch");
            mContext.sendBroadcast(intent);
        } else if (v == layout_sparks) {
            // Tab taps only reload when the tab actually changes.
            if (index != 1) {
                index = 1;
                setView();
            }
        } else if (v == layout_buzz) {
            if (index != 2) {
                index = 2;
                setView();
            }
        } else if (v == layout_top_buzz) {
            // Clears the slots and starts a new empty picture list before opening the add-post
            // dialog.
            photo_1 = "";
            photo_2 = "";
            photo_3 = "";
            pictureVec = new ArrayList<>();
            checkPermissionRequest();
        } else if (v == img_refresh_buzz) {
            // Spins the refresh icon and reloads page 1.
            StartTurnRound();
            onRefresh();
        }
    }

    /**
     * Moves to the next page in append mode; the failure path in QueryBuzz undoes the increment.
     */
    @Override
    public void onUpLoad() {
        if (index == 2) {
            mIsRefreshing = true;
            flashtype = 3;
            page += 1;
            QueryBuzz();
        }
    }

    /**
     * Restarts paging at page 1 in replace mode.
     */
    @Override
    public void onRefresh() {
        if (index == 2) {
            mIsRefreshing = true;
            flashtype = 4;
            page = 1;
            QueryBuzz();
        }
    }

    /**
     * On a successful pick, stores the returned paths and pushes them into the add-post dialog,
     * which must already have been built by checkPermissionRequest.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            pictureVec = data.getStringArrayListExtra("select_result");
            dialog_add_buzz.setPictureList(pictureVec);
        }
    }

    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reloads the card stack without the loading dialog.
            if (action.equals("com.syvetor.nsaster.refresh_sparks")) {
                is_load_data = false;
                is_show_loading = false;
                SearchUserMain();
            } else if (action.equals("com.syvetor.nsaster.buzz_addpic")) {
                // Opens the picker with the paths already chosen, if there are any, capped at 3,
                // and its result comes back through onActivityResult.
                pictureVec = (ArrayList<String>) intent.getSerializableExtra("piclist");
                Intent pickerIntent = new Intent(mContext, MultiImageSelectorActivity.class);
                if (pictureVec != null && pictureVec.size() > 0)
                    pickerIntent.putExtra("default_list", pictureVec);
                pickerIntent.putExtra("maxCount", 3);
                startActivityForResult(pickerIntent, REQUEST_IMAGE);
            } else if (action.equals("com.syvetor.nsaster.buzz_post")) {
                String moment = intent.getStringExtra("moment");
                // The broadcast supplies both the text and the picture paths that SendMoment
                // encodes.
                pictureVec = (ArrayList<String>) intent.getSerializableExtra("piclist");
                SendMoment(moment);
            } else if (action.equals("com.syvetor.nsaster.sparks_remove")) {
                // Removes the card only when the given id matches the last entry of userInfos; any
                // other id is ignored, and an emptied list triggers a fresh fetch with the dialog.
                int user_id = intent.getIntExtra("user_id", 0);
                if (userInfos != null && userInfos.size() > 0) {
                    UserInfo model = userInfos.get(userInfos.size() - 1);
                    if (model.user_id == user_id) {
                        userInfos.remove(userInfos.size() - 1);
                        if (userInfos.size() > 0) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            is_load_data = false;
                            is_show_loading = true;
                            SearchUserMain();
                        }
                    }
                }
            } else if (action.equals("com.syvetor.nsaster.buzz_cnt")) {
                // Shows the unread badge, capping the text at "99" (so 150 shows as 99), and hides
                // it for a count of 0 or less.
                int cnt = intent.getIntExtra("cnt", 0);
                if (cnt > 0) {
                    tv_buzz_cnt.setVisibility(View.VISIBLE);
                    if (cnt > 99) {
                        tv_buzz_cnt.setText("99");
                    } else {
                        tv_buzz_cnt.setText(String.valueOf(cnt));
                    }
                } else {
                    tv_buzz_cnt.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Grid adapter for a feed entry's photos; each cell is sized to a third of the usable width
     * and opens the photo viewer at its position.
     */
    public class ImagePictureAdapter extends BaseAdapter {
        private LayoutInflater _mInflater;
        private List<String> photos;

        private int tempW = 0;
        private int tempH = 0;
        /**
         * Reassigned on every getView call to the holder of the row being bound.
         */
        private myHolder holder = new myHolder();

        public class myHolder {
            public ImageView img_pic;
        }

        public ImagePictureAdapter(List<String> photos) {
            this.photos = photos;
            _mInflater = LayoutInflater.from(mContext);

            // Three cells share the width minus 48dp, with height at 0.75 of the width; on a 1080
            // px screen at density 3 that is (1080 - 144) / 3 = 312 by 234.
            tempW = (ScreenWidth - MarketUtils.dip2px(mContext, 48)) / 3;
            tempH = (int) (tempW * 0.75);
        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the path.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_buzz_pic, null);
                holder = new myHolder();
                holder.img_pic = convertView.findViewById(R.id.img_pic);
                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tempW, tempH);
            holder.img_pic.setLayoutParams(params);

            final String pic_path = photos.get(position);

            // Empty paths skip the image load.
            if (!TextUtils.isEmpty(pic_path)) {
                Glide.with(mContext).load(pic_path).placeholder(R.mipmap.ic_buzz_default).into(holder.img_pic);
            }

            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityShowMorePic.class);
                    intent.putExtra("index", position);
                    // Passes the whole photo list and the tapped index so the viewer can open on
                    // that photo.
                    intent.putExtra("picList", (Serializable) photos);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Binds userInfos to square photo cards whose width is the screen width minus 60dp; on a 1080
     * px screen at density 3 that is 900, with a card height of 900 plus 195 = 1095.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private int tempWidth = ScreenWidth - MarketUtils.dip2px(mContext, 60);

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_imagecard, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            // Reads userInfos directly, so any change to the list must be followed by a notify
            // call.
            final UserInfo model = userInfos.get(position);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
            holder.img_pic.setLayoutParams(params);
            ViewGroup.LayoutParams cardParams = new ViewGroup.LayoutParams(tempWidth,
                    tempWidth + MarketUtils.dip2px(mContext, 65));
            holder.cardview.setLayoutParams(cardParams);

            // photo_url is expected to be non-null; an empty string shows the default drawable
            // instead of loading.
            if (!model.photo_url.equals(""))
                Picasso.with(mContext).load(model.photo_url).placeholder(R.drawable.main_pic_default).into(holder.img_pic);
            else
                holder.img_pic.setImageResource(R.drawable.main_pic_default);

            // Shows the more-photos marker only when the user has more than one photo.
            if (model.photo_num > 1)
                holder.img_more_pic.setVisibility(View.VISIBLE);
            else
                holder.img_more_pic.setVisibility(View.GONE);

            // Gender codes 1, 2 and 3 pick the male, female and couple icons.
            if (model.gender == 1)
                holder.img_sex.setImageResource(R.mipmap.male_card);
            else if (model.gender == 2)
                holder.img_sex.setImageResource(R.mipmap.female_card);
            else if (model.gender == 3)
                holder.img_sex.setImageResource(R.mipmap.couple_card);

            // Tapping the photo opens that user's home page with their id and nickname.
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityUserHomePage.class);
                    intent.putExtra("user_id", model.user_id);
                    intent.putExtra("nickname", model.nickname);
                    startActivity(intent);
                }
            });

            holder.tv_name.setText(model.nickname);

            // A missing country or state contributes "" to the info line.
            String country_iso = "", state_name = "";
            if (model.country != null)
                country_iso = model.country.iso;
            if (model.state != null)
                state_name = model.state.name;
            holder.tv_info.setText(MarketUtils.GetUserInfoByCondition(mContext, model.birth,
                    country_iso, state_name));

            // VIP values 0 and 1 switch both the badge and the info background.
            if (model.is_vip == 0) {
                holder.img_vip.setVisibility(View.GONE);
                holder.layout_info.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
            } else if (model.is_vip == 1) {
                holder.img_vip.setVisibility(View.VISIBLE);
                holder.layout_info.setBackgroundResource(R.drawable.item_card_vip_bg);
            }

            holder.tv_like_num.setText(String.valueOf(model.like_num));
        }

        @Override
        public int getItemCount() {
            return userInfos.size();
        }
    }

    /**
     * Holds the views of one card, looked up once when the holder is created.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView cardview;
        public TextView tv_name;
        public TextView tv_info;
        public ImageView img_pic;
        public ImageView img_like;
        public ImageView img_like_no;
        public LinearLayout layout_info;
        public ImageView img_vip;
        public ImageView img_sex;
        public TextView tv_like_num;
        public ImageView img_more_pic;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            cardview = itemView.findViewById(R.id.cardview);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_info = itemView.findViewById(R.id.tv_info);
            img_pic = itemView.findViewById(R.id.img_pic);
            img_like = itemView.findViewById(R.id.img_like);
            img_like_no = itemView.findViewById(R.id.img_like_no);
            layout_info = itemView.findViewById(R.id.layout_info);
            img_vip = itemView.findViewById(R.id.img_vip);
            img_sex = itemView.findViewById(R.id.img_sex);
            tv_like_num = itemView.findViewById(R.id.tv_like_num);
            img_more_pic = itemView.findViewById(R.id.img_more_pic);
        }
    }

    /**
     * Feed adapter over buzzInfoList; it reports the entry count to SwipeRecyclerViewAdapter
     * through GetItemCount and builds item, footer or empty holders on request.
     */
    public class BuzzInfoAdapter extends SwipeRecyclerViewAdapter {
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        @Override
        public int GetItemCount() {
            return buzzInfoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The last adapter position goes to the loading footer when isFullScreen is set, or to
            // an empty placeholder otherwise; every other position is a feed entry.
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
            View view;

            if (viewType == TYPE_FOOTER) {
                // Footer uses the loading footer view.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Keeps the footer holder in the base adapter's footerHolder field.
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // No view.
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                // It's the custom view.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_comment_1, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // Once the loaded count reaches total, paging is marked finished; for example,
                // with a total of 45 and 20 per page, the footer keeps spinning after pages 1 and
                // 2 and stops after page 3.
                if (buzzInfoList.size() >= total) {
                    listview_buzz.completeAllLoad("");
                } else {
                    if (h.footerRiv.getVisibility() == View.VISIBLE) {
                        if (!isComplete) {
                            h.footerRiv.startRotate();
                        }
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                // Each entry is expected to carry a from user, which the code below reads without
                // checking for null.
                final BuzzInfo model = buzzInfoList.get(position);

                if (model.from != null && !model.from.photo_url.equals("")) {
                    // Like entries hide who liked from non-VIP viewers: their avatar is loaded
                    // through Glide, blurred with radius 18 and cropped to a circle.
                    if (model.type.equals("like")) {
                        if (sp.getInt("is_vip", 0) > 0) {
                            Picasso.with(mContext).load(model.from.photo_url)
                                    .placeholder(R.mipmap.head_default).transform(new CircleTransform())
                                    .into(((ItemViewHolder) holder).img_head);
                        } else {
                            Glide.with(mContext).load(model.from.photo_url)
                                    .bitmapTransform(new BlurTransformation(mContext, 18),
                                            new CropCircleTransformation(mContext))
                                    .into(((ItemViewHolder) holder).img_head);
                        }
                    } else {
                        Picasso.with(mContext).load(model.from.photo_url)
                                .placeholder(R.mipmap.head_default).transform(new CircleTransform())
                                .into(((ItemViewHolder) holder).img_head);
                    }
                } else {
                    Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform())
                            .into(((ItemViewHolder) holder).img_head);
                }

                String nickname = "";
                // For the same non-VIP viewers, a like entry shows the someone string in place of
                // the nickname.
                if (model.type.equals("like")) {
                    if (sp.getInt("is_vip", 0) > 0) {
                        nickname = model.from.nickname;
                    } else {
                        nickname = getResources().getString(R.string.someone);
                    }
                } else {
                    nickname = model.from.nickname;
                }
                ((ItemViewHolder) holder).tv_name.setText(nickname);
                ((ItemViewHolder) holder).tv_comment.setText(Html.fromHtml(model.text));

                if (model.from.gender == 1)
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.male);
                else if (model.from.gender == 2)
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.female);
                else if (model.from.gender == 3)
                    ((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.couple);

                if (model.from.is_vip > 0)
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
                else
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);

                // The icon depends on the entry type: message, moment, or any other type.
                if (model.type.equals("message")) {
                    ((ItemViewHolder) holder).img_type.setImageResource(R.mipmap.ic_buzz_message);
                } else if (model.type.equals("moment")) {
                    ((ItemViewHolder) holder).img_type.setImageResource(R.mipmap.ic_buzz_moment);
                } else {
                    ((ItemViewHolder) holder).img_type.setImageResource(R.mipmap.ic_buzz_other);
                }

                // Entries with photos get a new ImagePictureAdapter on each bind; entries without
                // photos hide the grid.
                if (model.photos != null && model.photos.size() > 0) {
                    ((ItemViewHolder) holder).gridview_picture.setVisibility(View.VISIBLE);
                    ImagePictureAdapter adapter = new ImagePictureAdapter(model.photos);
                    ((ItemViewHolder) holder).gridview_picture.setAdapter(adapter);
                } else {
                    ((ItemViewHolder) holder).gridview_picture.setVisibility(View.GONE);
                }

                ((ItemViewHolder) holder).tv_time.setText(MarketUtils.CompareDate(model.created_at));

                if (model.is_new == 1) {
                    ((ItemViewHolder) holder).img_new.setVisibility(View.VISIBLE);
                } else {
                    ((ItemViewHolder) holder).img_new.setVisibility(View.GONE);
                }

                ((ItemViewHolder) holder).layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on the viewer's own entries do nothing.
                        if (sp.getInt("user_id", 0) == model.from.user_id)
                            return;

                        // Entries from accounts with status 1 only show the disabled-account
                        // toast.
                        if (model.from.status == 1) {
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        } else if (model.type.equals("like")) {
                            // Opening a liker's page needs VIP; otherwise the tap leads to
                            // purchase with index 1, or to a notice when Google Play support is
                            // absent.
                            if (sp.getInt("is_vip", 0) > 0) {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", model.from.user_id);
                                intent.putExtra("nickname", model.from.nickname);
                                startActivity(intent);
                            } else {
                                if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityPayVIP.class);
                                    intent.putExtra("index", 1);
                                    startActivity(intent);
                                } else {
                                    Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                                    builder_1.setCannel(true);
                                    builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                                    builder_1.setPositiveButton(getResources().getString(R.string.done),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder_1.create().show();
                                }
                            }
                        } else if (model.type.equals("message")) {
                            if (model.from.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                // Opens the chat with the sender's details; is_block is 1 when the
                                // sender's status is 1 or their review_status is 0.
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityMessage.class);
                                intent.putExtra("user_id", model.from.user_id);
                                intent.putExtra("nickname", model.from.nickname);
                                intent.putExtra("photo_url", model.from.photo_url);
                                intent.putExtra("is_vip", model.from.is_vip);
                                intent.putExtra("is_mutual_like", model.from.is_mutual_like);
                                intent.putExtra("is_other_side_sent", model.from.is_other_side_sent);
                                if (model.from.status == 1 || model.from.review_status == 0)
                                    intent.putExtra("is_block", 1);
                                else
                                    intent.putExtra("is_block", 0);
                                intent.putExtra("is_blocked", model.from.is_blocked);
                                startActivity(intent);
                            }
                        } else {
                            // Any other entry type opens the sender's home page.
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", model.from.user_id);
                            intent.putExtra("nickname", model.from.nickname);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Holds the views of one feed row, looked up once when the holder is created.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout layout_item;
            public ImageView img_head;
            public TextView tv_name;
            public ImageView img_sex;
            public ImageView img_vip;
            public ImageView img_type;
            public ImageView img_new;
            public TextView tv_comment;
            public MyGridView gridview_picture;
            public TextView tv_time;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout_item = itemView.findViewById(R.id.layout_item);
                img_head = itemView.findViewById(R.id.img_head);
                tv_name = itemView.findViewById(R.id.tv_name);
                img_sex = itemView.findViewById(R.id.img_sex);
                img_vip = itemView.findViewById(R.id.img_vip);
                img_type = itemView.findViewById(R.id.img_type);
                img_new = itemView.findViewById(R.id.img_new);
                tv_comment = itemView.findViewById(R.id.tv_comment);
                gridview_picture = itemView.findViewById(R.id.gridview_picture);
                tv_time = itemView.findViewById(R.id.tv_time);
            }
        }
    }
}
