/*
 * Edits the user's match preferences: a gender combination, a set of connection types and an age
 * range. onCreate reads the stored values through sp into fields and labels. Tapping a row opens a
 * popup, and the inner receiver copies the chosen value back into the fields when one of the three
 * registered actions arrives. The Save button uploads the fields, then fetches the user info
 * again, stores it, broadcasts a refresh and closes the screen.
 */
package com.syvetor.nsaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.PopWindow_ChoiseAgeRange;
import com.syvetor.nsaster.common.PopWindow_ChoiseLookfor;
import com.syvetor.nsaster.common.PopWindow_ChoiseShowMe;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUpdateLookingfor extends ActivityBase implements View.OnClickListener{
    private RelativeLayout layout_interested_in, layout_purpose, layout_location, layout_age_range;
    private TextView tv_interested_in, tv_purpose, tv_location, tv_age_range;

    private int ScreenWidth;
    private int ScreenHeight;

    /**
     * gender is a code from 1 to 7 for a combination of the three entries of looking_for_gender.
     * dating_type is a string of '0'/'1' flags, one per entry of connnections_open_to. These
     * fields hold the pending choice that UpdateLookfor sends.
     */
    private int gender, min_age, max_age;
    private String dating_type;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives while this screen
     * exists.
     */
    private MyBroadcastReciver myReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updatelookingfor);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);

        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(getResources().getString(R.string.looking_for));
        super.SetIsShowLeftButton(true);
        super.SetIsShowLeftTextview(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetLeftTextviewStr(getResources().getString(R.string.back));
        super.SetIsShowRightTextview(true);
        super.SetRightTextviewStr(getResources().getString(R.string.save));
        super.onCreate(savedInstanceState);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        // The three actions registered here are exactly the ones onReceive tests for; any other
        // action is ignored there.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.nsaster.choiseagerange");
        intentFilter.addAction("com.syvetor.nsaster.choiselookfor");
        intentFilter.addAction("com.syvetor.nsaster.choiseshowme");
        AndroidUtils.registerOwnReceiver(this, myReceiver, intentFilter);

        initView();
        setView();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initView() {
        layout_interested_in = (RelativeLayout)findViewById(R.id.layout_interested_in);
        layout_purpose = (RelativeLayout)findViewById(R.id.layout_purpose);
        layout_location = (RelativeLayout)findViewById(R.id.layout_location);
        layout_age_range = (RelativeLayout)findViewById(R.id.layout_age_range);

        tv_interested_in = (TextView)findViewById(R.id.tv_interested_in);
        tv_purpose = (TextView)findViewById(R.id.tv_purpose);
        tv_location = (TextView)findViewById(R.id.tv_location);
        tv_age_range = (TextView)findViewById(R.id.tv_age_range);

        layout_interested_in.setOnClickListener(this);
        layout_purpose.setOnClickListener(this);
        layout_location.setOnClickListener(this);
        layout_age_range.setOnClickListener(this);
    }

    private void setView() {
        // Codes 1, 2 and 3 pick one entry, 4 to 7 join two or three with a bare comma. For
        // example, 6 gives entries 0 and 2 as "X,Z". The default 0 and any code outside 1 to 7
        // leave the label empty. The array needs at least three entries.
        gender = sp.getInt("lookfor_gender", 0);
        String[] looking_forArr = getResources().getStringArray(R.array.looking_for_gender);
        String gender_str = "";
        if(gender == 1) {
            gender_str = looking_forArr[0];
        }else if(gender == 2) {
            gender_str = looking_forArr[1];
        }else if(gender == 3) {
            gender_str = looking_forArr[2];
        }else if(gender == 4) {
            gender_str = looking_forArr[0]+","+looking_forArr[1];
        }else if(gender == 5) {
            gender_str = looking_forArr[1]+","+looking_forArr[2];
        }else if(gender == 6) {
            gender_str = looking_forArr[0]+","+looking_forArr[2];
        }else if(gender == 7) {
            gender_str = looking_forArr[0]+","+looking_forArr[1]+","+looking_forArr[2];
        }
        tv_interested_in.setText(gender_str);
        // An empty stored string yields an empty purpose label.
        dating_type = sp.getString("lookfor_dating_type", "");
        setView_dating_type();
        // With nothing stored, both ages default to 0 and the label reads "0 - 0".
        min_age = sp.getInt("lookfor_min_age", 0);
        max_age = sp.getInt("lookfor_max_age", 0);
        tv_age_range.setText(min_age + " - " + max_age);
    }

    /**
     * Position i of dating_type maps to label i, and only a '1' counts. The loop stops at the
     * shorter of the flag string and the label array. Each hit appends ", ", and the final two
     * characters are cut once at least one label matched. With flags "101" and labels A, B, C the
     * result is "A, C".
     */
    private void setView_dating_type() {
        char[] datingtypeArr = dating_type.toCharArray();
        String[] connectionsArr = getResources().getStringArray(R.array.connnections_open_to);
        String dating_type_str = "";
        for (int i = 0; i < datingtypeArr.length && i < connectionsArr.length; i++) {
            if (String.valueOf(datingtypeArr[i]).equals("1")) {
                dating_type_str = dating_type_str + connectionsArr[i] + ", ";
            }
        }
        if (!dating_type_str.equals("")) {
            dating_type_str = dating_type_str.substring(0, dating_type_str.length() - 2);
        }
        tv_purpose.setText(dating_type_str);
    }

    /**
     * Sends the in-memory fields, so unsaved popup choices go to the server. Nothing is written to
     * sp here.
     */
    private void UpdateLookfor() {
        if(dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().updateUserLookfor(token,gender,dating_type,min_age, max_age).
                enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }

                        // After the update succeeds, refresh_sparks is broadcast and GetUserInfo
                        // is chained. The screen only finishes when that second call succeeds too.
                        Intent intent =new Intent();
                        intent.setAction("com.syvetor.nsaster.refresh_sparks");
                        sendBroadcast(intent);// 发送广播
                        GetUserInfo();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        // On failure the dialog is stopped before the base handling runs, and the
                        // screen stays open with the edited values so Save can be pressed again.
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    private void GetUserInfo() {
        ApiClient.getApiService().getUserInfo(token,1,1).
                enqueue(new BaseCallback<UserInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                        // The fetched info is stored before refreshuserinfo is broadcast, so
                        // receivers of that broadcast can read the new data. Then the screen
                        // closes.
                        MarketUtils.SaveUserInfo(sp,data);
                        MarketUtils.SaveUserCommentAndMoment(data.comments,data.moments);

                        Intent intent =new Intent();
                        intent.setAction("com.syvetor.nsaster.refreshuserinfo");
                        sendBroadcast(intent);// 发送广播

                        finish();
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                        // If this fetch fails, the update has already been accepted, but the
                        // screen stays open.
                        super.onFail(call, t, response);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Each popup gets the current value and is anchored to layout_bottom. No value is returned
        // here; the fields change only when onReceive gets the matching action.
        if(v == layout_interested_in) {
            PopWindow_ChoiseShowMe pop_gender = new PopWindow_ChoiseShowMe(this,gender);
            pop_gender.showPopupWindow(layout_bottom);
        }else if(v == layout_purpose) {
            PopWindow_ChoiseLookfor pop_lookfor = new PopWindow_ChoiseLookfor(this,dating_type);
            pop_lookfor.showPopupWindow(layout_bottom);
        }else if(v == layout_age_range) {
            PopWindow_ChoiseAgeRange pop_age = new PopWindow_ChoiseAgeRange(this,min_age,max_age);
            pop_age.showPopupWindow(layout_bottom);
        }
    }

    @Override
    public void TopRightButtonClick() {
        // The right top-bar text reads Save; pressing it starts the upload.
        UpdateLookfor();
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without uploading, so popup choices made on this screen are dropped.
        // Returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();// 返回键事件
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public class MyBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Missing extras fall back to 18 and 59, replacing whatever range was set before.
            if(action.equals("com.syvetor.nsaster.choiseagerange")) {
                min_age = intent.getIntExtra("min", 18);
                max_age = intent.getIntExtra("max", 59);
                tv_age_range.setText(min_age + " - " + max_age);
            }else if(action.equals("com.syvetor.nsaster.choiselookfor")) {
                String type = intent.getStringExtra("dating_type");
                // A missing dating_type extra is ignored, and the previous flags and label stay as
                // they were.
                if (type != null) {
                    dating_type = type;
                    setView_dating_type();
                }
            }else if(action.equals("com.syvetor.nsaster.choiseshowme")) {
                // Uses the same 1 to 7 mapping as setView. A missing extra defaults to 1, the
                // first entry alone, and codes outside 1 to 7 leave the label empty.
                gender = intent.getIntExtra("showme", 1);
                String[] looking_forArr = getResources().getStringArray(R.array.looking_for_gender);
                String gender_str = "";
                if(gender == 1) {
                    gender_str = looking_forArr[0];
                }else if(gender == 2) {
                    gender_str = looking_forArr[1];
                }else if(gender == 3) {
                    gender_str = looking_forArr[2];
                }else if(gender == 4) {
                    gender_str = looking_forArr[0]+","+looking_forArr[1];
                }else if(gender == 5) {
                    gender_str = looking_forArr[1]+","+looking_forArr[2];
                }else if(gender == 6) {
                    gender_str = looking_forArr[0]+","+looking_forArr[2];
                }else if(gender == 7) {
                    gender_str = looking_forArr[0]+","+looking_forArr[1]+","+looking_forArr[2];
                }
                tv_interested_in.setText(gender_str);
            }
        }
    }
}
