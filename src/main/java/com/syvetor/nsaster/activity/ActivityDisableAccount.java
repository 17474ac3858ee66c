/*
 * Asks for the current password and sends it, passed through MarketUtils.encrypt, with the session
 * token to disableAccount. The callback's done hook clears the stored user from sp. It then opens
 * ActivityLogOrReg as a fresh task, so nothing from the old session stays on the back stack. The
 * top-left button only finishes the screen.
 */
package com.syvetor.nsaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.utils.MarketUtils;

/**
 * 禁用账号: after the password is accepted the session is cleared and the login screen opens.
 */
public class ActivityDisableAccount extends ActivityBase implements View.OnClickListener {

	private EditText et_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_disableaccount);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.act_disable_title));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The loading dialog is optional, and the request still goes out when it is null.
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().disableAccount(token, MarketUtils.encrypt(et_password.getText().toString())).enqueue(new SubmitCallback() {
			@Override
			protected void done() {
				MarketUtils.ClearUserInfo(sp);
				Intent intent = new Intent(ActivityDisableAccount.this, ActivityLogOrReg.class);
				// CLEAR_TASK only works together with NEW_TASK, and together they drop every
				// activity in the task, so Back from the login screen cannot reach screens of the
				// disabled account.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
