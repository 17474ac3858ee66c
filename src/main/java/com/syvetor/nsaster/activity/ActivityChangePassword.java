/*
 * Changes the signed-in user's password. The current password must not be empty, and the new one
 * must pass PasswordAccepted. Both are then trimmed, passed through MarketUtils.encrypt and sent
 * with the session token to changePassword. SubmitCallback handles the answer.
 */
package com.syvetor.nsaster.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.utils.MarketUtils;

/**
 * 修改密码: current and new password, both encoded like at sign-up.
 */
public class ActivityChangePassword extends ActivityBase implements View.OnClickListener {

	private EditText et_old_password, et_new_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changepassword);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.act_password_title));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		// The only click source registered, so onClick does not check which view was tapped.
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// An empty current password is refused, and the new one by registration's rule, before anything is sent.
		String old_password = et_old_password.getText().toString().trim();
		String new_password = et_new_password.getText().toString().trim();
		// An empty current password only shows a toast; unlike the new password, the field is not
		// cleared and no length rule applies.
		if (old_password.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		// For example, a 4-character new password shows the length toast, clears et_new_password
		// and stops here without a request.
		if (!PasswordAccepted(new_password, et_new_password))
			return;
		// The dialog is shown only after both checks pass, so refused input never leaves it open.
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().changePassword(token, MarketUtils.encrypt(old_password),
				MarketUtils.encrypt(new_password)).enqueue(new SubmitCallback());
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
