/*
 * Splash screen that waits a fixed delay and then opens one of three screens, chosen by the stored
 * login and the user's profile. init reads the saved token and secret from sp; with both present
 * it fetches user info, otherwise it goes straight to the login/register route. Every outcome is
 * posted to mHandler as a delayed message, and handleMessage starts the matching activity and
 * finishes the splash. Because each jump is a queued message, onDestroy can drop it by clearing
 * the handler queue.
 */
package com.syvetor.nsaster.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Window;
import android.widget.LinearLayout;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 启动页
 *
 */
public class ActivitySplash extends ActivityBase {
    // 延迟2秒进入程序
    private static final long SPLASH_DELAY_MILLIS = 2000;
    private static final int GO_HOME = 1000;//跳转到主界面
    private static final int GO_LogOrReg = 1001;//跳转到登录或注册界面
    private static final int GO_MoreInfo = 1002;//跳转到完善个人资料界面
    private String latitude,longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call has to come ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_splash);
        LinearLayout ll= (LinearLayout) this.findViewById(R.id.layout);
        SetContentLayout(ll);
        showTopLayout(false);
        super.onCreate(savedInstanceState);
        // 设置为通用场景
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        init();
    }

    // Left during the delay (back): the pending jump is dropped, so no screen opens afterwards.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 初始化
     */
    private void init() {
        // Token and secret are kept as fields, so the API call below can use the token.
        token = sp.getString("token","");
        secret = sp.getString("secret","");
        // Both values must be non-empty to count as logged in; if either is missing, no network
        // call is made and the login/register screen opens after the delay.
        if (!token.equals("") && !secret.equals("")){
            GetUserInfo();
        }else {
            mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);
        }
    }

    /**
     * The three what codes here must match the values sent with sendEmptyMessageDelayed; any other
     * code is ignored and no screen opens.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME://跳转到主界面
                    goHome();
                    break;
                case GO_LogOrReg://跳转到登录或注册界面
                    goLogOrReg();
                    break;
                case GO_MoreInfo://跳转到完善个人资料界面
                    goMoreInfo();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void goHome() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        ActivitySplash.this.finish();
    }

    private void goLogOrReg() {
        Intent intent = new Intent(this, ActivityLogOrReg.class);
        startActivity(intent);
        ActivitySplash.this.finish();
    }

    private void goMoreInfo() {
        Intent intent = new Intent(this, ActivityMoreInfo.class);
        startActivity(intent);
        ActivitySplash.this.finish();
    }

    private void GetUserInfo(){
        ApiClient.getApiService().getUserInfo(token,1,1).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo userInfo) {
                // User data is written to sp before the jump is scheduled, so it is already stored
                // when the next screen opens about 2000 ms later.
                MarketUtils.SaveUserInfo(sp,userInfo);
                MarketUtils.SaveUserCommentAndMoment(userInfo.comments,userInfo.moments);
                // A missing plus section or an empty bio counts as an unfinished profile and
                // routes to the more-info screen; otherwise the main screen opens.
                if (userInfo.plus == null || userInfo.plus.bio.equals("")){
                    mHandler.sendEmptyMessageDelayed(GO_MoreInfo, SPLASH_DELAY_MILLIS);
                }else {
                    mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
                }
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                // Any failure wipes the stored login and the cached comments and moments, so the
                // user is treated as logged out and sent to login/register.
                MarketUtils.ClearUserInfo(sp);
                MarketUtils.SaveUserCommentAndMoment(null,null);
                mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);
            }
        });
    }

}
