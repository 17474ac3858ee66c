/*
 * Full-screen viewer for one picture sent as a base64 string in the base64Pic extra. onCreate
 * reads the extra, finds the ImageView, then decodes and shows the image, in that order. The back
 * key closes the viewer, and resume and pause are reported to the analytics agent.
 */
package com.syvetor.nsaster.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.utils.MarketUtils;
import com.umeng.analytics.MobclickAgent;

public class ActivityShowPicture extends Activity{

	private ImageView img_picture;
	private String base64Pic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showpicture);
		
		initParam();
		initView();
		setView();
	}
	
	private void initParam(){
		base64Pic = getIntent().getStringExtra("base64Pic");
	}
	
	private void initView(){
		img_picture = (ImageView)findViewById(R.id.img_picture);
	}
	
	/**
	 * Decoding skips as many leading characters as the pic_before string resource holds, so the
	 * extra must start with that prefix.
	 */
	private void setView(){
		// strip the data prefix before decoding
		Bitmap bitmap = MarketUtils.base64ToBitmap(base64Pic.substring(getResources().getString(R.string.pic_before).length()));
		img_picture.setImageBitmap(bitmap);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the report in onPause, so each resume of this screen is matched by a pause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
