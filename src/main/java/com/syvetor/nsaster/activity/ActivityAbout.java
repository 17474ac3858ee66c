/*
 * Shows the about screen with the app name and version. The screen builds its own layout and
 * records the shared top-bar settings (title text, back arrow and label), then hands control to
 * ActivityBase.onCreate. Afterwards it fills the version line from MarketUtils.GetClientVersion
 * through a formatted string resource. Tapping the top-left area closes the screen.
 */
package com.syvetor.nsaster.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.utils.MarketUtils;

/**
 * 关于: app name and version.
 */
public class ActivityAbout extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.act_about_title));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		// Every bar setting must be made before this call, because ActivityBase reads them only
		// once, while building its frame.
		super.onCreate(savedInstanceState);

		// This lookup still works after super.onCreate, because the layout root now sits inside
		// the base frame, which is the content view.
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		tv_version.setText(getResources().getString(R.string.act_version, MarketUtils.GetClientVersion(this)));
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
