/*
 * Landing screen for users without a session: the login button opens UserLoginActivity, and any
 * other clicked view opens ActivityRegister. When the int extra userblock is 1, the tv_userblock
 * notice is also made visible.
 */
package com.syvetor.nsaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.login.UserLoginActivity;

/**
 * 登录或注册: entry for users without a session.
 */
public class ActivityLogOrReg extends ActivityBase implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logorreg);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(0);
		super.onCreate(savedInstanceState);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_signup).setOnClickListener(this);
		// 账号被封或登录失效
		if (getIntent().getIntExtra("userblock", 0) == 1) {
			findViewById(R.id.tv_userblock).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Only btn_login and btn_signup use this listener, so the else branch is the signup
		// button.
		if (v.getId() == R.id.btn_login) {
			intent.setClass(this, UserLoginActivity.class);
		} else {
			intent.setClass(this, ActivityRegister.class);
		}
		startActivity(intent);
	}
}
