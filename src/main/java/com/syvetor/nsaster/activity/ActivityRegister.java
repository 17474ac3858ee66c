/*
 * A three-step sign-up screen. Step one takes two single-choice answers from dialogs. Step two
 * turns three toggles into one coded preference. Step three gathers nickname, location, birthday,
 * email and password, then submits them through the API client. The step field and sliding panel
 * animations track which panel is showing, and the back key and top-left button walk backward
 * through PageChangeBack. Location runs from the last known fix to a reverse-geocoding HTTP
 * request, then to parsed country, state and city names, a broadcast, and a lookup that returns
 * LocationInfo ids; most failures fall back to the area picker popup, which reports its choice
 * through a second broadcast.
 */
package com.syvetor.nsaster.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_DanXuan;
import com.syvetor.nsaster.common.HttpUtil;
import com.syvetor.nsaster.common.PopWindow_ChoiseArea;
import com.syvetor.nsaster.model.LocationInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.MarketUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One onClick serves every clickable view on all three panels and dispatches on the view id. The
 * activity also registers an inner receiver for the two location broadcasts.
 */
public class ActivityRegister extends ActivityBase implements View.OnClickListener{

    /**
     * Step-one panel: its two rows open the choice dialogs, and tv_continue1 validates them and
     * slides to step two.
     */
    private LinearLayout layout_step1;
    private RelativeLayout layout_xingbie;
    private TextView tv_xingbie;
    private RelativeLayout layout_xingquxiang;
    private TextView tv_xingquxiang;
    private TextView tv_continue1;

    /**
     * Step-two panel: the three option views are toggles backed by looking_for_genderHM, and
     * tv_continue2 turns them into looking_for_gender.
     */
    private LinearLayout layout_step2;
    private TextView tv_find_men;
    private TextView tv_find_women;
    private TextView tv_find_couple;
    private TextView tv_continue2;

    /**
     * Step-three panel: text inputs plus views that open the area picker, the date picker and two
     * web pages, and the submit view tv_signup.
     */
    private LinearLayout layout_step3;
    private EditText et_nickname;
    private TextView tv_location;
    private TextView tv_birthday;
    private EditText et_email;
    private EditText et_password;
    private TextView tv_signup;
    private TextView tv_yonghuxieyi;
    private TextView tv_yonghuyinsi;

    /**
     * Display size read once in onCreate and passed to each PopWindow_ChoiseArea the activity
     * creates.
     */
    private int ScreenWidth;
    private int ScreenHeight;

    /**
     * Maps each of the three option labels from R.array.looking_for_gender to 0 (off) or 1 (on).
     * The labels themselves are the keys, and looking_for_genderArr keeps them in index order 0,
     * 1, 2.
     */
    private HashMap<String,Integer> looking_for_genderHM;
    private String[] looking_for_genderArr;

    /**
     * Short names parsed from the geocoding response and passed to locationLookup. They stay null
     * until a response is parsed, and a later parse overwrites only the parts it finds.
     */
    private String currCountry;
    private String currState;
    private String currCity;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts only while
     * the activity exists.
     */
    private MyBroadcastReciver myReceiver;

    /**
     * Null until the lookup succeeds or the picker broadcasts a choice. Sign-up refuses to proceed
     * while it is null, and a failed lookup resets it to null.
     */
    private LocationInfo locationInfo;
    /**
     * Ids copied from locationInfo at submit time. State and city fall back to "0" when absent;
     * country_id is only assigned when a country exists.
     */
    private String country_id;
    private String state_id;
    private String city_id;

    /**
     * Set only when a last known fix is read. They are sent to createUser as they are, so they may
     * be null if the location came from the picker alone.
     */
    private String latitude;
    private String longitude;

    /**
     * Current panel, from 1 to 3. It is changed before each transition animation starts, so a
     * quick second back press already sees the new step.
     */
    private int step = 1;
    /**
     * tv_continue1 treats 0 as "not chosen yet" for both of these fields. Each is overwritten with
     * the index reported by the choice dialog.
     */
    private int gender = 0;
    private int sexuality = 0;

