/*
 * Builds the common screen frame used by the app's activities. A subclass inflates its layout,
 * passes the root to SetContentLayout, records top-bar choices through the setters and then calls
 * super.onCreate. That call inflates activity_base, moves the root into its content frame, applies
 * the stored bar settings and makes the frame the content view. The base also reads the saved
 * token from the "setting" preferences, prepares two loading-dialog builders, reports resume and
 * pause to MobclickAgent, and sends taps on the bar's left and right areas to overridable hooks.
 */
package com.syvetor.nsaster.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_Loading;
import com.syvetor.nsaster.common.Dialog_Loading_1;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the screens with a top bar. Subclasses set their content view and call the setters
 * before super.onCreate; onCreate moves that content into the frame of activity_base.
 */
public class ActivityBase extends Activity {

	/**
	 * Preferences file "setting", opened in onCreate; subclasses also read values such as
	 * "user_id" from it.
	 */
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;
	/**
	 * Session token read in onCreate, empty when none is saved; the subclasses pass it as the
	 * first argument of their API calls.
	 */
	protected String token;
	protected String secret;
	/**
	 * In the shown subclasses, dialog_loading wraps single submits and dialog_loading_1 appears
	 * only on a list's first load.
	 */
	protected Dialog_Loading.Builder dialog_loading;
	protected Dialog_Loading_1.Builder dialog_loading_1;
	//窗口底部的锚点
	protected View layout_bottom;

	private ViewGroup contentLayout;
	/**
	 * These defaults show the bar with an empty text title and no side buttons or labels; the
	 * setters below overwrite them before super.onCreate.
	 */
	private boolean isShowTopLayout = true;
	private int titleOrImage = 1;
	private String navTitle = "";
	private boolean isShowLeftButton, isShowLeftTextview, isShowRightButton, isShowRightTextview;
	private int leftButtonBG, rightButtonBG;
	private String leftTextviewStr = "", rightTextviewStr = "";

	private ImageView img_top_left, img_top_right;
	private TextView tv_top_left, tv_top_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("setting", MODE_PRIVATE);
		token = sp.getString("token", "");
		dialog_loading = new Dialog_Loading.Builder(this);
		dialog_loading_1 = new Dialog_Loading_1.Builder(this);

		// Inflated without a parent, so the frame can become the whole content view at the end of
		// onCreate.
		View frame = getLayoutInflater().inflate(R.layout.activity_base, null);
		FrameLayout layout_content = (FrameLayout) frame.findViewById(R.id.base_layout_content);
		// contentLayout is null when a subclass never called SetContentLayout; the content frame
		// then stays empty.
		if (contentLayout != null) {
			//把子类的内容移入框架
			if (contentLayout.getParent() != null)
				((ViewGroup) contentLayout.getParent()).removeView(contentLayout);
			// This add succeeds only because the root was detached just above; adding a view that
			// still has a parent throws IllegalStateException.
			layout_content.addView(contentLayout);
		}
		layout_bottom = frame.findViewById(R.id.base_layout_bottom);
		img_top_left = (ImageView) frame.findViewById(R.id.base_img_top_left);
		img_top_right = (ImageView) frame.findViewById(R.id.base_img_top_right);
		tv_top_left = (TextView) frame.findViewById(R.id.base_tv_top_left);
		tv_top_right = (TextView) frame.findViewById(R.id.base_tv_top_right);
		TextView tv_title = (TextView) frame.findViewById(R.id.base_tv_title);
		ImageView img_top_logo = (ImageView) frame.findViewById(R.id.base_img_top_logo);

		frame.findViewById(R.id.base_layout_top).setVisibility(isShowTopLayout ? View.VISIBLE : View.GONE);
		tv_title.setText(navTitle);
		// A titleOrImage of 1 shows the text title and hides the logo; any other value shows the
		// logo instead.
		tv_title.setVisibility(titleOrImage == 1 ? View.VISIBLE : View.GONE);
		img_top_logo.setVisibility(titleOrImage == 1 ? View.GONE : View.VISIBLE);
		ShowLeftButtonSetBG(isShowLeftButton, leftButtonBG);
		ShowLeftTextviewSetStr(isShowLeftTextview, leftTextviewStr);
		img_top_right.setVisibility(isShowRightButton ? View.VISIBLE : View.GONE);
		// The "more" label beside the right image shares the right button's visibility.
		frame.findViewById(R.id.base_tv_top_right_more).setVisibility(isShowRightButton ? View.VISIBLE : View.GONE);
		// The image is set only when the button is shown, so the default rightButtonBG of 0 is
		// never used as a resource.
		if (isShowRightButton)
			img_top_right.setImageResource(rightButtonBG);
		tv_top_right.setVisibility(isShowRightTextview ? View.VISIBLE : View.GONE);
		tv_top_right.setText(rightTextviewStr);

