/*
 * Settings menu with ten tappable rows and a name row that shows the stored nickname. Most rows
 * open another screen, including a web page for the privacy policy or the terms. Sign-out first
 * asks for confirmation, then calls the server's logout with the token. Whether that call succeeds
 * or fails, the local user info is cleared and the login screen restarts in a cleared task. Saved
 * comments and moments are cleared only on success.
 */
package com.syvetor.nsaster.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_Model;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySetting extends ActivityBase implements OnClickListener{

	
	//总界面
	private RelativeLayout layout_notifications;
	private RelativeLayout layout_blocked_profiles;
	private RelativeLayout layout_email_address;
	private RelativeLayout layout_password;
	private RelativeLayout layout_send_us_feedback;
	private RelativeLayout layout_disable_your_account;
	private RelativeLayout layout_sign_out;
	private RelativeLayout layout_about;
	private RelativeLayout layout_privacy_policy;
	private RelativeLayout layout_terms_conditions;
	
	//个人信息
	private TextView tv_name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//隐去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout); 
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.setting));
		super.SetIsShowLeftButton(true);
		super.SetIsShowLeftTextview(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);
		
		initView();
		setView();
	}
	
	//初始化界面
	private void initView(){
		layout_notifications = (RelativeLayout)findViewById(R.id.layout_notifications);
		layout_blocked_profiles = (RelativeLayout)findViewById(R.id.layout_blocked_profiles);
		layout_email_address = (RelativeLayout)findViewById(R.id.layout_email_address);
		layout_password = (RelativeLayout)findViewById(R.id.layout_password);
		layout_send_us_feedback = (RelativeLayout)findViewById(R.id.layout_send_us_feedback);
		layout_disable_your_account = (RelativeLayout)findViewById(R.id.layout_disable_your_account);
		layout_sign_out = (RelativeLayout)findViewById(R.id.layout_sign_out);
		layout_about = (RelativeLayout)findViewById(R.id.layout_about);
		layout_privacy_policy = (RelativeLayout)findViewById(R.id.layout_privacy_policy);
		layout_terms_conditions = (RelativeLayout)findViewById(R.id.layout_terms_conditions);
		// Not given a click listener; it only displays the nickname, or an empty string when none
		// is stored.
		tv_name = (TextView)findViewById(R.id.tv_name);
		
		layout_notifications.setOnClickListener(this);
		layout_blocked_profiles.setOnClickListener(this);
		layout_email_address.setOnClickListener(this);
		layout_password.setOnClickListener(this);
		layout_send_us_feedback.setOnClickListener(this);
		layout_disable_your_account.setOnClickListener(this);
		layout_sign_out.setOnClickListener(this);
		layout_about.setOnClickListener(this);
		layout_privacy_policy.setOnClickListener(this);
		layout_terms_conditions.setOnClickListener(this);
	}
	
	//设置信息
	private void setView(){
		//设置用户名称
		tv_name.setText(sp.getString("nickname", ""));
	}
	
	/**
	 * The loading dialog is shown only when one exists, and both callbacks stop it before
	 * navigating away.
	 */
	private void LogOut(){
		if(dialog_loading!=null)
			dialog_loading.create().show();
		// The request is asynchronous; each callback finishes this activity itself, so nothing
		// after enqueue waits on the result.
		ApiClient.getApiService().logout(token).enqueue(new BaseCallback<Void>() {

			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if(dialog_loading!=null)
					dialog_loading.DialogStop();
				//清空本地用户信息
				MarketUtils.ClearUserInfo(sp);
				//清空已经保存的用户留言和moment
				MarketUtils.SaveUserCommentAndMoment(null, null);
				
				//跳转登录页面
				Intent intent = new Intent();
				intent.setClass(ActivitySetting.this,ActivityLogOrReg.class);
				// NEW_TASK together with CLEAR_TASK empties the task before the login screen
				// starts, so back cannot lead into the signed-out screens. finish then ends this
				// instance as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				// On failure the local user info is still cleared, so the user leaves signed out
				// either way. Saved comments and moments are left as they are on this path.
				if(dialog_loading!=null)
					dialog_loading.DialogStop();
				//清空本地用户信息
				MarketUtils.ClearUserInfo(sp);
				
				//跳转登录页面
				Intent intent = new Intent();
				intent.setClass(ActivitySetting.this,ActivityLogOrReg.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
	}
	@Override
	public void onClick(View v) {
		if(v == layout_notifications){
			//Notifications
			Intent intent=new Intent();
			intent.setClass(ActivitySetting.this,ActivityNotifications.class);
			startActivity(intent);
		}
		else if(v == layout_blocked_profiles){
			//跳转解锁界面
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityBlockedUsers.class);
			startActivity(intent);
		}
		else if(v == layout_email_address){
			//跳转邮件界面
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, 	ActivityChangeEmail.class);
			startActivity(intent);
		}
		else if(v == layout_password){
			//跳转密码界面
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityChangePassword.class);
			startActivity(intent);
		}
		else if(v == layout_send_us_feedback){
			//跳转反馈界面
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityFeedback.class);
			startActivity(intent);
		}
		else if(v == layout_disable_your_account){
			//跳转禁用界面
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityDisableAccount.class);
			startActivity(intent);
		}
		else if(v == layout_sign_out){
			Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
			builder.setCannel(true);
			builder.setTitle(getResources().getString(R.string.sign_out_tip));
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//退出登录
					LogOut();
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if(v == layout_about){
			//跳转关于
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityAbout.class);
			startActivity(intent);
		}
		else if(v == layout_privacy_policy){
			//跳转隐私条款
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityDefaultWeb.class);
			// ActivityDefaultWeb takes its page title and address from the title and url extras.
			intent.putExtra("title", getResources().getString(R.string.privacy_policy));
			intent.putExtra("url", "https://app-site.example/privacy.html");
			startActivity(intent);
		}
		else if(v == layout_terms_conditions){
			//跳转使用条款
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityDefaultWeb.class);
			intent.putExtra("title", getResources().getString(R.string.terms_conditions));
			intent.putExtra("url", "https://app-site.example/terms.html");
			startActivity(intent);
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		// Closes the screen; there is nothing to save here.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key only closes the screen and reports the event as handled.
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
