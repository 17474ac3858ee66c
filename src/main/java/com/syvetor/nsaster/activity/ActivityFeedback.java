package com.syvetor.nsaster.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;

import retrofit2.Call;
import retrofit2.Response;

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
		final String content = et_content.getText().toString().trim();
		if (content.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.act_feedback_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().feedBack(token, content).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