		// Taps anywhere in the left or right bar area go to the hooks below, which do nothing
		// unless overridden.
		frame.findViewById(R.id.base_layout_top_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopLeftButtonClick();
			}
		});
		frame.findViewById(R.id.base_layout_top_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopRightButtonClick();
			}
		});
		// Replaces the layout the subclass set earlier with the frame that now holds its root.
		setContentView(frame);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every subclass reports resume and pause to MobclickAgent in pairs through these two
		// overrides.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Must be called before super.onCreate, because the root is moved only during onCreate; a
	 * later call has no effect.
	 */
	public void SetContentLayout(ViewGroup contentLayout) {
		this.contentLayout = contentLayout;
	}

	public void showTopLayout(boolean isShow) {
		isShowTopLayout = isShow;
	}

	//1 显示标题文字, 0 显示logo
	public void showTitleOrImage(int type) {
		titleOrImage = type;
	}

	public void setTopTitle(String title) {
		navTitle = title;
	}

	public void SetIsShowLeftButton(boolean isShow) {
		isShowLeftButton = isShow;
	}

	public void SetIsShowLeftTextview(boolean isShow) {
		isShowLeftTextview = isShow;
	}

	public void SetIsShowRightButton(boolean isShow) {
		isShowRightButton = isShow;
	}

	public void SetIsShowRightTextview(boolean isShow) {
		isShowRightTextview = isShow;
	}

	public void SetLeftButtonBG(int resId) {
		leftButtonBG = resId;
	}

	public void SetRightButtonBG(int resId) {
		rightButtonBG = resId;
	}

	public void SetLeftTextviewStr(String str) {
		leftTextviewStr = str;
	}

	public void SetRightTextviewStr(String str) {
		rightTextviewStr = str;
	}

	/**
	 * Callable only after onCreate has looked up img_top_left; before that the field is null.
	 * Subclasses may call it again later to change the button.
	 */
	public void ShowLeftButtonSetBG(boolean isShow, int resId) {
		img_top_left.setVisibility(isShow ? View.VISIBLE : View.GONE);
		if (isShow)
			img_top_left.setImageResource(resId);
	}

	public void ShowLeftTextviewSetStr(boolean isShow, String str) {
		tv_top_left.setVisibility(isShow ? View.VISIBLE : View.GONE);
		// The text is set even while the label is hidden, so it is already in place if the label
		// is shown later.
		tv_top_left.setText(str);
	}

	/**
	 * The default does nothing; each shown subclass overrides it with finish().
	 */
	public void TopLeftButtonClick() {
	}

	public void TopRightButtonClick() {
	}

	/**
	 * Registration's password rule: an empty password, or one outside 6 to 16 characters (the field
	 * is then emptied), is refused with a toast.
	 */
	protected boolean PasswordAccepted(String password, EditText et_password) {
		if (password.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
			return false;
		}
		// The bounds are inclusive. A 6- or 16-character password passes; a 5- or 17-character one
		// fails and the field is cleared for retyping.
		if (password.length() < 6 || password.length() > 16) {
			Toast.makeText(this, getResources().getString(R.string.reg_password_length_tip), Toast.LENGTH_SHORT).show();
			et_password.setText("");
			return false;
		}
		return true;
	}

	/**
	 * Answer to a form sent to the server: stops the loading dialog; on success done() tells the
	 * user and closes the screen.
	 */
	protected class SubmitCallback extends BaseCallback<Void> {
		@Override
		protected void onSuccess(Call<Result<Void>> call, Void data) {
			if (dialog_loading != null)
				dialog_loading.DialogStop();
			done();
		}

		/**
		 * Runs after the loading dialog has been stopped; a subclass can override it to react
		 * differently to success.
		 */
		protected void done() {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
			if (dialog_loading != null)
				dialog_loading.DialogStop();
			// The dialog is stopped first; whatever the base BaseCallback.onFail does with the
			// error follows.
			super.onFail(call, t, response);
		}
	}
}