    /**
     * Coded combination of the three step-two toggles, from 0 to 7, where 0 means nothing
     * selected; GetLookingForGender computes it.
     */
    private int looking_for_gender = 0;

    /**
     * The birth field stays empty until the date listener fills it, and sign-up rejects it while
     * it is empty. The other three fields are read from their inputs only at submit time.
     */
    private String nickname = "";
    private String birth = "";
    private String email = "";
    private String password = "";
    /**
     * The English locale keeps the digits in the yyyy-MM-dd string as ASCII whatever the device
     * locale is.
     */
    DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Starts at the current moment and then holds the last picked date, which also seeds the date
     * picker the next time it opens.
     */
    Calendar dateAndTime = Calendar.getInstance(Locale.ENGLISH);

    /**
     * Writes the picked date into dateAndTime, formats it into birth, and shows it. For example, a
     * pick of year 2000, monthOfYear 0 and day 5 gives "2000-01-05", because Calendar months count
     * from zero.
     */
    DatePickerDialog.OnDateSetListener d_start = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            birth = fmtDate.format(dateAndTime.getTime());
            tv_birthday.setText(birth);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature to run before any content is set, so this line
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);
        super.showTitleOrImage(0);
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);   //设置左按钮
        super.SetIsShowLeftTextview(true); //显示左侧文本
        super.SetLeftTextviewStr(getResources().getString(R.string.welcome));
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);
        super.onCreate(savedInstanceState);

        // One receiver handles both actions: the getlocation broadcast from
        // sendLocationAdressRequest and the choiselocation broadcast that carries a picked
        // LocationInfo.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter_getlocation = new IntentFilter();
        intentFilter_getlocation.addAction("com.syvetor.nsaster.getlocation");
        intentFilter_getlocation.addAction("com.syvetor.nsaster.choiselocation");
        AndroidUtils.registerOwnReceiver(this, myReceiver, intentFilter_getlocation);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        // Runs after super.onCreate and setContentView, so every findViewById in initView resolves
        // against the inflated layout.
        initView();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * Looks up the views of all three panels and wires each clickable one to this activity's
     * onClick.
     */
    private void initView()
    {
        layout_step1 = (LinearLayout)findViewById(R.id.layout_step1);
        layout_xingbie = (RelativeLayout)findViewById(R.id.layout_xingbie);
        tv_xingbie = (TextView)findViewById(R.id.tv_xingbie);
        layout_xingquxiang = (RelativeLayout)findViewById(R.id.layout_xingquxiang);
        tv_xingquxiang = (TextView)findViewById(R.id.tv_xingquxiang);
        tv_continue1 = (TextView)findViewById(R.id.tv_continue1);

        layout_xingbie.setOnClickListener(this);
        layout_xingquxiang.setOnClickListener(this);
        tv_continue1.setOnClickListener(this);

        layout_step2 = (LinearLayout)findViewById(R.id.layout_step2);
        tv_find_men = (TextView)findViewById(R.id.tv_find_men);
        tv_find_women = (TextView)findViewById(R.id.tv_find_women);
        tv_find_couple = (TextView)findViewById(R.id.tv_find_couple);
        tv_continue2 = (TextView)findViewById(R.id.tv_continue2);

        // Creates the toggle map before the step-two listeners are attached. Those click handlers
        // read the map and would fail if it did not exist yet.
        init_step2();

        tv_find_men.setOnClickListener(this);
        tv_find_women.setOnClickListener(this);
        tv_find_couple.setOnClickListener(this);
        tv_continue2.setOnClickListener(this);

        layout_step3 = (LinearLayout)findViewById(R.id.layout_step3);
        et_nickname = (EditText)findViewById(R.id.et_nickname);
        tv_location = (TextView)findViewById(R.id.tv_location);
        tv_birthday = (TextView)findViewById(R.id.tv_birthday);
        et_email = (EditText)findViewById(R.id.et_email);
        et_password = (EditText)findViewById(R.id.et_password);
        tv_signup = (TextView)findViewById(R.id.tv_signup);
        tv_yonghuxieyi = (TextView)findViewById(R.id.tv_yonghuxieyi);
        tv_yonghuyinsi = (TextView)findViewById(R.id.tv_yonghuyinsi);

        tv_location.setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
        tv_signup.setOnClickListener(this);
        tv_yonghuxieyi.setOnClickListener(this);
        tv_yonghuyinsi.setOnClickListener(this);
    }

    /**
     * Labels the three option views from the string array and puts every label in the map at 0, so
     * all three start unselected. The array needs at least three entries.
     */
    private void init_step2()
    {
        looking_for_genderArr = getResources().getStringArray(R.array.looking_for_gender);
        tv_find_men.setText(looking_for_genderArr[0]);
        tv_find_women.setText(looking_for_genderArr[1]);
        tv_find_couple.setText(looking_for_genderArr[2]);

        looking_for_genderHM = new HashMap<String, Integer>();
        looking_for_genderHM.put(looking_for_genderArr[0], 0);
        looking_for_genderHM.put(looking_for_genderArr[1], 0);
        looking_for_genderHM.put(looking_for_genderArr[2], 0);
    }

    /**
     * Repaints the three option views from the map: a value of 0 gets the gray-bordered white
     * background with black text, and any other value gets the green background with white text.
     * It is called after each toggle.
     */
    private void setView_step2()
    {
        if (looking_for_genderHM.get(looking_for_genderArr[0]) == 0){
            tv_find_men.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
            tv_find_men.setTextColor(getResources().getColor(R.color.textcolor_black));
        }else{
            tv_find_men.setTextColor(getResources().getColor(R.color.white));
            tv_find_men.setBackgroundResource(R.drawable.xuanzhong_green_bg);
        }
        if (looking_for_genderHM.get(looking_for_genderArr[1]) == 0){
            tv_find_women.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
            tv_find_women.setTextColor(getResources().getColor(R.color.textcolor_black));
        }else{
            tv_find_women.setTextColor(getResources().getColor(R.color.white));
            tv_find_women.setBackgroundResource(R.drawable.xuanzhong_green_bg);
        }
        if (looking_for_genderHM.get(looking_for_genderArr[2]) == 0){
            tv_find_couple.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
            tv_find_couple.setTextColor(getResources().getColor(R.color.textcolor_black));
        }else{
            tv_find_couple.setTextColor(getResources().getColor(R.color.white));
            tv_find_couple.setBackgroundResource(R.drawable.xuanzhong_green_bg);
        }
    }

    /**
     * Reads the three toggles as bits and maps each combination to a code. Men alone gives 1,
     * women 2, couples 3, men with women 4, women with couples 5, men with couples 6, and all
     * three 7. Only the value 1 counts as on, so for example men and couples on with women off
     * gives 6, and all three off gives 0.
     */
    private void GetLookingForGender()
    {
        int tempMen = 0;
        int tempWomen = 0;
        int tempCouples = 0;
        if (looking_for_genderHM.get(looking_for_genderArr[0]) == 1){
            tempMen = 1;
        }
        if (looking_for_genderHM.get(looking_for_genderArr[1]) == 1){
            tempWomen = 1;
        }
        if (looking_for_genderHM.get(looking_for_genderArr[2]) == 1){
            tempCouples = 1;
        }

        if (tempMen == 1 && tempWomen == 0 && tempCouples == 0){
            looking_for_gender = 1;
        }else if (tempMen == 0 && tempWomen == 1 && tempCouples == 0){
            looking_for_gender = 2;
        }else if (tempMen == 0 && tempWomen == 0 && tempCouples == 1){
            looking_for_gender = 3;
        }else if (tempMen == 1 && tempWomen == 1 && tempCouples == 0){
            looking_for_gender = 4;
        }else if (tempMen == 0 && tempWomen == 1 && tempCouples == 1){
            looking_for_gender = 5;
        }else if (tempMen == 1 && tempWomen == 0 && tempCouples == 1){
            looking_for_gender = 6;
        }else if (tempMen == 1 && tempWomen == 1 && tempCouples == 1){
            looking_for_gender = 7;
        }else{
            looking_for_gender = 0;
        }
    }

    /**
     * Opens the area picker below layout_bottom, handing over the current locationInfo, which may
     * be null. The picker's choice comes back through the choiselocation broadcast.
     */
    private void openChoiseAreaPop()
    {
        PopWindow_ChoiseArea pop = new PopWindow_ChoiseArea(ActivityRegister.this, locationInfo, ScreenWidth, ScreenHeight);
        pop.showPopupWindow(layout_bottom);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Both step-one answers must be non-zero. Each missing one shows its own tip and keeps
            // the user on step one.
            case R.id.tv_continue1:
                if (gender == 0){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.register_tip_1), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (sexuality == 0){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.register_tip_2), Toast.LENGTH_SHORT).show();
                    break;
                }

                // Moves to step two and relabels the left text as back. Step one is hidden when
                // its slide-out animation ends, and step two is made visible when its slide-in
                // animation starts, so both panels are on screen during the slide.
                step = 2;
                super.ShowLeftTextviewSetStr(true, getResources().getString(R.string.back));
                Animation anim1 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_leftout);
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

                Animation anim2 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_rightin);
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

                break;
            // The code is recomputed from the toggles on every press. A result of 0 means nothing
            // is selected, so a tip is shown and the user stays on step two.
            case R.id.tv_continue2:
                GetLookingForGender();
                if (looking_for_gender == 0){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.register_tip_3), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Same two-panel slide as above, from step two to step three. The left text is not
                // changed, so it still reads back.
                step = 3;
                Animation anim3 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_leftout);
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

                Animation anim4 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_rightin);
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
            // Chained dialogs: confirming the first choice sets gender and its label, then
            // immediately opens the second dialog, so one tap on this row can fill both step-one
            // answers.
            case R.id.layout_xingbie:
                final String[] xingbieArr = getResources().getStringArray(R.array.xingbie_1);
                final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(ActivityRegister.this, xingbieArr);
                builder.setCannel(true);
                builder.setChoiseButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gender = builder.getChoiseIndex();
                        tv_xingbie.setText(builder.getChoiseContent());

                        String[] xingquxiangArr = getResources().getStringArray(R.array.xingquxiang);
                        final Dialog_DanXuan.Builder builder1 = new Dialog_DanXuan.Builder(ActivityRegister.this, xingquxiangArr);
                        builder1.setCannel(true);
                        builder1.setChoiseButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sexuality = builder1.getChoiseIndex();
                                tv_xingquxiang.setText(builder1.getChoiseContent());
                                dialog.dismiss();
                            }
                        });
                        builder1.create().show();

                        // The outer dialog is dismissed only after the second dialog has been
                        // created and shown.
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            // This row opens only the second dialog, so this answer can be changed without picking
            // the first again.
            case R.id.layout_xingquxiang:
                String[] xingquxiangArr = getResources().getStringArray(R.array.xingquxiang);
                final Dialog_DanXuan.Builder builder1 = new Dialog_DanXuan.Builder(ActivityRegister.this, xingquxiangArr);
                builder1.setCannel(true);
                builder1.setChoiseButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexuality = builder1.getChoiseIndex();
                        tv_xingquxiang.setText(builder1.getChoiseContent());
                        dialog.dismiss();
                    }
                });
                builder1.create().show();
                break;
            // Each of the three option views flips its map entry between 0 and 1 and then repaints
            // all three. Selections are independent, so any combination can be on.
            case R.id.tv_find_men:
                if (looking_for_genderHM.get(looking_for_genderArr[0]) == 0){
                    looking_for_genderHM.put(looking_for_genderArr[0], 1);
                }else{
                    looking_for_genderHM.put(looking_for_genderArr[0], 0);
                }
                setView_step2();
                break;
            case R.id.tv_find_women:
                if (looking_for_genderHM.get(looking_for_genderArr[1]) == 0){
                    looking_for_genderHM.put(looking_for_genderArr[1], 1);
                }else{
                    looking_for_genderHM.put(looking_for_genderArr[1], 0);
                }
                setView_step2();
                break;
            case R.id.tv_find_couple:
                if (looking_for_genderHM.get(looking_for_genderArr[2]) == 0){
                    looking_for_genderHM.put(looking_for_genderArr[2], 1);
                }else{
                    looking_for_genderHM.put(looking_for_genderArr[2], 0);
                }
                setView_step2();
                break;
            // While no location is resolved, a tap starts automatic detection, which itself falls
            // back to the picker. Once locationInfo exists, a tap opens the picker with it so it
            // can be changed.
            case R.id.tv_location:
                if (locationInfo == null){
                    GetLocationInfo();
                }else{
                    openChoiseAreaPop();
                }
                break;
            // The latest selectable date is exactly 18 years before now. The picker opens at the
            // previously picked date, or at today if none was picked, which lies past that limit
            // until the user moves it.
            case R.id.tv_birthday:
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, -18);

                DatePickerDialog dateDlg = new DatePickerDialog(ActivityRegister.this, d_start, dateAndTime.get(Calendar.YEAR),
                        dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
                dateDlg.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                dateDlg.show();
                break;
            case R.id.tv_signup:
                // Checks run in a fixed order and stop at the first failure. The nickname is
                // trimmed and must be 2 to 25 characters long, so " Al " passes as "Al" while "A"
                // fails.
                nickname = et_nickname.getEditableText().toString().trim();
                if (nickname.equals("")){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_nickname_empty_tip), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (nickname.length() < 2 || nickname.length() > 25){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_nickname_length_tip), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (locationInfo == null){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_location_empty_tip), Toast.LENGTH_SHORT).show();
                    break;
                }

                // When the country is null, country_id keeps its earlier value, which is null on
                // the first submit.
                if (locationInfo.country != null){
                    country_id = locationInfo.country.id;
                }

                if (locationInfo.state != null){
                    state_id = locationInfo.state.id;
                }else{
                    state_id = "0";
                }

                if (locationInfo.city != null){
                    city_id = locationInfo.city.id;
                }else{
                    city_id = "0";
                }

                if (birth==null || birth.equals("")){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_birth_empty_tip), Toast.LENGTH_SHORT).show();
                    break;
                }

                email = et_email.getEditableText().toString().trim();
                if (email.equals("")){
                    Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
                    break;
                }

                password = et_password.getEditableText().toString().trim();
                // PasswordAccepted receives both the text and its input view. A false result stops
                // the submit here.
                if (!PasswordAccepted(password, et_password)){
                    break;
                }

                // The loading dialog is shown before the request is queued and stopped in both the
                // success and failure callbacks.
                if (dialog_loading != null){
                    dialog_loading.create().show();
                }
                // The password goes through MarketUtils.encrypt before it is sent. The coordinates
                // are passed in longitude, latitude order after it.
                ApiClient.getApiService().createUser(gender, sexuality, looking_for_gender, nickname, country_id, state_id, city_id, birth, email,
                        MarketUtils.encrypt(password), longitude, latitude).enqueue(new BaseCallback<UserInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfo>> call, final UserInfo data) {
                        if (dialog_loading != null){
                            dialog_loading.DialogStop();
                        }
                        MarketUtils.SaveUserInfo_Login(sp, data);

                        Intent intent = new Intent();
                        intent.setClass(ActivityRegister.this, ActivityMoreInfo.class);
                        startActivity(intent);
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                        if (dialog_loading != null){
                            dialog_loading.DialogStop();
                        }
                        // After the loading dialog is stopped, the failure goes to BaseCallback's
                        // own handling.
                        super.onFail(call, t, response);
                    }
                });
                break;
            // Both legal links open ActivityDefaultWeb with a localized title and a fixed page
            // address passed as extras.
            case R.id.tv_yonghuxieyi:
                Intent termsIntent = new Intent();
                termsIntent.setClass(ActivityRegister.this, ActivityDefaultWeb.class);
                termsIntent.putExtra("title", getResources().getString(R.string.terms_conditions));
                termsIntent.putExtra("url", "https://app.example/terms.html");
                startActivity(termsIntent);
                break;
            case R.id.tv_yonghuyinsi:
                Intent privacyIntent = new Intent();
                privacyIntent.setClass(ActivityRegister.this, ActivityDefaultWeb.class);
                privacyIntent.putExtra("title", getResources().getString(R.string.privacy_policy));
                privacyIntent.putExtra("url", "https://app.example/privacy.html");
                startActivity(privacyIntent);
                break;
        }
    }

    /**
     * Reverses one step of the flow. On step 1 the activity finishes. On steps 2 and 3 it slides
     * the previous panel back in, making it visible at animation start, and hides the current
     * panel at animation end.
     */
    private void PageChangeBack()
    {
        if (step == 1){
            ActivityRegister.this.finish();
        }else if (step == 2){
            step = 1;
            // The left text returns to the welcome label only when going back to step one; the
            // step 3 to 2 branch leaves it as back.
            super.ShowLeftTextviewSetStr(true, getResources().getString(R.string.welcome));
            Animation anim1 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_leftin);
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

            Animation anim2 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_rightout);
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

        }else if (step == 3){
            // Mirrors the step-two branch, using the step-two and step-three panels.
            step = 2;
            Animation anim1 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_leftin);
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

            Animation anim2 = AnimationUtils.loadAnimation(ActivityRegister.this,R.anim.layout_rightout);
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

        }
    }

    @Override
    public void TopLeftButtonClick() {
        // The top-left button and the hardware back key share PageChangeBack, so both step
        // backward through the panels instead of closing the screen straight away.
        PageChangeBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; the activity closes only through the step-1 branch of
        // PageChangeBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            PageChangeBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 获取当前位置信息
    private void GetLocationInfo(){
        // Picks the first enabled provider in the order GPS, network, passive. With none enabled,
        // the area picker opens instead and detection stops.
        String locationProvider = "";

        LocationManager mlocationmanager= (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> prividerLists = mlocationmanager.getProviders(true);
        if (prividerLists.contains(LocationManager.GPS_PROVIDER)){
            locationProvider = LocationManager.GPS_PROVIDER;
        }else if (prividerLists.contains(LocationManager.NETWORK_PROVIDER)){
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }else if (prividerLists.contains(LocationManager.PASSIVE_PROVIDER)){
            locationProvider = LocationManager.PASSIVE_PROVIDER;
        }else{
            openChoiseAreaPop();
            return;
        }

        // Either location permission is enough. Without either one, the code opens the picker and
        // makes no permission request.
        if (ActivityCompat.checkSelfPermission(ActivityRegister.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(ActivityRegister.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // Only the cached last fix is read and no new update is requested, so a device with no
            // cached fix goes straight to the picker.
            Location location = mlocationmanager.getLastKnownLocation(locationProvider);
            if (location != null){
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());

                // The geocoder base address can be overridden with the nsaster.geocoder system
                // property; otherwise the built-in default host is used. The latitude and
                // longitude fill the latlng parameter in that order.
                String url = String.format("%s/maps/api/geocode/json?latlng=%s,%s&sensor=false&language=en_us", System.getProperty("nsaster.geocoder", "http://maps.google.cn"), latitude, longitude);
                sendLocationAdressRequest(url);
            }else{
                openChoiseAreaPop();
            }
        }else{
            openChoiseAreaPop();
        }
    }

    // 获取当前地址信息
    private void sendLocationAdressRequest(String url) {
        // The loading dialog is shown here and stopped in both HTTP callbacks.
        if (dialog_loading != null){
            dialog_loading.create().show();
        }
        // OkHttp calls both callbacks on its own worker thread, not on the main thread.
        HttpUtil.sendOkHttpRequest(url, new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // This runs on an OkHttp thread; the area picker is opened on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openChoiseAreaPop();
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                // The body is parsed into currCountry, currState and currCity, and the getlocation
                // broadcast is sent whether or not parsing found anything. The receiver then calls
                // locationLookup with whatever the three names hold at that moment.
                if (response != null){
                    final String responseData = response.body().string();
                    showResponse(responseData);
                    Intent intent = new Intent();
                    intent.setAction("com.syvetor.nsaster.getlocation");
                    sendBroadcast(intent);
                }
            }
        });
    }

    // 解析地址
    private void showResponse(final String response){
        // Reads the reverse-geocoding JSON and copies the short names of the city, state and
        // country components into the three curr fields.
        JSONObject object;
        try{
            object = new JSONObject(response);
        }catch (JSONException e){
            // When the body is not valid JSON, the method returns without changes, so the curr
            // fields keep their earlier values.
            return;
        }

        try{
            JSONArray jsonArray = AndroidUtils.getJsonArray(object, "results");
            if (jsonArray.length() > 0){   // 取对应城市地址信息
                // Takes the second result when there are two or more, otherwise the first. For
                // example, with 3 results index 1 is used, and with 1 result index 0 is used.
                JSONArray address_components = jsonArray.getJSONObject(jsonArray.length() > 1 ? 1 : 0).getJSONArray("address_components");
                if (address_components.length() > 0){
                    // Only the first entry of each component's types array is checked. The
                    // locality, administrative_area_level_1 and country types fill city, state and
                    // country; every other type is skipped.
                    for (int i=0;i<address_components.length();i++){
                        JSONObject subJsonObiect = address_components.getJSONObject(i);
                        JSONArray tempArr = AndroidUtils.getJsonArray(subJsonObiect, "types");
                        if (tempArr.getString(0).equals("locality")){   //Google Maps城市值
                            currCity = AndroidUtils.getJsonString(subJsonObiect, "short_name", "");
                        }else if (tempArr.getString(0).equals("administrative_area_level_1")){  //Google Maps的省份值
                            currState = AndroidUtils.getJsonString(subJsonObiect, "short_name", "");
                        }else if (tempArr.getString(0).equals("country")){  //Google Maps的国家值
                            currCountry = AndroidUtils.getJsonString(subJsonObiect, "short_name", "");
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Runs on the main thread, so the API callbacks it queues can update tv_location and open the
     * picker.
     */
    public class MyBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.syvetor.nsaster.getlocation")) {
                // Turns the parsed names into LocationInfo with ids. A null result or a failure
                // falls back to the area picker.
                ApiClient.getApiService().locationLookup(currCountry, currState, currCity).enqueue(new BaseCallback<LocationInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<LocationInfo>> call, final LocationInfo data) {
                        locationInfo = data;
                        // The label prefers "city, state", then "state, country", then the country
                        // alone, depending on the most specific level present.
                        if (locationInfo != null){
                            if (locationInfo.city != null){
                                tv_location.setText(locationInfo.city.name+", "+locationInfo.state.name);
                            }else if (locationInfo.state != null){
                                tv_location.setText(locationInfo.state.name+", "+locationInfo.country.name);
                            }else if (locationInfo.country != null){
                                tv_location.setText(locationInfo.country.name);
                            }
                        }else{
                            openChoiseAreaPop();
                        }
                    }
                    @Override
                    protected void onFail(Call<Result<LocationInfo>> call, @Nullable Throwable t, @Nullable Response<Result<LocationInfo>> response) {
                        // Clears any earlier result, so sign-up is blocked until the picker
                        // supplies a location.
                        locationInfo = null;
                        openChoiseAreaPop();
                    }
                });
            }else if (action.equals("com.syvetor.nsaster.choiselocation")){
                // The picker sends its choice as a serializable extra named locationInfo. Unlike
                // the lookup path, the final branch below shows the country without checking it
                // for null.
                locationInfo = (LocationInfo)intent.getSerializableExtra("locationInfo");

                String msg = "";
                if (locationInfo.city != null){
                    msg = msg + locationInfo.city.name+", "+locationInfo.state.name;
                }else if (locationInfo.state != null){
                    msg = msg + locationInfo.state.name+", "+locationInfo.country.name;
                }else{
                    msg = msg + locationInfo.country.name;
                }

                tv_location.setText(msg);
            }
        }
    }

}
