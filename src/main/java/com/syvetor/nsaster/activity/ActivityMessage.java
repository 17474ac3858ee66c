/*
 * Runs the chat screen for one conversation with another user. Messages are fetched from the
 * server and stored through DbMessage, then read back from the local store a page at a time and
 * shown in a SwipeRecyclerView with the oldest at the top. Two lists are kept in step:
 * messageInfoList_temp holds rows newest first as they are read or added, and initData_show
 * rebuilds messageInfoList from it in display order, marking time stamps and expiring old
 * pictures. Outgoing text and pictures go over the WsManagerNew socket; each is shown and stored
 * as pending first, then marked sent or failed by its reqId when the socket answers. A broadcast
 * receiver adds incoming messages from this user and handles block and report requests, while
 * intent extras and the stored is_vip flag decide whether the user may type or pick pictures.
 */
package com.syvetor.nsaster.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_Model;
import com.syvetor.nsaster.common.Dialog_Report;
import com.syvetor.nsaster.common.GlideLoader;
import com.syvetor.nsaster.common.PopWindow_OperateUser;
import com.syvetor.nsaster.common.WrapContentLinearLayoutManager;
import com.syvetor.nsaster.dbutils.DbMessage;
import com.syvetor.nsaster.model.MessageInfoSub;
import com.syvetor.nsaster.model.MessageInfoSubList;
import com.syvetor.nsaster.model.PhotoInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.DoubleUtils;
import com.syvetor.nsaster.utils.MarketUtils;
import com.syvetor.nsaster.websocket.ICallback;
import com.syvetor.nsaster.websocket.WsManagerNew;
import com.syvetor.nsaster.websocket.WsSendInfo;
import com.squareup.picasso.Picasso;
import com.yancy.imageselector.ImageConfig;
import com.yancy.imageselector.ImageSelector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Chat activity: the base class supplies the top bar, the shared preferences in sp, the token and
 * the loading dialogs, while this class adds message loading, sending and the list adapter.
 */
public class ActivityMessage extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {

    /**
     * Request code handed to the image selector in FaBuTuPian and matched again in
     * onActivityResult to pick up the chosen file.
     */
    public static final int REQUEST_CODE = 1000;

    private Context mContext;

    private SwipeRecyclerView listview;
    private MyMessageAdapter messageAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;

    /**
     * Rows in display order, oldest first, read by the adapter; it is replaced with a new list
     * each time initData_show runs, never edited in place.
     */
    private List<MessageInfoSub> messageInfoList;

    /**
     * Rows newest first: index 0 is the latest message, new sent or received messages are inserted
     * at the front and older pages are appended at the end, so its size is also the offset for the
     * next page read.
     */
    private List<MessageInfoSub> messageInfoList_temp;

    /**
     * Local message store; every list shown on screen is read back from it rather than taken
     * straight from the server reply.
     */
    private DbMessage dbMessage;

    /**
     * Screen width in pixels, used to size the picture bubbles and the text width limits in the
     * adapter.
     */
    private int ScreenWidth;

    /**
     * Smallest stored message id for this user, read once in onCreate and passed with every server
     * query.
     */
    private int min_id = 0;
    /**
     * Starts at 1 and is raised by one on each pull-down; it only feeds the scroll position after
     * an older page is added.
     */
    private int page = 1;
    /**
     * Rows per local page read.
     */
    private int per_page = 20;

    /**
     * Load mode for QueryMessageInfoLocal: 1 replaces the list and builds a new adapter, 3 appends
     * an older page. onRefresh sets it to 3 and nothing sets it back.
     */
    private int flash_type = 1;

    /**
     * True while an older page is being added; the list's touch listener consumes touches for that
     * time.
     */
    private boolean mIsRefreshing = false;

    private SwipeRefreshLayout mSwipeRefreshWidget;

    private TextView tv_send;
    private ImageView img_send_pic;

    private EditText et_content;
    private MyBroadcastReciver myReceiver;

    /**
     * The fields below come from the opening intent, with 0 as the default for every int and null
     * possible for the strings.
     */
    private int user_id;
    private String nickname;
    private String photo_url;
    private String photo_url_me;
    private int is_vip;
    private int is_mutual_like;
    private int is_other_side_sent;
    private int is_block;
    private int is_blocked;
    /**
     * Conversation id from the server reply; it stays 0 until QueryMessageInfo succeeds, and
     * MarkRead is only called once it is nonzero.
     */
    private int conv_id;

