/*
 * Shows push and email notification switches whose states come from the shared preferences, with 1
 * as on and 0 as off, defaulting to on. A tap sends the opposite value to the server through
 * pushSwitch. Only after the server succeeds is the new value written to preferences, and setView
 * then redraws both images from storage. When the request fails, the stored value and the image
 * stay unchanged.
 */
package com.syvetor.nsaster.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 通知Activity
 * 
 */
public class ActivityNotifications extends ActivityBase implements View.OnClickListener {
	

	// 控件
	private ImageView img_push, img_email;

	// 推送和邮件开关状态
	private int push_notification, email_notification;

	/**
	 * The layout and top bar are set before the base onCreate runs; the views are bound after it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notifications);
		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.notifications));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		// 初始化view控件
		initView();

		// 设置view
		setView();
	}

	// 初始化view控件
	private void initView() {
		img_push = (ImageView) findViewById(R.id.img_push);
		img_email = (ImageView) findViewById(R.id.img_email);
		img_push.setOnClickListener(this);
		img_email.setOnClickListener(this);
	}

	// 设置view
	private void setView() {
		// 初始化推送信息
		push_notification = sp.getInt("push_notification", 1);
		// These cached values are what onClick toggles, so they must be reread after each
		// successful change.
		email_notification = sp.getInt("email_notification", 1);
		// Values other than 0 or 1 leave the image as the layout set it.
		if (push_notification == 0) {
			img_push.setImageResource(R.mipmap.switch_off);
		} else if (push_notification == 1) {
			img_push.setImageResource(R.mipmap.switch_on);
		}
		if (email_notification == 0) {
			img_email.setImageResource(R.mipmap.switch_off);
		} else if (email_notification == 1) {
			img_email.setImageResource(R.mipmap.switch_on);
		}
	}

	// 设置推送和邮箱开关
	private void setNotification(final String type, final int value) {
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		// type must be one of the two preference keys below, or the server change is not stored
		// locally.
		ApiClient.getApiService().pushSwitch(token, type, value).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}

				// The key sent to the server is also the preference key; apply writes the change
				// asynchronously while the in-memory value updates at once for setView.
				if (type.equals("push_notification")) {
					editor = sp.edit();
					editor.putInt("push_notification", value);
					editor.apply();
				} else if (type.equals("email_notification")) {
					editor = sp.edit();
					editor.putInt("email_notification", value);
					editor.apply();
				}
				// 刷新view
				setView();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// The base failure handling still runs after the dialog is stopped.
				super.onFail(call, t, response);
			}
		});
	}
	
	// 按钮点击
	
	@Override
	public void onClick(View v) {
		// Each tap requests the opposite of the cached state; a stored value that is neither 0 nor
		// 1 makes the tap do nothing.
		if (v == img_push) {
			if (push_notification == 1) {
				setNotification("push_notification", 0);
			} else if (push_notification == 0) {
				setNotification("push_notification", 1);
			}
		} else if (v == img_email) {
			if (email_notification == 1) {
				setNotification("email_notification", 0);
			} else if (email_notification == 0) {
				setNotification("email_notification", 1);
			}
		}
	}

	// 返回监听
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	/**
	 * Back closes this screen directly and reports the key as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回按钮处理
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
