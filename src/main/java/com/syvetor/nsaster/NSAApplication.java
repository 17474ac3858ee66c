package com.syvetor.nsaster;

import android.app.Application;
import android.content.Context;

import com.syvetor.nsaster.model.CommentInfoList;
import com.syvetor.nsaster.model.MomentInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.umeng.analytics.MobclickAgent;

/**
 * Holds the app-wide context, the Retrofit client and the own profile's comments and moments.
 */
public class NSAApplication extends Application {

    private static NSAApplication instance;

    private CommentInfoList commentInfo;
    private MomentInfoList momentInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // umeng reads UMENG_APPKEY / UMENG_CHANNEL from the manifest meta-data.
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        ApiClient.init();
    }

    public static NSAApplication getInstance() {
        return instance;
    }

    public static Context getGlobalContext() {
        return instance;
    }

    public CommentInfoList get_commentInfo() {
        return commentInfo;
    }

    public MomentInfoList get_momentInfo() {
        return momentInfo;
    }

    /**
     * Filled by MarketUtils.SaveUserCommentAndMoment; null, null clears both.
     */
    public void set_commentAndMoment(CommentInfoList commentInfo, MomentInfoList momentInfo) {
        this.commentInfo = commentInfo;
        this.momentInfo = momentInfo;
    }
}