    /**
     * Path list given to the image selector; FaBuTuPian replaces it with an empty list before each
     * open.
     */
    private ArrayList<String> path = new ArrayList<>();
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Report text taken from the report dialog and read by ReportUser, so it must be set before
     * that call.
     */
    private String reason;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Keeps the keyboard closed when the screen opens, so the input field does not take focus
        // and trigger the typing check at once.
        ActivityMessage.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run before setTopTitle below, which uses the nickname read from the intent.
        initParam();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.layout);
        // Places this layout inside the base class container before the top bar options are set.
        SetContentLayout(container);

        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(nickname);

        super.SetIsShowLeftButton(true);
        super.SetIsShowLeftTextview(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetLeftTextviewStr(getResources().getString(R.string.back));

        super.SetIsShowRightButton(true);
        super.SetRightButtonBG(R.mipmap.main_more);

        // Called only after the top bar options are set, so those values are already in place when
        // the base onCreate runs.
        super.onCreate(savedInstanceState);

        mContext = this;
        dbMessage = new DbMessage(this);
        // The store returns a long; it is cast to int for the server query.
        min_id = (int) dbMessage.selectMinIdByUserId(user_id);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        // The receiver handles three actions: an incoming message, a block toggle and a report
        // request.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.nsaster.messagedetail");
        intentFilter.addAction("com.syvetor.nsaster.userpage_block_msg");
        intentFilter.addAction("com.syvetor.nsaster.userpage_report_msg");
        AndroidUtils.registerOwnReceiver(mContext, myReceiver, intentFilter);

        messageInfoList = new ArrayList<MessageInfoSub>();
        messageInfoList_temp = new ArrayList<MessageInfoSub>();

        // The user's own avatar URL is taken from the stored photos JSON at main_photo_index; with
        // no stored photos, photo_url_me stays null and own bubbles keep the placeholder head.
        String photos = sp.getString("photos", "");
        int main_photo_index = sp.getInt("main_photo_index", 0);
        List<PhotoInfo> photoList = MarketUtils.GetPhotoListByJson(photos);
        if (photoList != null && photoList.size() > 0) {
            photo_url_me = photoList.get(main_photo_index).url;
        }

        // Views must exist before the query starts, because its callback fills the list view.
        initView();
        QueryMessageInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the receiver registered in onCreate so broadcasts stop reaching a destroyed
        // screen.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For a non-VIP user, focus is moved to the send button on return, for example from the
        // pay screen, so tapping the input field again fires the focus check in initView afresh.
        if (sp.getInt("is_vip", 0) == 0) {
            tv_send.setFocusable(true);
            tv_send.setFocusableInTouchMode(true);
            tv_send.requestFocus();
        }
    }

    private void initParam() {
        // A missing user_id gives 0, which then goes to the store and server queries as it is.
        user_id = getIntent().getIntExtra("user_id", 0);
        nickname = getIntent().getStringExtra("nickname");
        photo_url = getIntent().getStringExtra("photo_url");
        is_vip = getIntent().getIntExtra("is_vip", 0);
        is_mutual_like = getIntent().getIntExtra("is_mutual_like", 0);
        is_other_side_sent = getIntent().getIntExtra("is_other_side_sent", 0);
        is_block = getIntent().getIntExtra("is_block", 0);
        is_blocked = getIntent().getIntExtra("is_blocked", 0);
    }

    private void initView() {
        tv_send = (TextView) findViewById(R.id.tv_send);
        et_content = (EditText) findViewById(R.id.et_content);
        img_send_pic = (ImageView) findViewById(R.id.img_send_pic);

        tv_send.setOnClickListener(this);
        img_send_pic.setOnClickListener(this);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        listview = (SwipeRecyclerView) findViewById(R.id.listview);

        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The refresh spinner starts 50 pixels above the top and comes to rest 50 dp below it; the
        // dp value is converted to pixels with the display metrics.
        mSwipeRefreshWidget.setProgressViewOffset(true,
                -50,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
        // Pull-down calls onRefresh on this activity, which pages older rows in from the local
        // store.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayout.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());
        // Returning mIsRefreshing consumes touches while an older page is added, so the list
        // cannot be scrolled during that change.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing;
            }
        });

        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button turns blue once there is any text, including spaces only;
                // onClick trims the text and ignores it if empty.
                if (s.toString().equals("")) {
                    tv_send.setTextColor(getResources().getColor(R.color.textcolor_gray));
                } else {
                    tv_send.setTextColor(getResources().getColor(R.color.textcolor_blue));
                }
            }
        });

        // Decides whether the user may type, checked in this order: a blocked account gets a tip
        // and loses focus; a stored VIP, a mutual like, or a VIP other user who has already sent
        // may type; anyone else is sent to ActivityPayVIP when Google Play is supported, or shown
        // a dialog that cannot be cancelled and moves focus away on confirm.
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (is_block == 1) {
                        Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        tv_send.setFocusable(true);
                        tv_send.setFocusableInTouchMode(true);
                        tv_send.requestFocus();
                    } else if (sp.getInt("is_vip", 0) == 1) {

                    } else if (is_mutual_like == 1) {

                    } else if (is_vip == 1 && is_other_side_sent == 1) {

                    } else {
                        if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityPayVIP.class);
                            intent.putExtra("index", 2);
                            startActivity(intent);
                        } else {
                            Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                            builder_1.setCannel(false);
                            builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                            builder_1.setPositiveButton(getResources().getString(R.string.done),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tv_send.setFocusable(true);
                                            tv_send.setFocusableInTouchMode(true);
                                            tv_send.requestFocus();
                                            dialog.dismiss();
                                        }
                                    });
                            builder_1.create().show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches this conversation from the server with the token, user_id and min_id. Only on
     * success are the rows marked, inserted into the store and read back through
     * QueryMessageInfoLocal, so after a failure the list stays as it was.
     */
    private void QueryMessageInfo() {
        if (dialog_loading_1 != null) {
            dialog_loading_1.create().show();
        }
        ApiClient.getApiService().queryMessageSubList(token, 1, 9999, user_id, min_id)
                .enqueue(new BaseCallback<MessageInfoSubList>() {

                    @Override
                    protected void onSuccess(Call<Result<MessageInfoSubList>> call, MessageInfoSubList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        if (data != null) {
                            // conv_id is set before MarkRead, which sends it; with 0, the read
                            // mark is skipped.
                            conv_id = data.conv_id;
                            if (conv_id != 0) {
                                MarkRead();
                            }
                            // The server rows are tagged by initData_insert before storing, so the
                            // store and later reads get the owner, direction, state and formatted
                            // time.
                            dbMessage.insertMessageListBySql(initData_insert(data.list));
                            QueryMessageInfoLocal();
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<MessageInfoSubList>> call, @Nullable Throwable t, @Nullable Response<Result<MessageInfoSubList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Tells the server this conversation is read, then broadcasts refreshmessage so any receiver
     * of that action can reload its own view.
     */
    private void MarkRead() {
        ApiClient.getApiService().markRead(token, conv_id)
                .enqueue(new BaseCallback<Void>() {

                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.nsaster.refreshmessage");
                        mContext.sendBroadcast(intent);
                    }
                });

    }

    private void QueryMessageInfoLocal() {
        // Older rows follow the ones already held, which include those sent or received since.
        List<MessageInfoSub> tempList = dbMessage.selectMessageInfoByUserId(user_id, flash_type == 3 ? messageInfoList_temp.size() : 0, per_page);
        // The first load replaces both lists and builds a new adapter; with no rows, pull-down is
        // turned off because there is nothing older to show.
        if (flash_type == 1) {
            if (tempList != null && tempList.size() > 0) {
                messageInfoList_temp = tempList;
                initData_show(messageInfoList_temp);
                messageAdapter = new MyMessageAdapter();
                listview.setAdapter(messageAdapter);


                // Scrolls to the index one past the last message, the adapter's trailing footer or
                // null row, so the newest message is in view.
                listview.scrollToPosition(messageInfoList.size());
            } else {
                mSwipeRefreshWidget.setEnabled(false);
            }
        } else if (flash_type == 3) {
            // Both flags are cleared before the rows are checked, so the list takes touches again
            // and the spinner stops even when the page is empty.
            mIsRefreshing = false;
            mSwipeRefreshWidget.setRefreshing(false);
            if (tempList != null && tempList.size() > 0) {

                // Older rows go at the end of the newest-first list; after initData_show they
                // appear at the top of the screen.
                for (int i = 0; i < tempList.size(); i++) {
                    messageInfoList_temp.add(tempList.get(i));
                }
                initData_show(messageInfoList_temp);
                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();

                    // Keeps the view near the row that was at the top before. For example, 20 rows
                    // shown, then a pull brings 7 more: page is 2, size 27, 27 - 20 = 7, the first
                    // row of the earlier block.
                    listview.scrollToPosition(messageInfoList.size() - (page - 1) * per_page);
                }
            } else {
                // An empty page means nothing older is stored, so pull-down is turned off for the
                // rest of this screen.
                mSwipeRefreshWidget.setEnabled(false);
            }
        }
    }

    /**
     * Tags each server row in place and returns them in a new list: owner user_id, state 1 for
     * sent, type 2 when this user sent it and type 1 when it was sent to this user (the own,
     * right-hand bubble). A row matching neither keeps its type.
     */
    private List<MessageInfoSub> initData_insert(List<MessageInfoSub> dataList) {

        List<MessageInfoSub> tempList = new ArrayList<MessageInfoSub>();
        for (int i = 0; i < dataList.size(); i++) {
            MessageInfoSub model = dataList.get(i);
            model.user_id = user_id;
            model.state = 1;
            if (model.from_id == user_id) {
                model.type = 2;
            } else if (model.to_id == user_id) {
                model.type = 1;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // time holds seconds; multiplying by 1000 gives the milliseconds Date expects, and the
            // text is formatted in the device's default time zone.
            Date dt = new Date(model.time * 1000);
            model.addtime = sdf.format(dt);
            tempList.add(model);
        }
        return tempList;
    }

    /**
     * Rebuilds messageInfoList by reversing dataList into oldest-first order. The same objects sit
     * in both lists, so any change made here to message or show_time is seen through either list.
     */
    private void initData_show(List<MessageInfoSub> dataList) {
        messageInfoList = new ArrayList<MessageInfoSub>();
        for (int i = dataList.size() - 1; i >= 0; i--) {
            messageInfoList.add(dataList.get(i));
            MessageInfoSub model = dataList.get(i);
            // A picture whose addtime gives a dateDiff "hh" value above 24, and that still starts
            // with the pic_before prefix, is rewritten to the pic_before1 text in the store and in
            // memory, dropping its image data. Rows whose time cannot be parsed are left
            // unchanged.
            if (MarketUtils.CheckMessageType(model.message) == 2)//图片
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    Date begin_date = sdf.parse(model.addtime);
                    Calendar begin_calendar = Calendar.getInstance();
                    begin_calendar.setTime(begin_date);

                    Date end_date = new Date();
                    Calendar end_calendar = Calendar.getInstance();
                    end_calendar.setTime(end_date);

                    if (MarketUtils.dateDiff("hh", begin_calendar, end_calendar) > 24 && model.message.startsWith(getResources().getString(R.string.pic_before))) {
                        dbMessage.updateMessageContent(getResources().getString(R.string.pic_before1), model.id);
                        model.message = getResources().getString(R.string.pic_before1);
                    }
                } catch (Exception e) {

                }
            }
        }

        // A row shows its time stamp if it is the first, or if dateDiff "mi" from the last stamped
        // row is above 10. The gap is measured from the last stamped row, not the previous row:
        // with A, B, C where dateDiff(A,B)=5 and dateDiff(A,C)=12, A and C show their time and B
        // does not.
        String tempDate = "";
        for (int i = 0; i < messageInfoList.size(); i++) {
            MessageInfoSub model = messageInfoList.get(i);
            if (tempDate.equals("")) {
                tempDate = model.addtime;
                model.show_time = true;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    Date begin_date = sdf.parse(tempDate);
                    Calendar begin_calendar = Calendar.getInstance();
                    begin_calendar.setTime(begin_date);

                    Date end_date = sdf.parse(model.addtime);
                    Calendar end_calendar = Calendar.getInstance();
                    end_calendar.setTime(end_date);

                    if (MarketUtils.dateDiff("mi", begin_calendar, end_calendar) > 10) {
                        tempDate = model.addtime;
                        model.show_time = true;
                    } else {
                        model.show_time = false;
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Opens the image selector for one picture, with the camera offered. The camera folder under
     * external storage is created first so it exists when the selector is given that file path;
     * the chosen file returns through onActivityResult.
     */
    private void FaBuTuPian() {
        path = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory() + "/fwbdr/photo/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ImageConfig imageConfig = new ImageConfig.Builder(new GlideLoader())
                .steepToolBarColor(getResources().getColor(R.color.black))
                .titleBgColor(getResources().getColor(R.color.black))
                .titleSubmitTextColor(getResources().getColor(R.color.white))
                .titleTextColor(getResources().getColor(R.color.white))
                .singleSelect()
                .pathList(path)
                .filePath("/fwbdr/photo")
                .showCamera()
                .requestCode(REQUEST_CODE)
                .build();
        ImageSelector.open(ActivityMessage.this, imageConfig);
    }

    /**
     * Sends the text over the socket, then at once stores and shows it as a pending row (state 0)
     * keyed by reqId. The socket callback later marks that row sent (state 1) or failed (state 2).
     */
    private void SendMessage(String content) {
        WsSendInfo model = new WsSendInfo();
        model.type = "chat";
        model.to_id = String.valueOf(user_id);
        model.text = content;
        model.reqCount = 1;
        // The counter is created anew on each call, so the reqId is the current uptime in
        // milliseconds; it is the key that ties the socket reply to the stored and shown row.
        AtomicLong seqId = new AtomicLong(SystemClock.uptimeMillis());
        long tempId = seqId.getAndIncrement();
        model.reqId = tempId;
        WsManagerNew.getInstance().sendReq(model, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                // On success the reply's "id" and "_id" go to updateMessageInfo, the in-memory row
                // with that reqId is marked sent, and refreshmessage is broadcast. Any parse error
                // is swallowed, leaving the row pending.
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(o));
                    int msg_id = AndroidUtils.getJsonInt(jsonObject, "id", 0);
                    long reqId = AndroidUtils.getJsonLong(jsonObject, "_id", 0);
                    dbMessage.updateMessageInfo(msg_id, reqId);
                    for (int i = 0; i < messageInfoList.size(); i++) {
                        MessageInfoSub model = messageInfoList.get(i);
                        if (model.reqId == reqId) {
                            model.state = 1;
                            break;
                        }
                    }
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.syvetor.nsaster.refreshmessage");
                    mContext.sendBroadcast(intent);

                } catch (Exception e) {

                }
            }

            @Override
            public void onFail(WsSendInfo sendInfo, String msg) {
                // Only the exact message "error" marks the row failed, in memory and in the store,
                // which shows the retry icon; any other message is just shown as a toast and the
                // row stays pending.
                if (msg.equals("error")) {
                    for (int i = 0; i < messageInfoList.size(); i++) {
                        MessageInfoSub tempModel = messageInfoList.get(i);
                        if (tempModel.reqId == sendInfo.reqId) {
                            tempModel.state = 2;
                            dbMessage.updateMessageStateByReqId(tempModel.reqId, 2);
                            break;
                        }
                    }
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, 10000);

        // Local row for the outgoing message: id 0 until the server id arrives, type 1 for own,
        // and the time in seconds like server rows.
        MessageInfoSub messageInfo = new MessageInfoSub();
        messageInfo.id = 0;
        messageInfo.reqId = tempId;
        messageInfo.user_id = user_id;
        messageInfo.type = 1;
        messageInfo.message = content;

        long time = System.currentTimeMillis() / 1000;
        messageInfo.time = time;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dt = new Date(time * 1000);
        messageInfo.addtime = sdf.format(dt);
        messageInfo.state = 0;
        dbMessage.insertMessageInfoBySql(messageInfo);
        // Added at the front of the newest-first list, so after initData_show it is the last row
        // on screen.
        messageInfoList_temp.add(0, messageInfo);
        initData_show(messageInfoList_temp);
        // The adapter may not exist yet when the conversation had no rows on first load.
        if (messageAdapter == null) {
            messageAdapter = new MyMessageAdapter();
            listview.setAdapter(messageAdapter);

        } else {
            messageAdapter.notifyDataSetChanged();
        }
        listview.scrollToPosition(messageInfoList.size());

        // Clearing the field also turns the send button grey through the text watcher.
        et_content.setText("");
    }

    // 拉黑用戶
    private void BlockUser() {
        // Blocks this user on the server. On success it broadcasts blockuser with is_blocked 1 and
        // the user_id, and sets is_blocked so the next menu and block request see the new state.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().blockUser(token, user_id)
                .enqueue(new BaseCallback<Void>() {

                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.nsaster.blockuser");
                        intent.putExtra("is_blocked", 1);
                        intent.putExtra("user_id", user_id);
                        mContext.sendBroadcast(intent);
                        is_blocked = 1;
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    //取消拉黑用戶
    private void UnBlockUser() {
        // Reverse of BlockUser: the same broadcast with is_blocked 0, and is_blocked is set back
        // to 0 on success.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().unblockUser(token, user_id)
                .enqueue(new BaseCallback<Void>() {

                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.nsaster.blockuser");
                        intent.putExtra("is_blocked", 0);
                        intent.putExtra("user_id", user_id);
                        mContext.sendBroadcast(intent);
                        is_blocked = 0;
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    // 投诉此用户
    private void ReportUser() {
        // Sends the report with the reason field set by the report dialog; success only shows a
        // toast and changes no state here.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().reportUser(token, user_id, reason)
                .enqueue(new BaseCallback<Void>() {

                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * API 23 is declared because pickPictureWithPermission uses the activity's own permission
     * calls.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onClick(View v) {
        if (v == tv_send) {
            // Sending first needs a network connection and non-empty trimmed text. The right to
            // type is checked when the input gains focus, not here.
            if (!MarketUtils.isNetConnect()) {
                Toast.makeText(mContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            } else {
                String content = et_content.getEditableText().toString().trim();
                if (!content.equals("")) {
                    SendMessage(content);
                }
            }
        } else if (v == img_send_pic) {
            // Same checks and order as the input focus listener, but this dialog can be cancelled
            // and does not move focus.
            if (is_block == 1) {
                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
            } else if (sp.getInt("is_vip", 0) == 1) {
                pickPictureWithPermission();
            } else if (is_mutual_like == 1) {
                pickPictureWithPermission();
            } else if (is_vip == 1 && is_other_side_sent == 1) {
                pickPictureWithPermission();
            } else {
                if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityPayVIP.class);
                    intent.putExtra("index", 2);
                    startActivity(intent);
                } else {
                    Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                    builder_1.setCannel(true);
                    builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                    builder_1.setPositiveButton(getResources().getString(R.string.done),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder_1.create().show();
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void pickPictureWithPermission() {
        // Only the read permission is checked, but both read and write are requested; the answer
        // arrives in onRequestPermissionsResult under REQUEST_CODE_ASK_PERMISSIONS.
        int readStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);

        } else {
            FaBuTuPian();
        }
    }

    /**
     * Loading at the bottom does nothing; older messages come only through pull-down.
     */
    @Override
    public void onUpLoad() {

    }

    /**
     * Pull-down pages older rows in from the local store only, with no server call. page is raised
     * before the read because QueryMessageInfoLocal uses it for the scroll position.
     */
    @Override
    public void onRefresh() {
        flash_type = 3;// 下拉刷新
        page += 1;
        mIsRefreshing = true;
        QueryMessageInfoLocal();
    }

    @Override
    public void TopLeftButtonClick() {
        ActivityMessage.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void TopRightButtonClick() {
        // Shows the user menu anchored to layout_bottom from the base class, with the current
        // is_blocked value and the "message" tag.
        PopWindow_OperateUser pop = new PopWindow_OperateUser(this, is_blocked, "message");
        pop.showPopupWindow(layout_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selector is opened in single-select mode, so only the first returned path is used.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("select_result");
            if (pathList != null && pathList.size() > 0) {
                String pathStr = pathList.get(0);
                OperatePicture(pathStr);
            }
        }
    }

    // 相冊的圖片數據
    private void OperatePicture(String path) {
        // A path for which GetPictureType gives an empty type is refused with a tip; a path to a
        // missing file does nothing at all.
        String type = MarketUtils.GetPictureType(path);
        if (TextUtils.isEmpty(type)) {
            Toast.makeText(mContext, getResources().getString(R.string.picture_tip), Toast.LENGTH_SHORT).show();
        } else {
            File mFile = new File(path);
            if (mFile.exists()) {
                int degree = MarketUtils.getBitmapDegree(path);
                // Only the size is read here (a full-size picture may not fit in memory); a file that
                // does not decode is refused.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // returns no bitmap.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    Toast.makeText(mContext, getResources().getString(R.string.picture_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // For a 90 or 270 degree rotation the stored width and height are swapped so
                // scaling uses the upright shape.
                boolean turned = degree == 90 || degree == 270;
                int tempWidth;
                int tempHeight;
                int picWidth = turned ? bounds.outHeight : bounds.outWidth;
                int picHeight = turned ? bounds.outWidth : bounds.outHeight;
                // Width is capped at 512 and height scaled by the same ratio. For example, stored
                // 4000x3000 rotated 90 gives 3000x4000, then 512 and 4000 * 512 / 3000 = 682 after
                // truncation; a 400x300 picture keeps its size.
                if (picWidth > 512) {
                    tempWidth = 512;
                } else {
                    tempWidth = picWidth;
                }
                tempHeight = (int) (picHeight * (DoubleUtils.div(tempWidth, picWidth)));
                Bitmap smallBitmap = MarketUtils.getBitmapFromSDCard(path, tempWidth, tempHeight);
                if (smallBitmap == null) {
                    Toast.makeText(mContext, getResources().getString(R.string.picture_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The picture is sent as text: the pic_before string followed by the base64 of the
                // scaled bitmap, which the adapter strips again when decoding.
                String base64Str = MarketUtils.bitmapToBase64(smallBitmap);
                SendMessage(getResources().getString(R.string.pic_before) + base64Str);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the first result, the read permission, decides whether the picker opens; a
                // refusal does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FaBuTuPian();
                } else {

                }
                break;
        }
    }

    /**
     * Adapter over messageInfoList: type 1 rows use the right-hand layout with own avatar and send
     * state, all other rows use the left-hand layout. The last position is used for a footer or an
     * empty row.
     */
    public class MyMessageAdapter extends SwipeRecyclerViewAdapter {
        protected static final int TYPE_ITEM_1 = 0x0a;
        protected static final int TYPE_ITEM_2 = 0x0b;
        private static final int TYPE_FOOTER = 0x01;
        private static final int TYPE_NULL = -1;
        /**
         * Text width limit for own bubbles while a state icon shows. For example, a 1080 px screen
         * at density 3: (1080 - 60) * 0.8 = 816, minus 105 gives 711.
         */
        private int tempWidth = (int) ((ScreenWidth - MarketUtils.dip2px(mContext, 20)) * 0.8) - MarketUtils.dip2px(mContext, 35);
        /**
         * Size for the picture placeholders: 40% of screen width, with height 1.22 times that, for
         * example 432 by 527 on a 1080 px screen.
         */
        private int picMaxWidth = (int) (ScreenWidth * 0.4);

        @Override
        public int GetItemCount() {
            return messageInfoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The final position takes the footer when isFullScreen is set, otherwise an empty
            // TextView row; every earlier position is a message.
            if (!isFullScreen && (position + 1 == getItemCount())) {
                return TYPE_NULL;
            } else if (isFullScreen && (position + 1 == getItemCount())) {
                return TYPE_FOOTER;
            } else {
                MessageInfoSub model = messageInfoList.get(position);
                if (model.type == 1) {
                    return TYPE_ITEM_2;
                } else {
                    return TYPE_ITEM_1;
                }
            }
        }

        /**
         * Rows are inflated with no parent, so the XML root's layout params are lost and
         * full-width params are set by hand.
         */
        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Kept in the base class field footerHolder.
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM_1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_left, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_1(view);
            } else if (viewType == TYPE_ITEM_2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_right, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_2(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // The footer spinner is always hidden here, since no load runs from the bottom.
                h.footerRiv.setVisibility(View.GONE);
            } else if (holder instanceof ItemViewHolder_1) {
                // Row from the other user: time stamp per show_time, their avatar unless is_block
                // is 1, and a tap on the avatar opens their home page unless blocked.
                final MessageInfoSub model = messageInfoList.get(position);

                // 設置時間
                if (model.show_time) {
                    ((ItemViewHolder_1) holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1) holder).tv_time.setText(MarketUtils.CompareDate(model.addtime));
                } else {
                    ((ItemViewHolder_1) holder).tv_time.setVisibility(View.GONE);
                }

                // 對方圖像
                if (is_block == 1) {

                } else if (photo_url != null && !photo_url.equals("")) {
                    // Picasso shows the default head until the image loads and crops it to a
                    // circle.
                    Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder_1) holder).img_head);
                }
                ((ItemViewHolder_1) holder).img_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (is_block == 1) {
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", user_id);
                            intent.putExtra("nickname", nickname);
                            startActivity(intent);
                        }
                    }
                });
                // CheckMessageType 1 is text; anything else is shown as a picture.
                if (MarketUtils.CheckMessageType(model.message) == 1)//(普通消息）文字
                {
                    ((ItemViewHolder_1) holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1) holder).layout_picture.setVisibility(View.GONE);
                    ((ItemViewHolder_1) holder).tv_content.setText(model.message);
                } else//(普通消息）图片
                {
                    ((ItemViewHolder_1) holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_1) holder).layout_picture.setVisibility(View.VISIBLE);
                    // Rows marked with pic_before1, for example by initData_show after expiry,
                    // show the overtime tip instead of an image.
                    if (model.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0)//过期图片
                    {
                        ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setLayoutParams(params);
                        ((ItemViewHolder_1) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                    } else//未过期图片
                    {
                        ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.GONE);
                        // The pic_before prefix is cut off by its length and the rest decoded from
                        // base64; a null bitmap shows the failed tip instead.
                        Bitmap bitmap = MarketUtils.base64ToBitmap(model.message.substring(getResources().getString(R.string.pic_before).length()));
                        if (bitmap != null) {
                            int tempW = bitmap.getWidth();
                            int tempH = bitmap.getHeight();
                            // CalculateImageWidthHeight turns the bitmap size and screen width
                            // into the view size applied below.
                            Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, tempW, tempH);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                            ((ItemViewHolder_1) holder).img_picture.setLayoutParams(params);
                            ((ItemViewHolder_1) holder).img_picture.setImageBitmap(bitmap);
                            ((ItemViewHolder_1) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityShowPicture.class);
                                    // The full message, prefix included, is passed to the picture
                                    // viewer.
                                    intent.putExtra("base64Pic", model.message);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.GONE);
                            ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                            ((ItemViewHolder_1) holder).layout_picture_noinfo.setLayoutParams(params);
                            ((ItemViewHolder_1) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                        }
                    }
                }
            } else if (holder instanceof ItemViewHolder_2) {
                // Own row: time stamp, own avatar, and send state: 0 shows a progress bar, 1 shows
                // nothing, 2 shows the error icon, which resends on tap. In states 0 and 2 the
                // text width is capped at tempWidth to leave room for the indicator.
                final MessageInfoSub model = messageInfoList.get(position);

                // 設置時間
                if (model.show_time) {
                    ((ItemViewHolder_2) holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_time.setText(MarketUtils.CompareDate(model.addtime));
                } else {
                    ((ItemViewHolder_2) holder).tv_time.setVisibility(View.GONE);
                }

                // 設置自己的頭像
                if (photo_url_me != null && !photo_url_me.equals("")) {
                    Picasso.with(mContext).load(photo_url_me).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder_2) holder).img_head);
                }

                // 設置狀態
                // 發送成功/待發/發送失敗
                if (model.state == 0)//待發
                {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_content.setMaxWidth(tempWidth);
                } else if (model.state == 1)//发送成功
                {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.GONE);
                } else if (model.state == 2)//发送失败
                {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).tv_content.setMaxWidth(tempWidth);
                    ((ItemViewHolder_2) holder).img_error.setOnClickListener(new View.OnClickListener() {
                        // Retry resets the row to pending and sends the same text under the same
                        // reqId, so the reply updates the same stored row. Success marks the row
                        // sent; the "error" failure marks it failed again in memory only.
                        @Override
                        public void onClick(View v) {
                            model.state = 0;
                            messageAdapter.notifyDataSetChanged();
                            WsSendInfo sendInfo = new WsSendInfo();
                            sendInfo.type = "chat";
                            sendInfo.to_id = String.valueOf(user_id);
                            sendInfo.text = model.message;
                            sendInfo.reqCount = 1;
                            sendInfo.reqId = model.reqId;
                            WsManagerNew.getInstance().sendReq(sendInfo, new ICallback() {
                                @Override
                                public void onSuccess(Object o) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                                        int msg_id = AndroidUtils.getJsonInt(jsonObject, "id", 0);
                                        long reqId = AndroidUtils.getJsonLong(jsonObject, "_id", 0);
                                        dbMessage.updateMessageInfo(msg_id, reqId);
                                        model.state = 1;
                                        if (messageAdapter != null) {

                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onFail(WsSendInfo sendInfo, String msg) {
                                    if (msg.equals("error")) {
                                        model.state = 2;
                                        if (messageAdapter != null) {

                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }, 10000);
                        }
                    });
                }

                if (MarketUtils.CheckMessageType(model.message) == 1)//文字
                {
                    ((ItemViewHolder_2) holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).layout_picture.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).tv_content.setText(model.message);
                } else//图片
                {
                    ((ItemViewHolder_2) holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).layout_picture.setVisibility(View.VISIBLE);
                    if (model.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0)//过期图片
                    {
                        ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setLayoutParams(params);
                        ((ItemViewHolder_2) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                    } else//未过期图片
                    {
                        ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.GONE);
                        Bitmap bitmap = MarketUtils.base64ToBitmap(model.message.substring(getResources().getString(R.string.pic_before).length()));
                        if (bitmap != null) {
                            int tempW = bitmap.getWidth();
                            int tempH = bitmap.getHeight();
                            Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, tempW, tempH);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                            ((ItemViewHolder_2) holder).img_picture.setLayoutParams(params);
                            ((ItemViewHolder_2) holder).img_picture.setImageBitmap(bitmap);
                            ((ItemViewHolder_2) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // An own picture opens in the viewer only once it is marked
                                    // sent.
                                    if (model.state == 1)//发送成功
                                    {
                                        Intent intent = new Intent();
                                        intent.setClass(mContext, ActivityShowPicture.class);
                                        intent.putExtra("base64Pic", model.message);
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.GONE);
                            ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                            ((ItemViewHolder_2) holder).layout_picture_noinfo.setLayoutParams(params);
                            ((ItemViewHolder_2) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                        }
                    }
                }
            }
        }

        /**
         * Views of the other user's bubble: time, avatar, and a text part or a picture part with
         * its placeholder.
         */
        public class ItemViewHolder_1 extends RecyclerView.ViewHolder {
            public TextView tv_time;
            public TextView tv_content;
            public ImageView img_head;
            public LinearLayout layout_text;
            public LinearLayout layout_picture;
            public CardView cardview_pic;
            public ImageView img_picture;
            public LinearLayout layout_picture_noinfo;
            public TextView tv_msg_noinfo;

            public ItemViewHolder_1(View itemView) {
                super(itemView);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                tv_content = (TextView) itemView.findViewById(R.id.tv_content);
                img_head = (ImageView) itemView.findViewById(R.id.img_head);
                layout_text = (LinearLayout) itemView.findViewById(R.id.layout_text);
                layout_picture = (LinearLayout) itemView.findViewById(R.id.layout_picture);
                cardview_pic = (CardView) itemView.findViewById(R.id.cardview_pic);
                img_picture = (ImageView) itemView.findViewById(R.id.img_picture);
                layout_picture_noinfo = (LinearLayout) itemView.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = (TextView) itemView.findViewById(R.id.tv_msg_noinfo);
            }
        }

        /**
         * Views of the own bubble: the same as the other side plus the error icon and progress bar
         * for send state.
         */
        public class ItemViewHolder_2 extends RecyclerView.ViewHolder {
            public TextView tv_time;
            public TextView tv_content;
            public ImageView img_error;
            public ProgressBar progressBar;
            public ImageView img_head;
            public LinearLayout layout_text;
            public LinearLayout layout_picture;
            public CardView cardview_pic;
            public ImageView img_picture;
            public LinearLayout layout_picture_noinfo;
            public TextView tv_msg_noinfo;

            public ItemViewHolder_2(View itemView) {
                super(itemView);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                tv_content = (TextView) itemView.findViewById(R.id.tv_content);
                img_error = (ImageView) itemView.findViewById(R.id.img_error);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                img_head = (ImageView) itemView.findViewById(R.id.img_head);
                layout_text = (LinearLayout) itemView.findViewById(R.id.layout_text);
                layout_picture = (LinearLayout) itemView.findViewById(R.id.layout_picture);
                cardview_pic = (CardView) itemView.findViewById(R.id.cardview_pic);
                img_picture = (ImageView) itemView.findViewById(R.id.img_picture);
                layout_picture_noinfo = (LinearLayout) itemView.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = (TextView) itemView.findViewById(R.id.tv_msg_noinfo);
            }
        }
    }

    /**
     * Handles the three actions registered in onCreate; a null action would fail on the first
     * equals call.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A message from a user other than the one in this chat is ignored.
            if (action.equals("com.syvetor.nsaster.messagedetail")) {
                int from_id = intent.getIntExtra("from_id", 0);
                int message_id = intent.getIntExtra("message_id", 0);
                long time = intent.getLongExtra("time", 0);
                String content = intent.getStringExtra("content");
                if (from_id == user_id) {
                    // Incoming row: server id, reqId 0, type 2 for the other side, and already
                    // marked sent.
                    MessageInfoSub messageInfo = new MessageInfoSub();
                    messageInfo.id = message_id;
                    messageInfo.reqId = 0;
                    messageInfo.user_id = user_id;
                    messageInfo.type = 2;
                    messageInfo.message = content;
                    messageInfo.time = time;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date dt = new Date(time * 1000);
                    messageInfo.addtime = sdf.format(dt);
                    messageInfo.state = 1;
                    dbMessage.insertMessageInfoBySql(messageInfo);
                    messageInfoList_temp.add(0, messageInfo);
                    initData_show(messageInfoList_temp);
                    if (messageAdapter == null) {
                        messageAdapter = new MyMessageAdapter();
                        listview.setAdapter(messageAdapter);
                    } else {
                        messageAdapter.notifyDataSetChanged();
                        // Scrolls to the new last row only if the list was already at the bottom,
                        // so reading older messages is not interrupted.
                        if (MarketUtils.isSlideToBottom(listview)) {
                            listview.scrollToPosition(messageAdapter.getItemCount() - 1);
                        }
                    }
                    // With a known conv_id, only the read mark is sent; otherwise the full server
                    // query runs, which also fetches conv_id.
                    if (conv_id != 0) {
                        MarkRead();
                    } else {
                        QueryMessageInfo();
                    }
                }
            }

            if (action.equals("com.syvetor.nsaster.userpage_block_msg")) {
                // Not blocked: ask first, and block only on confirm. Already blocked: unblock
                // right away with no dialog.
                if (is_blocked == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityMessage.this);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.block_title));
                    builder.setMessage(getResources().getString(R.string.block_msg));
                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(getResources().getString(R.string.submit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BlockUser();
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();

                } else if (is_blocked == 1) {
                    UnBlockUser();
                }
            } else if (action.equals("com.syvetor.nsaster.userpage_report_msg")) {
                // Report dialog that cannot be cancelled: the submit button closes it and reports
                // only when the entered reason is not empty; otherwise the dialog stays open.
                final Dialog_Report.Builder builder = new Dialog_Report.Builder(ActivityMessage.this);
                builder.setCannel(false);
                builder.setNegativeButton(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stored in the field because ReportUser reads the reason from
                                // there.
                                reason = builder.GetReportMessage();
                                if (reason != null && !reason.equals("")) {
                                    ReportUser();
                                    dialog.dismiss();
                                }
                            }
                        });
                builder.create().show();
            }
        }
    }
}
