/*
 * Shows and edits the current user's search filter. It loads the saved record for the stored user
 * id from DbSearchFilter, copies its country, state and city into a LocationInfo for the area
 * popup, and fills five rows with text. The looking-for and activity dialogs write straight into
 * searchFilterInfo. Location, age range and show-me values arrive through a receiver registered
 * for three actions. Edits stay in memory until the right top button stores the record and
 * broadcasts a search action; back and the left button only close the screen.
 */
package com.syvetor.nsaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_DanXuan;
import com.syvetor.nsaster.common.Dialog_Model;
import com.syvetor.nsaster.common.PopWindow_ChoiseAgeRange;
import com.syvetor.nsaster.common.PopWindow_ChoiseArea;
import com.syvetor.nsaster.common.PopWindow_ChoiseShowMe;
import com.syvetor.nsaster.dbutils.DbSearchFilter;
import com.syvetor.nsaster.model.City;
import com.syvetor.nsaster.model.Country;
import com.syvetor.nsaster.model.LocationInfo;
import com.syvetor.nsaster.model.SearchFilterInfo;
import com.syvetor.nsaster.model.State;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.MarketUtils;

public class ActivitySearchFilter extends ActivityBase implements OnClickListener{

	//总界面
	private RelativeLayout layout_activity;
	private RelativeLayout layout_show_me;
	private RelativeLayout layout_looking_for;
	private RelativeLayout layout_location;
	private RelativeLayout layout_age_range;
	
	private TextView tv_show_me;
	private TextView tv_looking_for;
	private TextView tv_location;
	private TextView tv_activity;
	private TextView tv_age_range;
	
	/**
	 * Built by initData from the stored record, passed to the area popup, and replaced whole
	 * whenever a choiselocation broadcast arrives.
	 */
	private LocationInfo locationInfo;
	/**
	 * The one filter record this screen edits. Every picker and the receiver change its fields,
	 * and only TopRightButtonClick writes it back to the database.
	 */
	private SearchFilterInfo searchFilterInfo;
	private DbSearchFilter dbSearchFilter;
	
