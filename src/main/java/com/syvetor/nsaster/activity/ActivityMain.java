/*
 * Runs the app's main screen: a five-page pager driven by a five-item bottom bar, with the
 * selected tab index kept in currenttab_main and restyled by setView_main. onCreate reads the
 * token from the "setting" preferences, registers a connectivity receiver and an app-action
 * receiver, starts a version check, binds views, initialises the websocket manager, fills the
 * pager, handles a pending notification tap and reports the last known location. The pager must
 * exist before OpenClickedNotification runs, because that method calls setCurrentItem. Broadcasts,
 * notification taps and bar clicks all move the pager, and the adapter's finishUpdate brings the
 * bar back in line with the page shown. onDestroy unregisters both receivers and disconnects the
 * websocket manager.
 */
package com.syvetor.nsaster.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_Model;
import com.syvetor.nsaster.common.Fragment_Main_1;
import com.syvetor.nsaster.common.Fragment_Main_2;
import com.syvetor.nsaster.common.Fragment_Main_3;
import com.syvetor.nsaster.common.Fragment_Main_4;
import com.syvetor.nsaster.common.Fragment_Main_5;
import com.syvetor.nsaster.common.NoScrollViewPager;
import com.syvetor.nsaster.model.AppVersion;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.MarketUtils;
import com.syvetor.nsaster.websocket.WsManagerNew;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Acts as its own click listener for the five bottom-bar items; onClick tells them apart by view
 * id.
 */
public class ActivityMain extends FragmentActivity implements View.OnClickListener {

    /**
     * Holds the "setting" preferences: the session token and the click_notification / push_type
     * pair read by OpenClickedNotification. MyBroadcastReciver also passes this object to
     * MarketUtils.ClearUserInfo.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Read once in onCreate and used by the version check and the location upload; it is not
     * re-read later, so a token stored after creation is not seen. If nothing is stored it is the
     * empty string.
     */
    private String token;

    private RelativeLayout layout_bottom_item1, layout_bottom_item2, layout_bottom_item3, layout_bottom_item4,
            layout_bottom_item5;
    private ImageView img_bottom_1, img_bottom_2, img_bottom_3, img_bottom_4, img_bottom_5;
    private TextView tv_bottom_1, tv_bottom_2, tv_bottom_3, tv_bottom_4, tv_bottom_5, tv_unread_cnt;

    /**
     * Index (0–4) of the tab the bottom bar currently shows as selected; it matches the pager page
     * index and the position in fragmentList_main. onClick and finishUpdate compare against it so
     * the bar is restyled only when the tab really changes.
     */
    private int currenttab_main = 0;
    private NoScrollViewPager viewpager_main;
    /**
     * Built once in setView_main_content; its order defines page order, so position n is the
     * fragment for bottom item n+1.
     */
    private List<Fragment> fragmentList_main;
    private Fragment_Main_1 fragment_main_1;
    private Fragment_Main_2 fragment_main_2;
    private Fragment_Main_3 fragment_main_3;
    private Fragment_Main_4 fragment_main_4;
    private Fragment_Main_5 fragment_main_5;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while this activity
     * exists.
     */
    private MyBroadcastReciver myReceiver;
    private NetStatusReceiver netStatusReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, which is why this
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MarketUtils.setStatusBarColor(ActivityMain.this, R.color.bg_gray);
        sp = getSharedPreferences("setting", Context.MODE_PRIVATE);

        token = sp.getString("token", "");

        netStatusReceiver = new NetStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so this registration may deliver the current
        // network state at once and trigger a reconnect attempt soon after start-up.
        registerReceiver(netStatusReceiver, intentFilter);

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter_1 = new IntentFilter();
        intentFilter_1.addAction("com.syvetor.nsaster.message_unread_cnt");
        intentFilter_1.addAction("com.syvetor.nsaster.turntosearch");
        intentFilter_1.addAction("com.syvetor.nsaster.profile_tip");
        intentFilter_1.addAction("com.syvetor.nsaster.userblock");
        AndroidUtils.registerOwnReceiver(ActivityMain.this, myReceiver, intentFilter_1);

