/*
 * Displays a web page in a WebView under the common top bar. The page address comes from the "url"
 * extra and the bar title from the "title" extra. The back control closes the screen.
 */
package com.syvetor.nsaster.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syvetor.nsaster.R;

/**
 * 网页: shows the page of the "url" extra under the "title" extra.
 */
public class ActivityDefaultWeb extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_defaultweb);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		// A missing "title" extra gives null, which the title TextView shows as empty text.
		setTopTitle(getIntent().getStringExtra("title"));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		WebView webview = (WebView) findViewById(R.id.webview);
		// 链接在本页内打开
		webview.setWebViewClient(new WebViewClient());
		// The page is loaded once here. The back control only finishes the activity, so the
		// WebView's own history is never stepped back through.
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