	/**
	 * Read once in onCreate and used only as size arguments for the area popup.
	 */
	private int ScreenWidth,ScreenHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//隐去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_searchfilter);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout); 
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.filter));
		super.SetIsShowLeftButton(true);
		super.SetIsShowLeftTextview(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.SetLeftTextviewStr(getResources().getString(R.string.back));
		super.SetIsShowRightTextview(true);
		super.SetRightTextviewStr(getResources().getString(R.string.save));
		super.onCreate(savedInstanceState);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		ScreenHeight = wm.getDefaultDisplay().getHeight();
		
		// Registered before the data loads and unregistered in onDestroy, so the receiver lives
		// exactly as long as this screen.
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.nsaster.choiselocation"); 
		intentFilter.addAction("com.syvetor.nsaster.choiseagerange"); 
		intentFilter.addAction("com.syvetor.nsaster.choiseshowme"); 
		AndroidUtils.registerOwnReceiver(this, this.myReceiver, intentFilter);
		
		dbSearchFilter = new DbSearchFilter(this);
		
		// initView must run first because setView writes into its TextViews. initData must run
		// before setView because setView reads searchFilterInfo.
		initView();
		initData();
		setView();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(this.myReceiver);
		super.onDestroy();
	}
	
	//初始化界面
	private void initView(){
		layout_show_me = (RelativeLayout)findViewById(R.id.layout_show_me);
		layout_looking_for = (RelativeLayout)findViewById(R.id.layout_looking_for);
		layout_location = (RelativeLayout)findViewById(R.id.layout_location);
		layout_activity = (RelativeLayout)findViewById(R.id.layout_activity);
		layout_age_range = (RelativeLayout)findViewById(R.id.layout_age_range);
		
		tv_show_me = (TextView)findViewById(R.id.tv_show_me);
		tv_looking_for = (TextView)findViewById(R.id.tv_looking_for);
		tv_location = (TextView)findViewById(R.id.tv_location);
		tv_activity = (TextView)findViewById(R.id.tv_activity);
		tv_age_range= (TextView)findViewById(R.id.tv_age_range);
		
		layout_show_me.setOnClickListener(this);
		layout_looking_for.setOnClickListener(this);
		layout_location.setOnClickListener(this);
		layout_activity.setOnClickListener(this);
		layout_age_range.setOnClickListener(this);
	}
	
	//初始化数据
	private void initData(){
		// The user id falls back to 0 when none is stored. The record's string fields are
		// dereferenced right away, so the lookup must return an object whose strings are non-null.
		searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
		
		locationInfo = new LocationInfo();
		// The country is always built. State and city are built only when their stored id is
		// non-empty; an empty id leaves that LocationInfo field null.
		Country country = new Country();
		country.id = searchFilterInfo.country_id;
		country.name = searchFilterInfo.country_name;
		country.iso = searchFilterInfo.country_iso;
		locationInfo.country = country;
		
		if(!searchFilterInfo.state_id.equals(""))
		{
			State state = new State();
			state.id = searchFilterInfo.state_id;
			state.country_id = searchFilterInfo.country_id;
			state.name = searchFilterInfo.state_name;
			locationInfo.state = state;
		}
		
		if(!searchFilterInfo.city_id.equals(""))
		{
			City city = new City();
			city.id = searchFilterInfo.city_id;
			city.name = searchFilterInfo.city_name;
			city.state_id = searchFilterInfo.state_id;
			locationInfo.city = city;
		}
	}
	
	//设置界面
	private void setView(){
		setView_showme();
		tv_looking_for.setText(MarketUtils.GetUserLookingforByInt(this,searchFilterInfo.filter_lookfor));
		// Shows the most specific level that has a name: "city, state" when a city is stored, else
		// the state and country joined by a space, else the country alone.
		if(!searchFilterInfo.city_name.equals("")){
			tv_location.setText(searchFilterInfo.city_name+", "+searchFilterInfo.state_name);
		}
		else if(!searchFilterInfo.state_name.equals("")){
			tv_location.setText(searchFilterInfo.state_name+" "+searchFilterInfo.country_name);
		}
		else{
			tv_location.setText(searchFilterInfo.country_name);
		}
		//筛选的活动是从1开始，要改成0开始的形式
		tv_activity.setText(MarketUtils.GetFilterActivityByInt(this, searchFilterInfo.filter_activity+1));
		tv_age_range.setText(searchFilterInfo.filter_min_age+" - "+searchFilterInfo.filter_max_age);
	}

	/**
	 * Maps the show-me code to labels from looking_for_gender. Codes 1-3 pick one entry. Codes 4-6
	 * pick a pair: 4 is first+second, 5 is second+third, 6 is first+third. Code 7 joins all three
	 * with commas. Any other code leaves the row empty. The receiver repeats this mapping, so both
	 * places must change together.
	 */
	private void setView_showme(){
		String[] looking_forArr = getResources().getStringArray(R.array.looking_for_gender);
		String str = "";
		if(searchFilterInfo.filter_showme == 1)
		{
			str = looking_forArr[0];
		}
		else if(searchFilterInfo.filter_showme == 2)
		{
			str = looking_forArr[1];
		}
		else if(searchFilterInfo.filter_showme == 3)
		{
			str = looking_forArr[2];
		}
		else if(searchFilterInfo.filter_showme == 4)
		{
			str = looking_forArr[0]+","+looking_forArr[1];
		}
		else if(searchFilterInfo.filter_showme == 5)
		{
			str = looking_forArr[1]+","+looking_forArr[2];
		}
		else if(searchFilterInfo.filter_showme == 6)
		{
			str = looking_forArr[0]+","+looking_forArr[2];
		}
		else if(searchFilterInfo.filter_showme == 7)
		{
			str = looking_forArr[0]+","+looking_forArr[1]+","+looking_forArr[2];
		}
		tv_show_me.setText(str);
	}
	
	/**
	 * Handles the three actions registered in onCreate. Each branch updates searchFilterInfo and
	 * the matching row; nothing is saved to the database here.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.syvetor.nsaster.choiselocation")){
            	// The incoming object replaces locationInfo. An absent city or state clears its
            	// stored id and name, so choosing only a country also wipes an earlier state and
            	// city.
            	locationInfo = (LocationInfo)intent.getSerializableExtra("locationInfo");

            	String tvLocationStr = "";
        		if(locationInfo.city != null){
        		    //表示已选择城市
        			searchFilterInfo.city_id = locationInfo.city.id;
        			searchFilterInfo.city_name = locationInfo.city.name;
        		}
        		else{
        			searchFilterInfo.city_id = "";
        			searchFilterInfo.city_name = "";
        		}
        		if(locationInfo.state != null){
        			//表示已选择州或国家
        			searchFilterInfo.state_id = locationInfo.state.id;
        			searchFilterInfo.state_name = locationInfo.state.name;
        		}
        		else{
        			searchFilterInfo.state_id = "";
        			searchFilterInfo.state_name = "";
        		}
        		// Unlike state and city, an absent country keeps the country values already stored
        		// in the record.
        		if(locationInfo.country != null){
        			//表示已选择州或国家
        			searchFilterInfo.country_id = locationInfo.country.id;
        			searchFilterInfo.country_name = locationInfo.country.name;
        			searchFilterInfo.country_iso = locationInfo.country.iso;
        		}

        		
        		// Builds the label from the new choice: "city, state" when a city is present,
        		// "state, country" when only a state is present, else the country name.
        		if(locationInfo.city != null){
        			tvLocationStr += locationInfo.city.name +", "+ locationInfo.state.name;
        		}
        		else{
        			if(locationInfo.state != null){
        				tvLocationStr += locationInfo.state.name + ", "+locationInfo.country.name;
        			}
        			else{
        				tvLocationStr += locationInfo.country.name;
        			}
        		}
        		tv_location.setText(tvLocationStr);
            }
            else if(action.equals("com.syvetor.nsaster.choiseagerange")){
            	// Missing extras default to 18 and 59, so a broadcast without them sets the range
            	// to 18 - 59.
            	searchFilterInfo.filter_min_age = intent.getIntExtra("min", 18);
            	searchFilterInfo.filter_max_age = intent.getIntExtra("max", 59);
            	tv_age_range.setText(searchFilterInfo.filter_min_age + " - "+searchFilterInfo.filter_max_age);
            }
            else if(action.equals("com.syvetor.nsaster.choiseshowme")){
            	// A missing extra defaults to code 1. The label mapping below duplicates
            	// setView_showme.
            	searchFilterInfo.filter_showme = intent.getIntExtra("showme", 1);
            	String[] looking_forArr = getResources().getStringArray(R.array.looking_for_gender);
    			String str = "";
    			if(searchFilterInfo.filter_showme == 1)
    			{
    				str = looking_forArr[0];
    			}
    			else if(searchFilterInfo.filter_showme == 2)
    			{
    				str = looking_forArr[1];
    			}
    			else if(searchFilterInfo.filter_showme == 3)
    			{
    				str = looking_forArr[2];
    			}
    			else if(searchFilterInfo.filter_showme == 4)
    			{
    				str = looking_forArr[0]+","+looking_forArr[1];
    			}
    			else if(searchFilterInfo.filter_showme == 5)
    			{
    				str = looking_forArr[1]+","+looking_forArr[2];
    			}
    			else if(searchFilterInfo.filter_showme == 6)
    			{
    				str = looking_forArr[0]+","+looking_forArr[2];
    			}
    			else if(searchFilterInfo.filter_showme == 7)
    			{
    				str = looking_forArr[0]+","+looking_forArr[1]+","+looking_forArr[2];
    			}
    			tv_show_me.setText(str);
            }
        }
    }
	
	private MyBroadcastReciver myReceiver;
	@Override
	public void onClick(View v) {
		//弹出展现范围的窗口
		if(v == layout_show_me){	
			// The popup is seeded with the current code; the receiver handles the choiseshowme
			// action.
			PopWindow_ChoiseShowMe popWindow = new PopWindow_ChoiseShowMe(this,searchFilterInfo.filter_showme);
			popWindow.showPopupWindow(layout_bottom);
		}
		else if(v == layout_looking_for){
			String[] looking_forArr = getResources().getStringArray(R.array.looking_for_gender);
			Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, looking_forArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
					// The chosen index is stored unchanged. setView turns the same number back
					// into text through GetUserLookingforByInt.
					searchFilterInfo.filter_lookfor = builder.getChoiseIndex();

					tv_looking_for.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if(v == layout_location){
			PopWindow_ChoiseArea popWindow = new PopWindow_ChoiseArea(this, locationInfo,ScreenWidth, ScreenHeight,1);
			popWindow.showPopupWindow(layout_bottom);
		}
		else if(v == layout_activity){
			// An is_vip value of 0, or no stored value, counts as non-VIP, and such users never
			// reach the activity picker. They go to ActivityPayVIP with extra index 3 when Google
			// Play is supported, and otherwise see the zhifu_tip message.
			if(sp.getInt("is_vip", 0) == 0)
			{
				//不是VIP，跳转购买VIP界面
				if(MarketUtils.CheckSupportGooglePlay(this))
				{
					Intent intent = new Intent();
					intent.setClass(ActivitySearchFilter.this, ActivityPayVIP.class);
					intent.putExtra("index", 3);
					startActivity(intent);
				}
				else
				{
					Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
					builder.setCannel(true);
					builder.setMessage(getResources().getString(R.string.zhifu_tip));
					builder.setPositiveButton(getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
			else
			{
				String[] activityArr = getResources().getStringArray(R.array.activity_content);
				Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, activityArr);
				builder.setCannel(true);
				builder.setChoiseButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						
						// Stored as the chosen index minus one; for example, index 0 becomes -1.
						// setView adds the one back before looking up the label.
						searchFilterInfo.filter_activity = builder.getChoiseIndex()-1;
						tv_activity.setText(builder.getChoiseContent());
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
		else if(v == layout_age_range){
			// The popup starts from the current min and max; the receiver handles the
			// choiseagerange action.
			PopWindow_ChoiseAgeRange popWindow = new PopWindow_ChoiseAgeRange(this, searchFilterInfo.filter_min_age,searchFilterInfo.filter_max_age);
			popWindow.showPopupWindow(layout_bottom);
		}	
	}
	
	@Override
	public void TopLeftButtonClick() {
		// Closes without saving, so any changes made to searchFilterInfo are dropped.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key behaves like the left button: it closes without saving, and the event is
		// reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void TopRightButtonClick() {
		// The record is written first, then the search action is broadcast, and only then does the
		// screen close.
		dbSearchFilter.updateInfoByUserId(searchFilterInfo);
		Intent intent = new Intent();
		intent.setAction("com.syvetor.nsaster.search");
		sendBroadcast(intent);
		finish();
	}
	
}
