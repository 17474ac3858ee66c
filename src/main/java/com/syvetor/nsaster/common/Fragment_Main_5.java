/*
 * Shows the signed-in user's own profile screen from two sources: the "setting" shared preferences
 * and the comment and moment lists cached on NSAApplication. onCreateView reads the token,
 * registers a receiver for two refresh actions, binds views in initView and then draws them in
 * setView. setView finishes by rebuilding the comment rows and the moment rows. One refresh action
 * only redraws from the stored values; the other fetches the user from the API, saves the result
 * into the same preferences and cache, and then redraws. Taps on the edit icons, head image,
 * settings, comments link and VIP row each open an activity or a dialog.
 */
package com.syvetor.nsaster.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityComment;
import com.syvetor.nsaster.activity.ActivityMyBuzz;
import com.syvetor.nsaster.activity.ActivityPayVIP;
import com.syvetor.nsaster.activity.ActivitySetting;
import com.syvetor.nsaster.activity.ActivityUpdateDateIdea;
import com.syvetor.nsaster.activity.ActivityUpdateDes;
import com.syvetor.nsaster.activity.ActivityUpdateInfo;
import com.syvetor.nsaster.activity.ActivityUpdateLookingfor;
import com.syvetor.nsaster.activity.ActivityUpdatePhoto;
import com.syvetor.nsaster.activity.ActivityUserHomePage;
import com.syvetor.nsaster.model.CommentInfo;
import com.syvetor.nsaster.model.CommentInfoList;
import com.syvetor.nsaster.model.MomentInfo;
import com.syvetor.nsaster.model.MomentInfoList;
import com.syvetor.nsaster.model.PhotoInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class Fragment_Main_5 extends Fragment implements View.OnClickListener{
	private Context mContext;
	private ImageView img_setting;
	
	/**
	 * Clickable row whose behavior depends on the stored is_vip flag; see onClick.
	 */
	private LinearLayout layout_vip;
	
	private ImageView img_head;
	private ImageView img_vip;
	private TextView tv_name;
	private ImageView img_verified;
	private ImageView img_edit;
	private TextView tv_info;
	private TextView tv_xingquxiang;
	private TextView tv_shengao;
	private TextView tv_danshen;
	
	private ImageView img_edit_aboutme;
	private TextView tv_about_me;
	
	private ImageView img_edit_lookfor;
	private TextView tv_look_for;
	
	private ImageView img_edit_date_idea;
	private TextView tv_date_idea;
	
	private ImageView img_edit_detail;
	private TextView tv_body_type;
	private TextView tv_smoking;
	private TextView tv_drinking;
	
	//comments
	private LinearLayout layout_comments;
	/**
	 * Container rebuilt in setView_comment with one inflated row per cached comment.
	 */
	private LinearLayout layout_comments_info;
	/**
	 * Made visible only when the cached server total exceeds 5; tapping it opens the full comment
	 * list for the stored user_id.
	 */
	private TextView tv_comment_more;
	private TextView tv_comment_tip;
	
	//like num
	private TextView tv_like_num;
	
	//my buzz
	private ImageView img_edit_mybuzz;
	/**
	 * Container rebuilt in setView_memont with one row per cached moment; when there are none it
	 * is hidden and tv_mybuzz_tip is shown instead.
	 */
	private LinearLayout layout_info_mybuzz;
	private TextView tv_mybuzz_tip;
	
	/**
	 * Preferences file "setting" that supplies every displayed value; GetUserInfo writes the
	 * fetched profile back into it before redrawing.
	 */
	private SharedPreferences sp;
	private MyBroadcastReciver myReceiver;
	/**
	 * Read once in onCreateView and sent with getUserInfo, so a token saved later is not used
	 * until the view is created again.
	 */
	private String token;
	/**
	 * The receiver is registered here and unregistered in onDestroyView. It must exist before
	 * setView runs so refresh broadcasts during startup are not lost.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = this.getContext();
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		token = sp.getString("token", "");
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.nsaster.refreshuserinfo");
		intentFilter.addAction("com.syvetor.nsaster.refreshuserinfo_1");
		AndroidUtils.registerOwnReceiver(mContext, myReceiver, intentFilter);
		
		View view = inflater.inflate(R.layout.fragment_main_5, container, false);
		initView(view);
		setView();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Unregisters the receiver registered in onCreateView; without this the context keeps a
		// reference to this fragment's old view, and each new view adds another receiver.
		mContext.unregisterReceiver(myReceiver);
		super.onDestroyView();
	}

	/**
	 * Dispatches by comparing the clicked view with the bound fields. img_edit and img_edit_detail
	 * open the same info editor, and tv_comment_more and img_edit_mybuzz pass the stored user_id,
	 * which is 0 when it is absent.
	 */
	@Override
	public void onClick(View v) {
		if(v == img_edit){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityUpdateInfo.class);
			startActivity(intent);
		}else if(v == img_edit_detail){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityUpdateInfo.class);
			startActivity(intent);
		}else if(v == img_edit_aboutme){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityUpdateDes.class);
			startActivity(intent);
		}else if(v == img_edit_lookfor){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityUpdateLookingfor.class);
			startActivity(intent);
		}else if(v == img_head){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityUpdatePhoto.class);
			startActivity(intent);
		}else if(v == img_setting){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivitySetting.class);
			startActivity(intent);
		}else if(v == img_edit_date_idea){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityUpdateDateIdea.class);
			startActivity(intent);
		}else if(v == tv_comment_more){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityComment.class);
			intent.putExtra("user_id", sp.getInt("user_id", 0));
			startActivity(intent);
		}else if(v == layout_vip){
			// A non-VIP user goes straight to purchase when Google Play support is detected;
			// otherwise the user only sees an information dialog with a single button that closes
			// it.
			if(sp.getInt("is_vip", 0) == 0){
				if(MarketUtils.CheckSupportGooglePlay(mContext)){
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityPayVIP.class);
					intent.putExtra("index", 0);
					startActivity(intent);
				}else{
					Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
					builder_1.setCannel(true);
					builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
					
					builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder_1.create().show();
				}
			}else{
				// A VIP user gets a confirmation dialog whose title includes the start date; a
				// stored 0 means no start time, and an empty string goes into the message.
				long time = sp.getLong("vip_start_time", 0);
				String start_time = "";
				if(time == 0){
					start_time = "";
				}else{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					// The stored seconds value is shifted by 28800 before it is converted to
					// milliseconds. For example, 100000 becomes (100000 - 28800) * 1000 = 71200000
					// ms, which SimpleDateFormat formats in the device's default time zone.
					Date dt=new Date((time-28800)*1000);
					start_time = sdf.format(dt);
				}
				String message = getResources().getString(R.string.preium_vip_tips);
				Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
				builder.setCannel(true);
				builder.setTitle(String.format(message, start_time));
				
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				// Yes runs the same Google Play check as the non-VIP path and then dismisses this
				// dialog, whichever branch ran.
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(MarketUtils.CheckSupportGooglePlay(mContext)){
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityPayVIP.class);
							intent.putExtra("index", 0);
							startActivity(intent);
						}else{
							Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
							builder_1.setCannel(true);
							builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
							builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder_1.create().show();
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}else if(v == img_edit_mybuzz){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityMyBuzz.class);
			intent.putExtra("user_id", sp.getInt("user_id", 0));
			startActivity(intent);
		}
	}

	/**
	 * Finds every view in the inflated layout and sets this fragment as click listener on the ten
	 * clickable ones. It must run before setView, which writes to these fields.
	 */
	private void initView(View view) {
		layout_vip = (LinearLayout) view.findViewById(R.id.layout_vip);
		img_setting = (ImageView) view.findViewById(R.id.img_setting);
		img_head = (ImageView) view.findViewById(R.id.img_head);
		img_vip = (ImageView) view.findViewById(R.id.img_vip);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		img_verified = (ImageView) view.findViewById(R.id.img_verified);
		img_edit = (ImageView) view.findViewById(R.id.img_edit);
		tv_info = (TextView) view.findViewById(R.id.tv_info);
		tv_xingquxiang = (TextView) view.findViewById(R.id.tv_xingquxiang);
		tv_danshen = (TextView) view.findViewById(R.id.tv_danshen);
		tv_shengao = (TextView) view.findViewById(R.id.tv_shengao);
		
		img_edit_aboutme = (ImageView) view.findViewById(R.id.img_edit_aboutme);
		tv_about_me = (TextView) view.findViewById(R.id.tv_about_me);
		
		img_edit_lookfor = (ImageView) view.findViewById(R.id.img_edit_lookfor);
		tv_look_for = (TextView) view.findViewById(R.id.tv_look_for);
		
		img_edit_date_idea = (ImageView) view.findViewById(R.id.img_edit_date_idea);
		tv_date_idea = (TextView) view.findViewById(R.id.tv_date_idea);
		
		img_edit_detail = (ImageView) view.findViewById(R.id.img_edit_detail);
		tv_body_type = (TextView) view.findViewById(R.id.tv_body_type);
		tv_smoking = (TextView) view.findViewById(R.id.tv_smoking);
		tv_drinking = (TextView) view.findViewById(R.id.tv_drinking);
		
		layout_comments = (LinearLayout) view.findViewById(R.id.layout_comments);
		layout_comments_info = (LinearLayout) view.findViewById(R.id.layout_comments_info);
		tv_comment_more = (TextView) view.findViewById(R.id.tv_comment_more);
		tv_comment_tip = (TextView) view.findViewById(R.id.tv_comment_tip);
		
		img_setting.setOnClickListener(this);
		img_head.setOnClickListener(this);
		img_edit.setOnClickListener(this);
		img_edit_aboutme.setOnClickListener(this);
		img_edit_lookfor.setOnClickListener(this);
		img_edit_detail.setOnClickListener(this);
		img_edit_date_idea.setOnClickListener(this);
		tv_comment_more.setOnClickListener(this);
		layout_vip.setOnClickListener(this);
		
		// These are bound after the listener block but still before setView uses them.
		tv_like_num = (TextView) view.findViewById(R.id.tv_like_num);
		img_edit_mybuzz = (ImageView) view.findViewById(R.id.img_edit_mybuzz);
		layout_info_mybuzz = (LinearLayout) view.findViewById(R.id.layout_info_mybuzz);
		tv_mybuzz_tip = (TextView) view.findViewById(R.id.tv_mybuzz_tip);
		img_edit_mybuzz.setOnClickListener(this);
	}
	
	/**
	 * Redraws the whole profile from preferences and the application cache, with no network call.
	 * It runs at creation, on the plain refresh broadcast and after a successful fetch. Integer
	 * fields use 0 for "not set": the top chips are hidden, and the detail rows show "-".
	 */
	private void setView() {
		String photos = sp.getString("photos", "");
		// Photos are stored as a JSON string and parsed on every redraw. The head image is loaded
		// only when the list is non-empty and the chosen URL is non-empty; otherwise the layout's
		// own image stays.
		List<PhotoInfo> photoList = MarketUtils.GetPhotoListByJson(photos);
		if (photoList != null && photoList.size() > 0) {
			// main_photo_index picks the main photo and defaults to the first entry.
			String photo_url = photoList.get(sp.getInt("main_photo_index", 0)).url;
			if (!photo_url.equals("")) {
				Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(img_head);
			} 
		}
		
		if(sp.getInt("is_vip", 0) == 0){
			img_vip.setVisibility(View.GONE);
		}else{
			img_vip.setVisibility(View.VISIBLE);
		}
		
		tv_name.setText(sp.getString("nickname", ""));
		if(sp.getInt("verified", 0) == 1){
			img_verified.setVisibility(View.VISIBLE);
		}else{
			img_verified.setVisibility(View.GONE);
		}
		
		tv_like_num.setText(""+sp.getInt("like_num", 0));
		
		// Gender defaults to 1, while the other integer fields here default to 0.
		int gender = sp.getInt("gender", 1);
		String birth = sp.getString("birth", "");
		String country_name = sp.getString("country_name", "");
		String state_name = sp.getString("state_name", "");
		String city_name = sp.getString("city_name", "");
		tv_info.setText(MarketUtils.GetUserInfoByCondition(mContext, birth, gender, country_name, state_name, city_name));
		
		int sexuality = sp.getInt("sexuality", 0);
		if(sexuality == 0){
			tv_xingquxiang.setVisibility(View.GONE);
		}else{
			tv_xingquxiang.setVisibility(View.VISIBLE);
			tv_xingquxiang.setText(MarketUtils.GetUserSexualityByInt(mContext, sexuality));
		}
		
		int height = sp.getInt("height", 0);
		if(height == 0){
			tv_shengao.setVisibility(View.GONE);
		}else{
			tv_shengao.setVisibility(View.VISIBLE);
			tv_shengao.setText(MarketUtils.GetUserHeightByInt(mContext, height));
		}

		int relationship = sp.getInt("relationship", 0);
		if(relationship == 0){
			tv_danshen.setVisibility(View.GONE);
		}else{
			tv_danshen.setVisibility(View.VISIBLE);
			tv_danshen.setText(MarketUtils.GetUserRelationshipByInt(mContext, relationship));
		}
		
		int body_type = sp.getInt("body_type", 0);
		if(body_type == 0){
			tv_body_type.setText("-");
		}else{
			tv_body_type.setText(MarketUtils.GetUserBodyTypeByInt(mContext, body_type));
		}
		
		int smoking = sp.getInt("smoking", 0);
		if(smoking == 0){
			tv_smoking.setText("-");
		}else{
			tv_smoking.setText(MarketUtils.GetUserSmokingByInt(mContext, smoking));
		}
		
		int drinking = sp.getInt("drinking", 0);
		if(drinking == 0){
			tv_drinking.setText("-");
		}else{
			tv_drinking.setText(MarketUtils.GetUserDrinkingByInt(mContext, drinking));
		}
		
		tv_about_me.setText(sp.getString("bio", ""));
		// An empty date idea shows a gray hint, and a stored one is shown in black. The color is
		// set in both branches because the same TextView is reused on every redraw.
		if(sp.getString("date_idea", "").equals("")){
			tv_date_idea.setText(getResources().getString(R.string.date_idea_tip));
			tv_date_idea.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_date_idea.setText(sp.getString("date_idea", ""));
			tv_date_idea.setTextColor(getResources().getColor(R.color.textcolor_black));
		}
		
		String lookingfor = sp.getString("lookfor_dating_type", "");
		int min = sp.getInt("lookfor_min_age", 0);
		int max = sp.getInt("lookfor_max_age", 0);
		// The looking-for line is hidden when no dating type is stored, even if ages are stored.
		// Otherwise the helper's result is rendered as HTML.
		if(lookingfor.equals("")){
			tv_look_for.setVisibility(View.GONE);
		}else{
			tv_look_for.setVisibility(View.VISIBLE);
			tv_look_for.setText(Html.fromHtml(MarketUtils.GetUserLookingfor(mContext, lookingfor, min, max)));
		}
		
		// Runs last so the comment and moment sections use the cache that GetUserInfo refreshes
		// before it calls setView.
		setView_comment();
		setView_memont();
	}
	
	/**
	 * Rebuilds comment rows from the application-wide cache. A null list, null comments or an
	 * empty list each hide the section and show tv_comment_tip.
	 */
	private void setView_comment(){
		final CommentInfoList commentInfoList = NSAApplication.getInstance().get_commentInfo();
		if(commentInfoList != null && commentInfoList.comments != null){
			if(commentInfoList.comments.size() > 0){
				layout_comments.setVisibility(View.VISIBLE);
				tv_comment_tip.setVisibility(View.GONE);
				
				LayoutInflater _mInflater = LayoutInflater.from(mContext);
				// Clears the rows from the previous redraw so that repeated refreshes do not
				// append duplicates.
				layout_comments_info.removeAllViewsInLayout();
				for(int i=0;i<commentInfoList.comments.size();i++){
					final CommentInfo model = commentInfoList.comments.get(i);
					View convertView = _mInflater.inflate(R.layout.item_user_comment, null);
					LinearLayout layout_item = (LinearLayout) convertView.findViewById(R.id.layout_item);
					// These locals shadow the fragment's img_head and tv_name fields and refer to
					// the row's own views.
					ImageView img_head = (ImageView) convertView.findViewById(R.id.img_head);
					TextView tv_name = (TextView)convertView.findViewById(R.id.tv_name);
					TextView tv_time = (TextView)convertView.findViewById(R.id.tv_time);
					if(model.user != null && !model.user.photo_url.equals("")){
						Picasso.with(mContext).load(model.user.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(img_head);
					}
					// Nickname and comment are joined into one HTML string, with four non-breaking
					// spaces between them and the comment in gray. For example, nickname "Ann" and
					// comment "Hi" show as Ann, a gap, then Hi in gray. A missing user gives an
					// empty nickname.
					String tmpContent = (model.user == null ? "" : model.user.nickname) + "&nbsp;&nbsp;&nbsp;&nbsp;<font color='#848484'>"+model.comment+"</font>";
					tv_name.setText(Html.fromHtml(tmpContent));
					tv_time.setText(MarketUtils.GetCommentShowTime(model.created_at));
					
					layout_item.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Tapping your own comment, or one without its user, does nothing; only
							// other users open their home page.
							if(model.user != null && sp.getInt("user_id", 0) != model.user.user_id){
								Intent intent = new Intent();
						        intent.setClass(mContext, ActivityUserHomePage.class);
						        intent.putExtra("user_id", model.user.user_id);
						        intent.putExtra("nickname", model.user.nickname);
						        startActivity(intent);
							}
						}
					});
					layout_comments_info.addView(convertView);
				}
				// Every cached comment is drawn, but the more link depends on the server total: a
				// total of 5 hides it and a total of 6 shows it.
				if(commentInfoList.total > 5){
					tv_comment_more.setVisibility(View.VISIBLE);
				}else{
					tv_comment_more.setVisibility(View.GONE);
				}
			}else{
				layout_comments.setVisibility(View.GONE);
				tv_comment_tip.setVisibility(View.VISIBLE);
			}
		}else{
			layout_comments.setVisibility(View.GONE);
			tv_comment_tip.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds moment rows from the application cache, clearing the old rows first. Each row shows
	 * HTML text, a formatted time and, if the moment has photos, a strip of thumbnails.
	 */
	private void setView_memont(){
		MomentInfoList momentInfoList = NSAApplication.getInstance().get_momentInfo();
		if(momentInfoList != null && momentInfoList.moments.size() > 0){
			layout_info_mybuzz.setVisibility(View.VISIBLE);
			tv_mybuzz_tip.setVisibility(View.GONE);
			layout_info_mybuzz.removeAllViewsInLayout();
			LayoutInflater _mInflater = LayoutInflater.from(mContext);
			// One formatter is shared by all rows; its pattern has no year.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
			for(int i=0;i<momentInfoList.moments.size();i++){
				final MomentInfo model = momentInfoList.moments.get(i);
				View convertView = _mInflater.inflate(R.layout.item_me_buzz, null);
				TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				LinearLayout layout_pic = (LinearLayout) convertView.findViewById(R.id.layout_pic);
				
				tv_content.setText(Html.fromHtml(model.text));
				
				// created_at holds seconds; multiplying by 1000L gives milliseconds in long
				// arithmetic. For example, 1500000000 becomes 1500000000000 ms.
				Date dt=new Date((model.created_at)*1000L);
				tv_time.setText(sdf.format(dt));
				
				//pic
				if(model.photos != null && model.photos.size() > 0){
					layout_pic.setVisibility(View.VISIBLE);
					layout_pic.removeAllViewsInLayout();
					// Thumbnails are 30dp squares with a 10dp right margin, converted to pixels
					// once per moment.
					int tmpWidth = MarketUtils.dip2px(mContext, 30);
					for(int j=0;j<model.photos.size();j++){
						ImageView imageView = new ImageView(mContext);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tmpWidth, tmpWidth);
						params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
						imageView.setLayoutParams(params);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						
						String photo_url = model.photos.get(j);
						// An empty or null URL gets the default picture directly instead of a
						// Picasso request.
						if (!TextUtils.isEmpty(photo_url)) {
							Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.pic_default).into(imageView);
						} else {
							imageView.setImageResource(R.mipmap.pic_default);
						}
						layout_pic.addView(imageView);
					}
				}else{
					layout_pic.setVisibility(View.GONE);
				}
				
				layout_info_mybuzz.addView(convertView);
			}
		}else{
			layout_info_mybuzz.setVisibility(View.GONE);
			tv_mybuzz_tip.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handles the two actions registered in onCreateView. The plain action redraws from stored
	 * values, the _1 action triggers a network reload, and any other action is ignored. It is an
	 * inner class so that it can reach the fragment's views.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(action.equals("com.syvetor.nsaster.refreshuserinfo")){
				setView();
			}else if(action.equals("com.syvetor.nsaster.refreshuserinfo_1")){
				GetUserInfo();
			}
		}
	}
	
	/**
	 * Fetches the current user with the stored token. On success it saves the profile fields to
	 * preferences and the comment and moment lists to the application cache, then redraws. This
	 * order matters because setView reads only from those two stores. A failure is ignored, and
	 * the old values stay on screen.
	 */
	private void GetUserInfo(){
		ApiClient.getApiService().getUserInfo(token, 1, 1).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo userInfo) {
				MarketUtils.SaveUserInfo(sp, userInfo);
				MarketUtils.SaveUserCommentAndMoment(userInfo.comments, userInfo.moments);
				setView();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
			}
		});
	}
}
