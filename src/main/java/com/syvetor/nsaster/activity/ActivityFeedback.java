/*
 * Collects free text and posts it with the session token to feedBack. The reply goes to a plain
 * SubmitCallback with no extra success step. Blank input stops at a toast and is never sent.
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

/**
 * 意见反馈: sends the typed text; empty text is refused.
 */
public class ActivityFeedback extends ActivityBase implements View.OnClickListener {

	private EditText et_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.act_feedback_title));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimming before the check makes "   " count as empty, and the trimmed text is also what
		// gets sent.
		final String content = et_content.getText().toString().trim();
		if (content.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.act_feedback_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		if (dialog_loading != null)
			dialog_loading.create().show();
		// Nothing is added to the callback, so the outcome is whatever SubmitCallback does on its
		// own.
		ApiClient.getApiService().feedBack(token, content).enqueue(new SubmitCallback());
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