        // Starts an asynchronous request, so placing it before initView is fine: the dialog it may
        // show is built only when the response arrives.
        CheckAppVersion();
        initView();
        WsManagerNew.getInstance().init();
        // Must follow initView, because it sets the adapter on viewpager_main, which initView
        // looks up.
        setView_main_content();
        // Must follow setView_main_content, because it may switch the pager to another page.
        OpenClickedNotification();
        GetLocationInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(netStatusReceiver);
        unregisterReceiver(myReceiver);
        WsManagerNew.getInstance().disconnect();
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent itself is not read; the page to open comes from the click_notification
        // and push_type preferences.
        OpenClickedNotification();
    }

    /** Opens the tab of a tapped notification, whether the app was running (onNewIntent) or not (onCreate). */
    private void OpenClickedNotification() {
        // Nothing happens unless the flag is true. An unknown push_type leaves the page unchanged
        // but still clears both values below.
        boolean click_notification = sp.getBoolean("click_notification", false);
        if (click_notification) {
            String push_type = sp.getString("push_type", "");
            if (push_type.equals("like_you")) {
                // Page 2 is the third tab. After the switch, turnpage2 is broadcast; this class
                // does not receive it, since it is not in the filter registered in onCreate.
                viewpager_main.setCurrentItem(2);
                Intent intent = new Intent();
                intent.setAction("com.syvetor.nsaster.turnpage2");
                sendBroadcast(intent);
            } else if (push_type.equals("message")) {
                viewpager_main.setCurrentItem(3);
            } else if (push_type.equals("homepage_comment")) {
                viewpager_main.setCurrentItem(4);
            }
            // Resetting both values means a later onCreate or onNewIntent will not jump to the
            // same page again.
            editor = sp.edit();
            editor.putString("push_type", "");
            editor.putBoolean("click_notification", false);
            editor.apply();
        }
    }

    private void initView() {
        viewpager_main = (NoScrollViewPager) findViewById(R.id.viewpager_main);
        // Only swiping is turned off; page changes still happen through setCurrentItem calls from
        // clicks, broadcasts and notifications.
        viewpager_main.setNoScroll(true);

        layout_bottom_item1 = (RelativeLayout) findViewById(R.id.layout_bottom_item1);
        layout_bottom_item2 = (RelativeLayout) findViewById(R.id.layout_bottom_item2);
        layout_bottom_item3 = (RelativeLayout) findViewById(R.id.layout_bottom_item3);
        layout_bottom_item4 = (RelativeLayout) findViewById(R.id.layout_bottom_item4);
        layout_bottom_item5 = (RelativeLayout) findViewById(R.id.layout_bottom_item5);
        img_bottom_1 = (ImageView) findViewById(R.id.img_bottom_1);
        img_bottom_2 = (ImageView) findViewById(R.id.img_bottom_2);
        img_bottom_3 = (ImageView) findViewById(R.id.img_bottom_3);
        img_bottom_4 = (ImageView) findViewById(R.id.img_bottom_4);
        img_bottom_5 = (ImageView) findViewById(R.id.img_bottom_5);
        tv_bottom_1 = (TextView) findViewById(R.id.tv_bottom_1);
        tv_bottom_2 = (TextView) findViewById(R.id.tv_bottom_2);
        tv_bottom_3 = (TextView) findViewById(R.id.tv_bottom_3);
        tv_bottom_4 = (TextView) findViewById(R.id.tv_bottom_4);
        tv_bottom_5 = (TextView) findViewById(R.id.tv_bottom_5);
        layout_bottom_item1.setOnClickListener(this);
        layout_bottom_item2.setOnClickListener(this);
        layout_bottom_item3.setOnClickListener(this);
        layout_bottom_item4.setOnClickListener(this);
        layout_bottom_item5.setOnClickListener(this);
        tv_unread_cnt = (TextView) findViewById(R.id.tv_unread_cnt);
    }

    /**
     * Each branch gives exactly one item its "…2" icon and the on colour, and gives the other four
     * the "…1" icon and the off colour. Any index outside 0–4 changes nothing.
     */
    private void setView_main() {
        if (currenttab_main == 0) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_12);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
            img_bottom_5.setImageResource(R.mipmap.main_bottom_51);
            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_on));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_5.setTextColor(getResources().getColor(R.color.bottom_color_off));

            MarketUtils.setStatusBarColor(ActivityMain.this, R.color.bg_gray);
        } else if (currenttab_main == 1) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_22);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
            img_bottom_5.setImageResource(R.mipmap.main_bottom_51);
            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_on));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_5.setTextColor(getResources().getColor(R.color.bottom_color_off));

            MarketUtils.setStatusBarColor(ActivityMain.this, R.color.bg_gray);
        } else if (currenttab_main == 2) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_32);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
            img_bottom_5.setImageResource(R.mipmap.main_bottom_51);
            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_on));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_5.setTextColor(getResources().getColor(R.color.bottom_color_off));

            MarketUtils.setStatusBarColor(ActivityMain.this, R.color.bg_gray);
        } else if (currenttab_main == 3) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_42);
            img_bottom_5.setImageResource(R.mipmap.main_bottom_51);
            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_on));
            tv_bottom_5.setTextColor(getResources().getColor(R.color.bottom_color_off));

            MarketUtils.setStatusBarColor(ActivityMain.this, R.color.bg_gray);
        } else if (currenttab_main == 4) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
            img_bottom_5.setImageResource(R.mipmap.main_bottom_52);
            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_5.setTextColor(getResources().getColor(R.color.bottom_color_on));

            // Only the fifth tab passes a drawable resource rather than a colour resource to
            // setStatusBarColor.
            MarketUtils.setStatusBarColor(ActivityMain.this, R.drawable.bg_me_top);
        }
    }

    /**
     * Creates fresh fragment instances every time it runs; the adapter hands out these exact
     * objects by position.
     */
    private void setView_main_content() {
        fragmentList_main = new ArrayList<Fragment>();
        fragment_main_1 = new Fragment_Main_1();
        fragmentList_main.add(fragment_main_1);
        fragment_main_2 = new Fragment_Main_2();
        fragmentList_main.add(fragment_main_2);
        fragment_main_3 = new Fragment_Main_3();
        fragmentList_main.add(fragment_main_3);
        fragment_main_4 = new Fragment_Main_4();
        fragmentList_main.add(fragment_main_4);
        fragment_main_5 = new Fragment_Main_5();
        fragmentList_main.add(fragment_main_5);
        viewpager_main.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
        // With five pages, a limit of five keeps every other page alive, so switching tabs does
        // not destroy fragments.
        viewpager_main.setOffscreenPageLimit(fragmentList_main.size());
    }

    /**
     * Tries to get one last known position and send it to the server. It sends nothing when no
     * provider is enabled, when neither location permission is granted, or when no cached fix
     * exists. It never asks for permission and never starts location updates.
     */
    private void GetLocationInfo() {
        LocationManager mlocationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers. GPS is preferred, and network is used
        // only when GPS is not enabled.
        List<String> prividerLists = mlocationmanager.getProviders(true);
        String locationProvider;
        if (prividerLists.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (prividerLists.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            return;
        }
        // The lookup goes ahead if either fine or coarse permission is granted; only when both are
        // missing does it return.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = mlocationmanager.getLastKnownLocation(locationProvider);
        if (location != null) {
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            // Latitude is passed first here, but UpdateLonAndLat hands longitude first to the API.
            // For example, a fix at 31.2, 121.5 becomes updateLonAndLat(token, "121.5", "31.2").
            UpdateLonAndLat(latitude, longitude);
        }
    }

    private void UpdateLonAndLat(String latitude, String longitude) {
        // The response is ignored, because onSuccess is empty; failures go to whatever
        // BaseCallback does with them.
        ApiClient.getApiService().updateLonAndLat(token, longitude, latitude).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {

            }
        });
    }

    /**
     * Serves the five preallocated fragments and syncs the bottom bar after each pager update.
     */
    public class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {
        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList_main.get(position);
        }

        @Override
        public int getCount() {
            // This is hard-coded to match the five entries added in setView_main_content; a
            // different list size would break getItem or leave pages unreachable.
            return 5;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            int currentItem = viewpager_main.getCurrentItem();
            if (currentItem != currenttab_main) {
                currenttab_main = viewpager_main.getCurrentItem();
                setView_main();
            }
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter adds no saved fragment state to the pager's
            // instance state.
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Each case updates currenttab_main before calling setCurrentItem, so the following
        // finishUpdate finds them equal and does not restyle a second time. Tapping the tab that
        // is already selected does nothing.
        switch (v.getId()) {
            case R.id.layout_bottom_item1:
                if (currenttab_main != 0) {
                    currenttab_main = 0;
                    setView_main();
                    viewpager_main.setCurrentItem(currenttab_main);
                }
                break;
            case R.id.layout_bottom_item2:
                if (currenttab_main != 1) {
                    currenttab_main = 1;
                    setView_main();
                    viewpager_main.setCurrentItem(currenttab_main);
                }
                break;
            case R.id.layout_bottom_item3:
                if (currenttab_main != 2) {
                    currenttab_main = 2;
                    setView_main();
                    viewpager_main.setCurrentItem(currenttab_main);
                }
                break;
            case R.id.layout_bottom_item4:
                if (currenttab_main != 3) {
                    currenttab_main = 3;
                    setView_main();
                    viewpager_main.setCurrentItem(currenttab_main);
                }
                break;
            case R.id.layout_bottom_item5:
                if (currenttab_main != 4) {
                    currenttab_main = 4;
                    setView_main();
                    viewpager_main.setCurrentItem(currenttab_main);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back sends the whole task to the background instead of finishing. The activity, its
     * receivers and the websocket therefore stay alive. Returning true marks the key as handled;
     * all other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only calls the FragmentActivity implementation, which passes results on to fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //客户端版本检测
    private void CheckAppVersion() {
        ApiClient.getApiService().checkAppversion(token).enqueue(new BaseCallback<AppVersion>() {
            @Override
            protected void onSuccess(Call<Result<AppVersion>> call, AppVersion model) {
                // Only can_use == 0 shows the dialog; any other value means the version may be
                // used, and nothing is shown.
                if (model.can_use == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityMain.this);
                    builder.setCannel(false);
                    builder.setTitle(ActivityMain.this.getResources().getString(R.string.update_app_notice));
                    builder.setNegativeButton(ActivityMain.this.getResources().getString(R.string.exit),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // System.exit(0) ends the whole process, not just this
                                    // activity.
                                    System.exit(0);
                                }
                            });
                    builder.setPositiveButton(ActivityMain.this.getResources().getString(R.string.done),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // This opens the store detail page for this package. The
                                    // dialog is not dismissed here, so it is still shown when the
                                    // user comes back without updating.
                                    MarketUtils.launchAppDetail(ActivityMain.this, "com.syvetor.nsaster");
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    //广播接收
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // intent.getAction() is compared directly against the four actions registered in
            // onCreate.
            if (action.equals("com.syvetor.nsaster.message_unread_cnt")) {
                // A missing "cnt" extra counts as 0, which hides the badge. A positive count is
                // shown as its decimal text, so a count of 12 shows "12".
                int cnt = intent.getIntExtra("cnt", 0);
                if (cnt > 0) {
                    tv_unread_cnt.setVisibility(View.VISIBLE);
                    tv_unread_cnt.setText(String.valueOf(cnt));
                } else {
                    tv_unread_cnt.setVisibility(View.GONE);
                }
            } else if (action.equals("com.syvetor.nsaster.turntosearch")) {
                // Only the pager is moved; the bottom bar follows through the adapter's
                // finishUpdate.
                viewpager_main.setCurrentItem(1);
            } else if (action.equals("com.syvetor.nsaster.profile_tip")) {
                viewpager_main.setCurrentItem(4);
            } else if (action.equals("com.syvetor.nsaster.userblock")) {
                // The stored user info is cleared first. The login/registration screen is then
                // opened with userblock = 1, and finish() removes this screen from the back stack.
                MarketUtils.ClearUserInfo(sp);
                Intent intent_b = new Intent();
                intent_b.setClass(ActivityMain.this, ActivityLogOrReg.class);
                intent_b.putExtra("userblock", 1);
                startActivity(intent_b);
                finish();
            }
        }
    }

    //监听网络状态广播类
    public class NetStatusReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a change to an available network triggers reconnect; losing the network is
            // ignored here. The service is looked up through the application's global context
            // rather than the receiver's context.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) NSAApplication.getGlobalContext()
                        .getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    WsManagerNew.getInstance().reconnect();
                }
            }
        }
    }
}
