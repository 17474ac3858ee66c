/*
 * Runs a four-page profile setup that the user moves through in order: pick one or more of four
 * open-to options, set an age range, choose photos for a six-cell grid and a head photo, then
 * write a bio and submit. All four pages live in one layout. The step field tracks which page is
 * shown; the continue buttons move forward and PageChangeBack moves back, each with paired slide
 * animations. Choices build up in the activity's fields (dating_type, min_age and max_age,
 * pictureVec and pictureInfoVec with index_head, bio), and the age range arrives only through
 * MyBroadcastReciver. The done button encodes the photos and sends everything with
 * updateUserDetails; on success it fetches the user info, saves it, and opens ActivityMain before
 * finishing.
 */
package com.syvetor.nsaster.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.MyGridView1;
import com.syvetor.nsaster.common.PopWindow_ChoiseAgeRange;
import com.syvetor.nsaster.imagepicker.MultiImageSelectorActivity;
import com.syvetor.nsaster.model.PhotoInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;
import com.syvetor.nsaster.utils.RotateTransformation;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

/**
 * It reads token, sp, dialog_loading and layout_bottom without declaring them, so these are
 * inherited from ActivityBase or above. The top bar configured in onCreate and the
 * TopLeftButtonClick hook also come from that base.
 */
public class ActivityMoreInfo extends ActivityBase implements View.OnClickListener {

    // 布局1：你对哪种类型感兴趣？【开放（如果您对多种开放都感兴趣，您可以选择多个）】
    // 布局2：你希望你的匹配者在哪个年龄段？
    // 布局3：拍张帅照（美图）
    // 布局4：说点什么？

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Page now shown, 1 to 4. The continue cases in onClick raise it one step at a time and
     * PageChangeBack lowers it. It changes as soon as a transition starts, before the animations
     * end.
     */
    private int step = 1;

    /**
     * Once a transition ends only one page is visible: the outgoing page is set GONE at the end of
     * its animation and the incoming one VISIBLE at its start, so both show while they slide.
     */
    private LinearLayout layout_step1, layout_step2, layout_step3, layout_step4;

    /**
     * Four characters, one '0' or '1' flag per open-to option in opentoArr order, built when
     * leaving page 1; choosing the first and third options gives "1010".
     */
    private String dating_type = "";
    /**
     * Defaults for the range. The receiver also falls back to these when an extra is missing, and
     * setView_step2 shows them on page 2.
     */
    private int min_age = 18;
    private int max_age = 59;
    /**
     * Base64 texts for the six photo slots sent to the server; they stay empty until done is
     * tapped, when onClick fills them.
     */
    private String photo_1 = "", photo_2 = "", photo_3 = "", photo_4 = "", photo_5 = "", photo_6 = "";
    /**
     * Trimmed text from et_message, set only when done is tapped.
     */
    private String bio;

    /*******************************
     * 布局1 控件
     ******************************/
    private TextView tv_opento_1, tv_opento_2, tv_opento_3, tv_opento_4, tv_continue1;
    /**
     * Option texts from the connnections_open_to array. The first four label the four toggles, so
     * the array needs at least four entries or initView_step1 throws.
     */
    private String[] opentoArr;
    /**
     * Maps each option text to "0" (off) or "1" (on). The toggle cases flip it and tv_continue1
     * reads the first four in order.
     */
    private HashMap<String, String> opentoHashmap;

    /*******************************
     * 布局2 控件
     ******************************/
    private TextView tv_min_age, tv_max_age, tv_continue2;

    /*******************************
     * 布局3  控件
     ******************************/
    private ImageView img_head;
    /**
     * Custom grid whose isOnMeasure flag getView checks before binding pictures.
     */
    private MyGridView1 gridview_picture;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 2;
    /**
     * Every path the picker last returned. It is passed back to the picker as the default_list
     * extra when non-empty, and pruned by path when a grid picture is deleted.
     */
    private ArrayList<String> pictureVec;
    /**
     * Pictures whose file exists, each with its current rotation in degrees; the grid, the head
     * image and the upload all read this list.
     */
    private Vector<PhotoInfo> pictureInfoVec;
    private ImagePublishAdapter myadapter;
    /**
     * Position in pictureInfoVec of the head photo: highlighted in the grid, drawn round in
     * img_head and uploaded as photo_1. Every writer keeps it inside the list or at 0.
     */
    private int index_head = 0;
    private TextView tv_continue3;

