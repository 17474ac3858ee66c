/*
 * Shows the signed-in user's profile as an editable form and saves it to the server. onCreate
 * fills the form via setView from values read through sp, then taps on each row open a date
 * picker, an area popup or a single-choice dialog that writes the picked value into a field and
 * its label. A location chosen elsewhere arrives as a broadcast and replaces locationInfo. Save
 * runs TopRightButtonClick, then UpdateUserInfo, then GetUserInfo, which stores the returned
 * profile, broadcasts a refresh and closes the page; back and the left button close it without
 * saving.
 */
package com.syvetor.nsaster.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_DanXuan;
import com.syvetor.nsaster.common.PopWindow_ChoiseArea;
import com.syvetor.nsaster.model.City;
import com.syvetor.nsaster.model.Country;
import com.syvetor.nsaster.model.LocationInfo;
import com.syvetor.nsaster.model.State;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.MarketUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 更新用户基本信息
 */
public class ActivityUpdateInfo extends ActivityBase implements View.OnClickListener {
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it only receives while
	 * the page exists.
	 */
	private MyBroadcastReciver myReceiver;
	private RelativeLayout layout_nickname, layout_birthday, layout_location, layout_gender, layout_height,
	layout_orientation, layout_relationship_status, layout_body_type, layout_smoking, layout_drinking;
	private TextView tv_birthday, tv_location, tv_gender, tv_height,
	tv_orientation, tv_relationship_status, tv_body_type, tv_smoking, tv_drinking;
	private EditText et_nickname;
	private int ScreenWidth, ScreenHeight;
	/**
	 * The English locale keeps the digits ASCII; the picker's 0-based month becomes a two-digit
	 * 1-based month in the text.
	 */
	DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	/**
	 * Starts at the current time and is only changed by the picker callback, so the first picker
	 * opens on today rather than on the stored birth date, and later pickers reopen on the last
	 * pick.
	 */
	Calendar dateAndTime = Calendar.getInstance(Locale.ENGLISH);
	DatePickerDialog.OnDateSetListener d_start = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picker's monthOfYear is 0-based like Calendar.MONTH, so it is passed straight
			// through.
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// birth holds the same text the label shows, and that text is what UpdateUserInfo
			// sends.
			birth = fmtDate.format(dateAndTime.getTime());
			tv_birthday.setText(birth);
		}

	};
	/**
	 * Ids are kept as strings; at save time a missing state or city is sent as "0".
	 */
	private String birth, country_id, state_id, city_id, nickname;
	/**
	 * Each value is an index into a string array that setView reads as 1-based; for height,
	 * relationship, body type, smoking and drinking, 0 means not set and shows "-".
	 */
	private int gender, height, sexuality, relationship_status, body_type, smoking, drinking;
	private LocationInfo locationInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 绑定页面整体内容布局
		setContentView(R.layout.activity_updateinfo);
		// 获取整个内容布局控件
		LinearLayout container = (LinearLayout)findViewById(R.id.layout);
		// 绑定子布局
		SetContentLayout(container);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		// 设置标题
		super.setTopTitle(getResources().getString(R.string.detail));
		// 是否显示返回按钮
		super.SetIsShowLeftButton(true);
		// 是否文字显示返回
		super.SetIsShowLeftTextview(true);
		// 设置返回按钮背景资源
		super.SetLeftButtonBG(R.mipmap.btn_back);
		// 设置文字返回
		super.SetLeftTextviewStr(getResources().getString(R.string.back));
		// 是否显示标题栏右边的文字
		super.SetIsShowRightTextview(true);
		// 标题栏右边显示内容
		super.SetRightTextviewStr(getResources().getString(R.string.save));
		super.onCreate(savedInstanceState);
		// 接收选择地区完成后的广播事件
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter_getlocation = new IntentFilter();
		intentFilter_getlocation.addAction("com.syvetor.nsaster.choiselocation");
		// The filter holds only the choiselocation action, which the receiver checks again before
		// reading the extra.
		AndroidUtils.registerOwnReceiver(this, myReceiver, intentFilter_getlocation);

		// The screen size is only used to size the area popup.
		WindowManager  wm= (WindowManager)getSystemService(WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		ScreenHeight = wm.getDefaultDisplay().getHeight();

		// initView must run first because setView and onClick use the views it looks up.
		initView();
		setView();
	}

	@Override
	protected void onDestroy() {
		// 关闭接受广播事件
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	/**
	 * The nickname row gets no listener; its text field is edited in place.
	 */
	private void initView() {
		layout_nickname = (RelativeLayout) findViewById(R.id.layout_nickname);
		layout_birthday = (RelativeLayout) findViewById(R.id.layout_birthday);
		layout_location = (RelativeLayout) findViewById(R.id.layout_location);
		layout_gender = (RelativeLayout) findViewById(R.id.layout_gender);
		layout_height = (RelativeLayout) findViewById(R.id.layout_height);
		layout_orientation = (RelativeLayout) findViewById(R.id.layout_orientation);
		layout_relationship_status = (RelativeLayout) findViewById(R.id.layout_relationship_status);
		layout_body_type = (RelativeLayout) findViewById(R.id.layout_body_type);
		layout_smoking = (RelativeLayout) findViewById(R.id.layout_smoking);
		layout_drinking = (RelativeLayout) findViewById(R.id.layout_drinking);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_height = (TextView) findViewById(R.id.tv_height);
		tv_orientation = (TextView) findViewById(R.id.tv_orientation);
		tv_relationship_status = (TextView) findViewById(R.id.tv_relationship_status);
		tv_body_type = (TextView) findViewById(R.id.tv_body_type);
		tv_smoking = (TextView) findViewById(R.id.tv_smoking);
		tv_drinking = (TextView) findViewById(R.id.tv_drinking);

		layout_birthday.setOnClickListener(this);
		layout_location.setOnClickListener(this);
		layout_gender.setOnClickListener(this);
		layout_height.setOnClickListener(this);
		layout_orientation.setOnClickListener(this);
		layout_relationship_status.setOnClickListener(this);
		layout_body_type.setOnClickListener(this);
		layout_smoking.setOnClickListener(this);
		layout_drinking.setOnClickListener(this);
	}

	private void setView() {
		// Each value that sp returns for a key falls back to a default, an empty string for text,
		// so a missing key fills an empty field instead of failing.
		et_nickname.setText(sp.getString("nickname", ""));
		birth = sp.getString("birth", "");
		tv_birthday.setText(birth);
		String country = sp.getString("country_name", "");
		String state = sp.getString("state_name", "");
		String city = sp.getString("city_name", ""); 
		country_id = sp.getString("country_id", "");
		state_id = sp.getString("state_id", "");
		city_id = sp.getString("city_id", "");
		String country_iso = sp.getString("country_iso", "");
		// Builds locationInfo from the stored values with all three parts present, even when the
		// ids are empty, so TopRightButtonClick can read its parts until the receiver replaces it.
		locationInfo = new LocationInfo();
		Country countryModel = new Country(); countryModel.id = country_id; countryModel.name = country; countryModel.iso = country_iso;
		locationInfo.country = countryModel;
		State stateModel = new State(); stateModel.id = state_id; stateModel.country_id = country_id; stateModel.name = state;
		locationInfo.state = stateModel;
		City cityModel = new City(); cityModel.id = city_id; cityModel.name = city; cityModel.state_id = state_id;
		locationInfo.city = cityModel;
		// Label rule: with a city, "city, state"; else with a state, "state, country"; else the
		// country alone, which may be empty.
		if(!city.equals(""))
			tv_location.setText(city + ", " + state);
		else if(!state.equals(""))
			tv_location.setText(state + ", " + country);
		else
			tv_location.setText(country);   

		gender = sp.getInt("gender", 1);
		// Gender defaults to 1, so the first array entry is shown; a stored 2 selects entry index
		// 1.
		tv_gender.setText(getResources().getStringArray(R.array.xingbie_1)[gender - 1]);
		height = sp.getInt("height", 0);
		// A height of 0 shows "-"; a stored 5 shows entry index 4 of height_content.
		if(height == 0) tv_height.setText("-"); else
			tv_height.setText(getResources().getStringArray(R.array.height_content)[height - 1]);
		sexuality = sp.getInt("sexuality", 1);
		tv_orientation.setText(getResources().getStringArray(R.array.xingquxiang)[sexuality - 1]);
		relationship_status = sp.getInt("relationship", 0);
		if(relationship_status == 0) tv_relationship_status.setText("-"); else
			tv_relationship_status.setText(getResources().getStringArray(R.array.relationship_content)[relationship_status - 1]);
		body_type = sp.getInt("body_type", 0);
		if(body_type == 0) tv_body_type.setText("-"); else 
			tv_body_type.setText(getResources().getStringArray(R.array.body_type_content)[body_type - 1]);
		smoking = sp.getInt("smoking", 0);
		if(smoking == 0) tv_smoking.setText("-"); else
			tv_smoking.setText(getResources().getStringArray(R.array.smoking_content)[smoking - 1]);
		drinking = sp.getInt("drinking", 0);
		if(drinking == 0) tv_drinking.setText("-"); else
			tv_drinking.setText(getResources().getStringArray(R.array.drinking_content)[drinking - 1]);
	}

	/**
	 * 更新用户基本信息
	 */
	private void UpdateUserInfo() {
		// The loading dialog is optional; both callbacks stop it so it never stays up after the
		// request ends.
		if(dialog_loading != null)
			dialog_loading.create().show();
		// The arguments are positional and must stay in the order the service method declares.
		ApiClient.getApiService().updateUserBasicInfo(
				token, sexuality,
				nickname, country_id, state_id, city_id,
				birth, height, body_type, smoking, drinking, relationship_status
				).enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if(dialog_loading != null)
							dialog_loading.DialogStop();
						// The page is only closed after the follow-up fetch succeeds, not on this
						// success alone.
						GetUserInfo();
					}
					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if(dialog_loading != null)
							dialog_loading.DialogStop();
						super.onFail(call, t, response);
					}
				});
	}

	// 获取用户信息并保存，然后通知刷新并关闭页面
	private void GetUserInfo() {
		ApiClient.getApiService().getUserInfo(
				token, 1, 1
				).enqueue(new BaseCallback<UserInfo>() {
					@Override
					protected void onSuccess(Call<Result<UserInfo>> call, UserInfo userInfo) {
						// The fresh profile is stored before the broadcast and before finish, so
						// the saved values are in place by the time the refresh is announced.
						MarketUtils.SaveUserInfo(sp, userInfo);
						MarketUtils.SaveUserCommentAndMoment(userInfo.comments, userInfo.moments);

						Intent intent = new Intent();
						intent.setAction("com.syvetor.nsaster.refreshuserinfo");
						sendBroadcast(intent);

						finish();
					}
					// A failed refresh shows the error. The page stays open with the edits in place,
					// even though the update itself already succeeded, so Save can be tapped again.
					@Override
					protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
						super.onFail(call, t, response);
					}
				});
	}

	@Override
	public void onClick(View v) {
		// The picker opens on the date held in dateAndTime and reports the choice through d_start.
		if (v == layout_birthday) {
			DatePickerDialog dateDlg = new DatePickerDialog(this, d_start,
					dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
					dateAndTime.get(Calendar.DAY_OF_MONTH));
			dateDlg.show();

		} else if(v == layout_location) {
			// The popup gets the current locationInfo as its starting point and is anchored to
			// layout_bottom; the receiver listens for the choiselocation action that carries the
			// chosen LocationInfo.
			PopWindow_ChoiseArea pop = new PopWindow_ChoiseArea(this, locationInfo, ScreenWidth, ScreenHeight);
			pop.showPopupWindow(layout_bottom);  
		} else if(v == layout_gender) {
			String[] xingbieArr = getResources().getStringArray(R.array.xingbie_1);
			// builder is final so the button listener can read the choice from it after the user
			// picks.
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, xingbieArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index is stored as the builder reports it; it is saved to the server and
					// later read back by setView as 1-based.
					gender = builder.getChoiseIndex();
					tv_gender.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if(v == layout_height) {
			// Same pattern as gender: height keeps the picked index and the label shows the picked
			// text.
			String[]  heightArr = getResources().getStringArray(R.array.height_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, heightArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					height = builder.getChoiseIndex();
					tv_height.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if(v == layout_orientation) {
			// Orientation writes into sexuality, the field sent to the server.
			String[] xingquxiangArr = getResources().getStringArray(R.array.xingquxiang);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, xingquxiangArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sexuality = builder.getChoiseIndex();
					tv_orientation.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if(v == layout_relationship_status) {
			// The result goes into relationship_status; setView reads it under the key
			// "relationship".
			String[] relationshipArr = getResources().getStringArray(R.array.relationship_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, relationshipArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					relationship_status = builder.getChoiseIndex();
					tv_relationship_status.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if(v == layout_body_type) {
			// Body type follows the same flow; a new pick overwrites the field only when the
			// button is pressed.
			String[] bodytypeArr = getResources().getStringArray(R.array.body_type_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, bodytypeArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					body_type = builder.getChoiseIndex();
					tv_body_type.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if(v == layout_smoking) {
			// Cancelling the dialog leaves smoking and its label unchanged.
			String[] smokingArr = getResources().getStringArray(R.array.smoking_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, smokingArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					smoking = builder.getChoiseIndex();
					tv_smoking.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if(v == layout_drinking) {
			// Drinking is the last row and uses the same flow.
			String[] drinkingArr = getResources().getStringArray(R.array.drinking_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, drinkingArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drinking = builder.getChoiseIndex();
					tv_drinking.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Applies a location picked elsewhere to locationInfo and the location label, ignoring any
	 * message it cannot use.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored even though only this one is registered.
			if("com.syvetor.nsaster.choiselocation".equals(intent.getAction())) {
				Object extra;
				try {
					// Reading a serializable extra can throw while unpacking, so such a message is
					// dropped.
					extra = intent.getSerializableExtra("locationInfo");
				} catch (RuntimeException e) {
					return;
				}
				// Also rejects a null extra, since instanceof is false for null.
				if(!(extra instanceof LocationInfo))
					return;
				LocationInfo info = (LocationInfo) extra;
				// A city without a state is rejected because the label below reads state.name
				// whenever a city is present; a missing country is rejected because both save and
				// the label need it.
				if(info.country == null || (info.city != null && info.state == null))
					return;
				locationInfo = info;
				String msg = "";
				// Same label rule as setView.
				if(locationInfo.city != null)
					msg = msg + locationInfo.city.name + ", " + locationInfo.state.name;
				else if(locationInfo.state != null)
					msg = msg + locationInfo.state.name + ", " + locationInfo.country.name;
				else
					msg = msg + locationInfo.country.name;
				tv_location.setText(msg);
			}
		}
	}

	/**
	 * Leaves without saving; unsaved edits are lost.
	 */
	@Override
	public void TopLeftButtonClick() {
		// 标题栏左边显示按钮点击
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back also closes the page without saving and returns true so the key is treated as
		// handled.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			ret = true;
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void TopRightButtonClick() {
		// Trimming makes a nickname of only spaces count as empty and block the save.
		nickname = et_nickname.getEditableText().toString().trim();
		if(nickname.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.reg_nickname_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		// When the chosen location has no country, the id loaded by setView is kept.
		if(locationInfo.country != null) country_id = locationInfo.country.id;
		// A country-only pick sends state_id "0" and city_id "0"; a state pick sends its id and
		// city_id "0".
		if(locationInfo.state != null) state_id = locationInfo.state.id; else state_id = "0";
		if(locationInfo.city != null) city_id = locationInfo.city.id; else city_id = "0";
		UpdateUserInfo();
	}
}