    /*******************************
     * 布局4  控件
     ******************************/
    private EditText et_message;
    private TextView tv_done;

    /**
     * Screen width in pixels, read in onCreate before initView so the adapter constructor can size
     * the grid cells from it.
     */
    private int ScreenWidth;
    /*******************************
     * 广播
     ******************************/
    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the age range action is handled; missing min or max extras fall back to 18 and
            // 59.
            if (intent.getAction().equals("com.syvetor.nsaster.choiseagerange")) {
                min_age = intent.getIntExtra("min", 18);
                max_age = intent.getIntExtra("max", 59);
                setView_step2();
            }
        }
    }

    /**
     * Created and registered in onCreate; onDestroy unregisters this same instance.
     */
    private MyBroadcastReciver myReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android needs window features requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_moreinfo);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.layout);
        // Hands the layout to the base class, then hides all four top bar buttons; the back button
        // only appears once page 2 is reached.
        SetContentLayout(container);
        super.showTopLayout(true);
        super.showTitleOrImage(0);
        super.SetIsShowLeftButton(false);
        super.SetIsShowLeftTextview(false);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);

        super.onCreate(savedInstanceState);

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.nsaster.choiseagerange");
        AndroidUtils.registerOwnReceiver(this, myReceiver, intentFilter);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        // Both lists are created before initView, since the adapter set there reads pictureInfoVec
        // when the grid is drawn and the item listener reads its size.
        pictureVec = new ArrayList<>();
        pictureInfoVec = new Vector<>();

        initView();

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initView() {

        /*******************************
         * 布局1
         ******************************/
        layout_step1 = (LinearLayout) findViewById(R.id.layout_step1);
        tv_opento_1 = (TextView) findViewById(R.id.tv_opento_1);
        tv_opento_2 = (TextView) findViewById(R.id.tv_opento_2);
        tv_opento_3 = (TextView) findViewById(R.id.tv_opento_3);
        tv_opento_4 = (TextView) findViewById(R.id.tv_opento_4);
        tv_continue1 = (TextView) findViewById(R.id.tv_continue1);

        tv_opento_1.setOnClickListener(this);
        tv_opento_2.setOnClickListener(this);
        tv_opento_3.setOnClickListener(this);
        tv_opento_4.setOnClickListener(this);
        tv_continue1.setOnClickListener(this);

        // Runs after the four toggles are found, because it writes their labels.
        initView_step1();

        /*******************************
         * 布局2
         ******************************/
        layout_step2 = (LinearLayout) findViewById(R.id.layout_step2);
        tv_min_age = (TextView) findViewById(R.id.tv_min_age);
        tv_max_age = (TextView) findViewById(R.id.tv_max_age);
        tv_continue2 = (TextView) findViewById(R.id.tv_continue2);

        tv_min_age.setOnClickListener(this);
        tv_max_age.setOnClickListener(this);
        tv_continue2.setOnClickListener(this);

        // Shows the default range 18 to 59 until the receiver changes it.
        setView_step2();

        /*******************************
         * 布局3
         ******************************/
        layout_step3 = (LinearLayout) findViewById(R.id.layout_step3);
        img_head = (ImageView) findViewById(R.id.img_head);
        gridview_picture = (MyGridView1) findViewById(R.id.gridview_picture);
        tv_continue3 = (TextView) findViewById(R.id.tv_continue3);

        // The adapter reads ScreenWidth in its constructor, so it must be built after onCreate
        // sets that width.
        myadapter = new ImagePublishAdapter(this);
        gridview_picture.setAdapter(myadapter);

        img_head.setOnClickListener(this);
        tv_continue3.setOnClickListener(this);

        gridview_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the number of shown pictures are empty cells, so a tap
                // there opens the picker; a tap on a picture makes it the head photo.
                if (position >= pictureInfoVec.size()) {
                    pickPictureWithPermission();
                } else {
                    // notifyDataSetChanged moves the blue highlight to the tapped cell, and
                    // setView_head redraws the round head image from it.
                    index_head = position;
                    myadapter.notifyDataSetChanged();
                    setView_head();
                }
            }
        });

        // Every picker launch disables tv_continue3; the next layout pass of the grid enables it
        // again.
        gridview_picture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                tv_continue3.setEnabled(true);
            }
        });

        /*******************************
         * 布局4
         ******************************/
        layout_step4 = (LinearLayout) findViewById(R.id.layout_step4);
        et_message = (EditText) findViewById(R.id.et_message);
        tv_done = (TextView) findViewById(R.id.tv_done);

        tv_done.setOnClickListener(this);

        et_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the button's look changes here. tv_done stays tappable, and onClick trims
                // and checks the text itself, so "   " gets the active background yet is still
                // refused as empty.
                if (s.toString().equals("")) {
                    tv_done.setBackgroundResource(R.drawable.gray_bg);
                } else {
                    tv_done.setBackgroundResource(R.drawable.joinus_bg);
                }
            }
        });

    }

    /**
     * On Android 6.0 and later without READ_EXTERNAL_STORAGE, this only asks for the permission
     * and returns; the picker then opens from onRequestPermissionsResult if it is granted. Older
     * versions, and a permission already held, open the picker at once.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void pickPictureWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_PERMISSIONS);
                return;
            } else {
                tv_continue3.setEnabled(false);
                Intent intent = new Intent(this, MultiImageSelectorActivity.class);
                // The current paths go along only when there are some, so a first launch carries
                // no default_list extra.
                if (pictureVec != null && pictureVec.size() > 0)
                    intent.putExtra("default_list", pictureVec);
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        } else {
            tv_continue3.setEnabled(false);
            Intent intent = new Intent(this, MultiImageSelectorActivity.class);
            if (pictureVec != null && pictureVec.size() > 0)
                intent.putExtra("default_list", pictureVec);
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    /********************************************************************************************
     *
     * 数据处理
     * 
     */


    /**
     * 初始化布局1数据
     */
    private void initView_step1() {
        // Every option starts at "0", so page 1 opens with nothing chosen and tv_continue1 does
        // nothing until a toggle is tapped.
        opentoArr = getResources().getStringArray(R.array.connnections_open_to);
        opentoHashmap = new HashMap<>();
        for (int i = 0; i < opentoArr.length; i++) {
            opentoHashmap.put(opentoArr[i], "0");
        }
        tv_opento_1.setText(opentoArr[0]);
        tv_opento_2.setText(opentoArr[1]);
        tv_opento_3.setText(opentoArr[2]);
        tv_opento_4.setText(opentoArr[3]);
    }

    /**
     * 初始化布局2 数据
     */
    private void setView_step2() {
        // Appending "" turns the int into text; a plain int passed to setText would be read as a
        // string resource id.
        tv_min_age.setText(min_age + "");
        tv_max_age.setText(max_age + "");
    }

    /**
     * Draws the head photo as a circle, rotated by its stored degree, from the file at index_head
     * in pictureInfoVec; with no pictures it shows the camera icon. It relies on index_head being
     * inside the list, which the delete handler and onActivityResult keep.
     */
    private void setView_head() {
        if (pictureInfoVec != null && pictureInfoVec.size() > 0) {
            PhotoInfo model = pictureInfoVec.get(index_head);
            String path = model.url;
            File file = new File(path);
            Picasso.with(this)
                    .load(file)
                    .rotate(model.degree)
                    .placeholder(R.mipmap.camera)
                    .transform(new CircleTransform())
                    .into(img_head);
        } else {
            img_head.setImageResource(R.mipmap.camera);
        }
    }


    /**
     * 打开弹出窗口 选择区间年龄
     */
    private void openChoiseAgeRange() {
        // Opens the popup preset to the current range; min_age and max_age change only in
        // MyBroadcastReciver, which also refreshes the labels.
        PopWindow_ChoiseAgeRange pop = new PopWindow_ChoiseAgeRange(this, min_age, max_age);
        pop.showPopupWindow(layout_bottom);
    }

    /*********************************************************************
     *
     * API处理
     *
     */

    /**
     * 更新用户详细信息
     */
    private void UpdateUserDetails() {
        // The loading dialog is closed in both callbacks below.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        // Sends the dating flags, age range, bio, picture count and the six encoded photos. Slots
        // without a picture are sent as "".
        ApiClient.getApiService().updateUserDetails(token, dating_type, min_age, max_age, bio, pictureInfoVec.size(), photo_1, photo_2, photo_3, photo_4, photo_5, photo_6).enqueue(new BaseCallback<Void>() {
            // On success the button is made tappable again and the profile is reloaded; the page
            // is left only after GetUserInfo succeeds.
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                tv_done.setClickable(true);
                GetUserInfo();
            }

            // On failure the button is freed so the user can try again, then BaseCallback's own
            // failure handling runs.
            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                tv_done.setClickable(true);
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void GetUserInfo() {

        // Only success is handled here; on failure BaseCallback's default handling runs and the
        // user stays on page 4 with done tappable again.
        ApiClient.getApiService().getUserInfo(token, 0, 0).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo userInfo) {
                // The fetched user is saved with MarketUtils.SaveUserInfo through sp before
                // ActivityMain is started.
                MarketUtils.SaveUserInfo(sp, userInfo);

                // 进入主界面
                Intent intent = new Intent(ActivityMoreInfo.this, ActivityMain.class);
                startActivity(intent);

                // 退出这个界面
                ActivityMoreInfo.this.finish();
            }
        });
    }

    /*****************************************************************************
     * 
     *  按钮事件处理
     * 
     */


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_done:
                // Blocks repeat taps while the upload runs; the empty-bio branch and both
                // UpdateUserDetails callbacks make it tappable again.
                tv_done.setClickable(false);

                bio = et_message.getEditableText().toString().trim();
                if (bio.equals("")) {
                    tv_done.setClickable(true);
                    Toast.makeText(this, getResources().getString(R.string.reg_bio_empty_tip), Toast.LENGTH_SHORT).show();
                } else {
                    // Fills photo_1 to photo_6 with the base64 text from MarketUtils, the head
                    // photo first (the server's main photo), then the rest in list order, using
                    // each picture's stored rotation. Pictures past the sixth are not encoded, but
                    // the count sent is still pictureInfoVec.size(). Slots past the last picture
                    // are emptied, so a shorter list sent again leaves no earlier photo in them.
                    photo_1 = photo_2 = photo_3 = photo_4 = photo_5 = photo_6 = "";
                    for (int i = 0; i < pictureInfoVec.size(); i++) {
                        // When i is 0 the head is taken; later slots take the others in order,
                        // shifted past the head. With four pictures and index_head 2: i = 0 gives
                        // 2, i = 1 gives 0, i = 2 gives 1, i = 3 gives 3, so the head is never
                        // sent twice.
                        PhotoInfo model = pictureInfoVec.get(i == 0 ? index_head : i <= index_head ? i - 1 : i);
                        if (i == 0) {
                            photo_1 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                        } else if (i == 1) {
                            photo_2 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                        } else if (i == 2) {
                            photo_3 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                        } else if (i == 3) {
                            photo_4 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                        } else if (i == 4) {
                            photo_5 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                        } else if (i == 5) {
                            photo_6 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                        }
                    }

                    // 更新信息
                    UpdateUserDetails();
                }
                break;
            // Each of the four toggle cases flips its option's flag between "0" and "1" and swaps
            // the text colour and background to match; several may be on at once.
            case R.id.tv_opento_1:
                if (opentoHashmap.get(opentoArr[0]).equals("0")) {
                    opentoHashmap.put(opentoArr[0], "1");
                    tv_opento_1.setTextColor(getResources().getColor(R.color.white));
                    tv_opento_1.setBackgroundResource(R.drawable.xuanzhong_green_bg);
                } else {
                    opentoHashmap.put(opentoArr[0], "0");
                    tv_opento_1.setTextColor(getResources().getColor(R.color.textcolor_black));
                    tv_opento_1.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
                }
                break;
            case R.id.tv_opento_2:
                if (opentoHashmap.get(opentoArr[1]).equals("0")) {
                    opentoHashmap.put(opentoArr[1], "1");
                    tv_opento_2.setTextColor(getResources().getColor(R.color.white));
                    tv_opento_2.setBackgroundResource(R.drawable.xuanzhong_green_bg);
                } else {
                    opentoHashmap.put(opentoArr[1], "0");
                    tv_opento_2.setTextColor(getResources().getColor(R.color.textcolor_black));
                    tv_opento_2.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
                }
                break;
            case R.id.tv_opento_3:
                if (opentoHashmap.get(opentoArr[2]).equals("0")) {
                    opentoHashmap.put(opentoArr[2], "1");
                    tv_opento_3.setTextColor(getResources().getColor(R.color.white));
                    tv_opento_3.setBackgroundResource(R.drawable.xuanzhong_green_bg);
                } else {
                    opentoHashmap.put(opentoArr[2], "0");
                    tv_opento_3.setTextColor(getResources().getColor(R.color.textcolor_black));
                    tv_opento_3.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
                }
                break;
            case R.id.tv_opento_4:
                if (opentoHashmap.get(opentoArr[3]).equals("0")) {
                    opentoHashmap.put(opentoArr[3], "1");
                    tv_opento_4.setTextColor(getResources().getColor(R.color.white));
                    tv_opento_4.setBackgroundResource(R.drawable.xuanzhong_green_bg);
                } else {
                    opentoHashmap.put(opentoArr[3], "0");
                    tv_opento_4.setTextColor(getResources().getColor(R.color.textcolor_black));
                    tv_opento_4.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
                }
                break;
            case R.id.tv_continue1:
                // Joins the four flags in option order, so any selection moves on. With none
                // chosen the string is "0000" and the page stays as it is, with no message.
                dating_type = opentoHashmap.get(opentoArr[0]) + opentoHashmap.get(opentoArr[1]) + opentoHashmap.get(opentoArr[2]) + opentoHashmap.get(opentoArr[3]);
                if (dating_type.equals("0000")) {
                } else {
                    step = 2;
                    // The top-left back button and text show from page 2 on; PageChangeBack hides
                    // them again on the way back to page 1.
                    super.ShowLeftButtonSetBG(true, R.mipmap.btn_back);
                    super.ShowLeftTextviewSetStr(true, getResources().getString(R.string.back));

                    // Page 1 slides out to the left and goes GONE when done, while page 2 becomes
                    // VISIBLE as its slide-in starts. The later forward steps repeat this pattern
                    // with the next pair of pages.
                    Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.layout_leftout);
                    LinearInterpolator lin1 = new LinearInterpolator();
                    anim1.setInterpolator(lin1);
                    layout_step1.startAnimation(anim1);
                    anim1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            layout_step1.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.layout_rightin);
                    LinearInterpolator lin2 = new LinearInterpolator();
                    anim2.setInterpolator(lin2);
                    layout_step2.startAnimation(anim2);
                    anim2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            layout_step2.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                break;
            // Both age labels open the same popup for the whole range.
            case R.id.tv_min_age:
                openChoiseAgeRange();
                break;
            case R.id.tv_max_age:
                openChoiseAgeRange();
                break;
            case R.id.tv_continue2:
                // Any range is accepted; nothing is checked before moving to page 3.
                step = 3;

                Animation anim3 = AnimationUtils.loadAnimation(this, R.anim.layout_leftout);
                LinearInterpolator lin3 = new LinearInterpolator();
                anim3.setInterpolator(lin3);
                layout_step2.startAnimation(anim3);
                anim3.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layout_step2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                Animation anim4 = AnimationUtils.loadAnimation(this, R.anim.layout_rightin);
                LinearInterpolator lin4 = new LinearInterpolator();
                anim4.setInterpolator(lin4);
                layout_step3.startAnimation(anim4);
                anim4.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        layout_step3.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            case R.id.img_head:
                // Tapping the head image opens the picker directly, without the permission check
                // that pickPictureWithPermission makes for empty grid cells.
                tv_continue3.setEnabled(false);
                Intent intent = new Intent(this, MultiImageSelectorActivity.class);
                if (pictureVec != null && pictureVec.size() > 0)
                    intent.putExtra("default_list", pictureVec);
                startActivityForResult(intent, REQUEST_IMAGE);
                break;
            case R.id.tv_continue3:
                // Step 4 needs at least one shown picture; otherwise a toast is shown and the flow
                // stays on step 3.
                if(pictureInfoVec!=null && pictureInfoVec.size()>0){
                    step = 4;
                    Animation anim5 = AnimationUtils.loadAnimation(this, R.anim.layout_leftout);
                    LinearInterpolator lin5 = new LinearInterpolator();
                    anim5.setInterpolator(lin5);
                    layout_step3.startAnimation(anim5);
                    anim5.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            layout_step3.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    Animation anim6 = AnimationUtils.loadAnimation(this, R.anim.layout_rightin);
                    LinearInterpolator lin6 = new LinearInterpolator();
                    anim6.setInterpolator(lin6);
                    layout_step4.startAnimation(anim6);
                    anim6.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            layout_step4.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }else{
                    Toast.makeText(this, getResources().getString(R.string.reg_picture_empty_tip), Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;

        }
    }

    // 点击返回按钮，页面回退一页
    private void PageChangeBack() {
        // Goes back one page with the reverse slides: the earlier page comes in from the left and
        // becomes VISIBLE at the start, and the later page slides out right and goes GONE at the
        // end. On page 1 nothing happens, and because onKeyDown still reports the back key as
        // handled, that key never closes this activity.
        if (step == 2) {
            step = 1;
            // Page 1 has no earlier page, so the back button and text are hidden.
            super.ShowLeftButtonSetBG(false, 0);
            super.ShowLeftTextviewSetStr(false, "");

            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.layout_leftin);
            LinearInterpolator lin1 = new LinearInterpolator();
            anim1.setInterpolator(lin1);
            layout_step1.startAnimation(anim1);
            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    layout_step1.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.layout_rightout);
            LinearInterpolator lin2 = new LinearInterpolator();
            anim2.setInterpolator(lin2);
            layout_step2.startAnimation(anim2);
            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout_step2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if (step == 3) {
            // The chosen range is kept, so going back and forward again shows the same values.
            step = 2;

            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.layout_leftin);
            LinearInterpolator lin1 = new LinearInterpolator();
            anim1.setInterpolator(lin1);
            layout_step2.startAnimation(anim1);
            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    layout_step2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            
            Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.layout_rightout);
            LinearInterpolator lin2 = new LinearInterpolator();
            anim2.setInterpolator(lin2);
            layout_step3.startAnimation(anim2);
            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout_step3.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }else if(step == 4){
            // Coming back from page 4 keeps the typed text and the pictures; nothing is reset.
            step = 3;

            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.layout_leftin);
            LinearInterpolator lin1 = new LinearInterpolator();
            anim1.setInterpolator(lin1);
            layout_step3.startAnimation(anim1);
            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    layout_step3.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.layout_rightout);
            LinearInterpolator lin2 = new LinearInterpolator();
            anim2.setInterpolator(lin2);
            layout_step4.startAnimation(anim2);
            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout_step4.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public void TopLeftButtonClick() {
        // The top-left button and the back key share the same one-page-back handling.
        PageChangeBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Only the back key is taken over; other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                PageChangeBack();
                handled = true;
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request code leaves both lists and index_head as they
        // were.
        super.onActivityResult(requestCode, resultCode, data);
        // 照片选择成功
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // pictureVec keeps every path the picker returns, while pictureInfoVec gets only those
            // whose file exists. The two lists are rebuilt together here, and index_head goes back
            // to the first picture when it is past the new list.
            pictureVec = data.getStringArrayListExtra("select_result");
            pictureInfoVec = new Vector<>();
            for (int i = 0; i < pictureVec.size(); i++) {

                PhotoInfo model = new PhotoInfo();

                String path = pictureVec.get(i);
                File mFile = new File(path);
                //若该文件存在
                if (mFile.exists()) {
                    // This degree, from MarketUtils.getBitmapDegree, is the starting rotation that
                    // the grid's rotate buttons then change.
                    int degree = MarketUtils.getBitmapDegree(path);

                    model.url = path;
                    model.degree = degree;
                    pictureInfoVec.add(model);
                }
            }

            if (index_head >= pictureInfoVec.size()) {
                index_head = 0;
            }
            // The grid refreshes first, then the head image is redrawn from the possibly reset
            // index_head.
            myadapter.notifyDataSetChanged();
            setView_head();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only a grant opens the picker. A refusal or a cancelled request (no results)
                // does nothing, and the user can tap an empty cell again to ask once more.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted

                    tv_continue3.setEnabled(false);

                    // Opens the picker the same way as the other two launch points, with the
                    // current paths as default_list.
                    Intent intent = new Intent(this, MultiImageSelectorActivity.class);
                    if (pictureVec != null && pictureVec.size() > 0)
                        intent.putExtra("default_list", pictureVec);
                    startActivityForResult(intent, REQUEST_IMAGE);

                }
                break;
            default:
                break;
        }
    }

    // 照片上传适配器
    public class ImagePublishAdapter extends BaseAdapter {
        private LayoutInflater _mInflater;
        private Context mContext;
        private int tempH = 0;
        private int tempH_1 = 0;
        private int imageMargin = 0;

        /**
         * Reassigned on every getView call to the holder of the cell being drawn.
         */
        private myHolder holder = new myHolder();

        public ImagePublishAdapter(Context context) {
            this._mInflater = LayoutInflater.from(ActivityMoreInfo.this);
            mContext = context;

            // Cell side for three equal columns after 60 dp of space; the image is 4 dp smaller,
            // with a 2 dp margin all round. Example: a 1080 px screen at 3 px per dp gives (1080 -
            // 180) / 3 = 300 px cells, 288 px images and 6 px margins.
            tempH = (ScreenWidth-MarketUtils.dip2px(mContext, 60.0F))/3;
            tempH_1 = tempH-MarketUtils.dip2px(mContext, 4.0F);
            imageMargin = MarketUtils.dip2px(mContext, 2.0F);
        }

        @Override
        public int getCount() {
            // Always six cells, matching the six uploaded photo slots.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no data of their own; getView reads pictureInfoVec by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each cell view is inflated once and then recycled, with its child views kept in the
            // tag.
            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_add_picture, null);

                holder = new myHolder();
                holder.cardview = (CardView)convertView.findViewById(R.id.cardview);
                holder.item_image = (ImageView) convertView.findViewById(R.id.item_image);
                holder.item_image_del = (ImageView) convertView.findViewById(R.id.item_image_del);

                holder.layout_rotate = (RelativeLayout) convertView.findViewById(R.id.layout_rotate);
                holder.img_rotate_left = (ImageView) convertView.findViewById(R.id.img_rotate_left);
                holder.img_rotate_right = (ImageView) convertView.findViewById(R.id.img_rotate_right);


                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempH, tempH);
            holder.cardview.setLayoutParams(params);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempH_1, tempH_1);
            params1.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
            holder.item_image.setLayoutParams(params1);

            // The blue border marks the head cell; with no pictures index_head is 0, so the first
            // add cell carries it.
            if(index_head == position){
                holder.cardview.setBackgroundResource(R.drawable.bg_yuanjiao_blue);
            }else{
                holder.cardview.setBackgroundResource(R.drawable.bk_white_tc_white_bg);
            }

            // 刷新完成
            //判断是否是点击添加图片的位置
            if (!((MyGridView1) parent).isOnMeasure) {
                // This binding runs only while the grid's isOnMeasure flag is false. With three
                // pictures, positions 0 to 2 show them and positions 3 to 5 show the add icon.
                if (position <= pictureInfoVec.size() - 1) {
                    holder.item_image_del.setVisibility(View.VISIBLE);
                    holder.layout_rotate.setVisibility(View.VISIBLE);

                    final String path = pictureInfoVec.get(position).url;

                    File file = new File(path);
                    int degree = 0;
                    // The degree is looked up by path, taking the first entry with that path.
                    for (int i = 0; i < pictureInfoVec.size(); i++) {
                        PhotoInfo model = pictureInfoVec.get(i);
                        if (model.url.equals(path)) {
                            degree = model.degree;
                            break;
                        }
                    }
                    // Glide draws the file rotated by that degree, showing the add icon until it
                    // loads.
                    Glide.with(mContext)
                            .load(file)
                            .placeholder(R.mipmap.add_pic)
                            .transform(new RotateTransformation(mContext, degree))
                            .into(holder.item_image);

                    // Listeners are set again on each bind, so they capture this cell's current
                    // path and position. Each tap turns the picture's degree by 90 without
                    // wrapping, so it may pass 360 or go below 0; the grid and head image are then
                    // redrawn.
                    holder.img_rotate_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < pictureInfoVec.size(); i++) {
                                PhotoInfo model = pictureInfoVec.get(i);
                                if (model.url.equals(path)) {
                                    model.degree += 90;
                                    break;
                                }
                            }
                            myadapter.notifyDataSetChanged();
                            setView_head();
                        }
                    });

                    holder.img_rotate_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < pictureInfoVec.size(); i++) {
                                PhotoInfo model = pictureInfoVec.get(i);
                                if (model.url.equals(path)) {
                                    model.degree -= 90;
                                    break;
                                }
                            }
                            myadapter.notifyDataSetChanged();
                            setView_head();
                        }
                    });

                    holder.item_image_del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes by path from both lists, as pictureVec also keeps the paths
                            // of missing files and its positions may differ from the grid's.
                            pictureVec.remove(path);
                            // Entries with this path are removed from pictureInfoVec.
                            for (int i = 0; i < pictureInfoVec.size(); i++) {
                                PhotoInfo model = pictureInfoVec.get(i);
                                if (model.url.equals(path)) {
                                    pictureInfoVec.remove(model);
                                }
                            }


                            // Keeps the head on the same picture where it can: deleting the head
                            // moves it to 0, deleting an earlier picture shifts it down by one,
                            // and deleting a later one leaves it alone. For example, with the head
                            // at 3, deleting position 1 makes it 2.
                            if(position == index_head){
                                index_head = 0;
                            }else if(position < index_head){
                                index_head = index_head-1;
                            }

                            myadapter.notifyDataSetChanged();
                            setView_head();
                        }
                    });

                } else {
                    // Empty cells hide the delete button and the rotate bar and show the add icon;
                    // a tap on them reaches the grid's item listener, which opens the picker.
                    holder.item_image_del.setVisibility(View.GONE);
                    holder.layout_rotate.setVisibility(View.INVISIBLE);

                    holder.item_image.setImageResource(R.mipmap.add_pic);
                }
            }

            return convertView;
        }

        /**
         * Child views of one cell, stored as its tag so recycled cells skip findViewById.
         */
        public class myHolder {
            public CardView cardview;
            public ImageView item_image;
            public ImageView item_image_del;

            public RelativeLayout layout_rotate;
            public ImageView img_rotate_left;
            public ImageView img_rotate_right;
        }
    }

}
