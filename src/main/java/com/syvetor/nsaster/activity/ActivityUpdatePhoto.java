/*
 * Lets the user choose a head photo from up to six, add pictures through a multi-image selector,
 * rotate or delete them, and save the result. photoList_old holds the photos parsed from the
 * stored JSON, and photoList_new is what the grid shows: a copy of photoList_old followed by one
 * entry for each selected path in pictureVec. index_head points into photoList_new and drives both
 * the round header image and the blue border on the grid. On Done, local pictures are
 * Base64-encoded into photo_1..photo_6 and sent with the queued delete ids and the head index.
 * After a successful save the user info is fetched again, stored and broadcast, and the screen
 * closes.
 */
package com.syvetor.nsaster.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.MyGridView;
import com.syvetor.nsaster.imagepicker.MultiImageSelectorActivity;
import com.syvetor.nsaster.model.PhotoInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;
import com.syvetor.nsaster.utils.RotateTransformation;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

// 维护照片界面
public class ActivityUpdatePhoto extends ActivityBase implements OnClickListener{
	private ImageView img_head;
	private MyGridView gridview_picture;
	private TextView tv_done;
	/**
	 * Display width in pixels, read once in onCreate; the adapter splits it into three square
	 * cells per row.
	 */
	private int ScreenWidth;
	
	/**
	 * Photos already on the account; only deletions shrink this list, and the selector's maxCount
	 * is 6 minus its size.
	 */
	private List<PhotoInfo> photoList_old;
	/**
	 * Because stored photos come first, a picked photo at grid position p is at index p minus
	 * photoList_old.size() in pictureVec.
	 */
	private List<PhotoInfo> photoList_new;
	/**
	 * Paths returned by the selector; passed back as default_list so that reopening the selector
	 * keeps earlier picks checked.
	 */
	private ArrayList<String> pictureVec;
	private ImagePublishAdapter myadapter;
	private static final int REQUEST_IMAGE = 2;
	private final int REQUEST_CODE_ASK_PERMISSIONS=123;
	
	/**
	 * Ids of removed stored photos, each followed by a comma, for example "12,15,"; the trailing
	 * comma is cut only in the copy that is sent.
	 */
	private String delete_photo_ids = "";
	/**
	 * photo_1 to photo_6 hold Base64 of the local pictures in grid order, or an empty string for
	 * unused slots; onClick fills them before UpdateUserPhoto reads them.
	 */
	private String photo_1 = "";
	private String photo_2 = "";
	private String photo_3 = "";
	private String photo_4 = "";
	private String photo_5 = "";
	private String photo_6 = "";
	/**
	 * Index in photoList_new of the head photo, restored from the stored main_photo_index.
	 */
	private int index_head = 0;
	
	//------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before setContentView, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_updatephoto);
		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);

		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.photos));
		super.SetIsShowLeftButton(true);
		super.SetIsShowLeftTextview(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.SetLeftTextviewStr(getResources().getString(R.string.back));
		
		super.onCreate(savedInstanceState);
		
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		
		pictureVec = new ArrayList<String>();
		
		//如果photoList_old为空，则从sp中读照片数据
		if (photoList_old == null || photoList_old.size() <= 0)
		{
			//从sp中读取照片信息
			String photos = sp.getString("photos", "");
			photoList_old = MarketUtils.GetPhotoListByJson(photos);
		}
		
		//初始化photoList_new对象
		photoList_new = new ArrayList<PhotoInfo>();
		// photoList_new is a separate list, so adding picks to it leaves photoList_old as the
		// baseline that onActivityResult rebuilds from.
		photoList_new.addAll(photoList_old);
		
		//获取头像索引
		index_head = sp.getInt("main_photo_index", 0);
		
		// initView must run first, because setView uses img_head and gridview_picture.
		initView();
		setView();
	}
	//------------------------------------------------------
	private void initView()
	{
		img_head = (ImageView) findViewById(R.id.img_head);
		gridview_picture = (MyGridView) findViewById(R.id.gridview_picture);
		tv_done = (TextView) findViewById(R.id.tv_done);
		tv_done.setOnClickListener(this);
		img_head.setOnClickListener(this);
		
		gridview_picture.setOnItemClickListener(new OnItemClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.M)
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid always has six cells; a cell past the last photo shows the add icon and
				// opens the picker, and tapping a photo makes it the head.
				if (position >= photoList_new.size())
				{
					pickPictureWithPermission();
				}
				else
				{
					index_head = position;
					myadapter.notifyDataSetChanged();
					setView();
				}
			}
		});
		
		// Done is disabled while the picker opens; the grid's next layout change, such as the
		// redraw after returning, enables it again.
		gridview_picture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, 
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				//启用按钮
				tv_done.setEnabled(true);
			}
		});
	}
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void pickPictureWithPermission()
	{
		// On API 23 and later, read access is checked at runtime first; on older versions the
		// picker opens directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int readStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (readStoragePermission != PackageManager.PERMISSION_GRANTED)
			{
				// The answer arrives in onRequestPermissionsResult, which opens the picker if
				// access is granted; a denial leaves the screen unchanged.
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_CODE_ASK_PERMISSIONS);
			}
			else
			{
				tv_done.setEnabled(false);
				Intent intent = new Intent(ActivityUpdatePhoto.this, MultiImageSelectorActivity.class);
				// 默认选中的图片
				if(pictureVec != null && pictureVec.size() > 0)
					intent.putExtra("default_list", pictureVec);
				// 最大图片选择数量
				intent.putExtra("maxCount", 6 - photoList_old.size());
				startActivityForResult(intent, REQUEST_IMAGE);
			}
		}
		else
		{
			tv_done.setEnabled(false);
			Intent intent = new Intent(ActivityUpdatePhoto.this, MultiImageSelectorActivity.class);
			// 默认选中的图片
			if(pictureVec != null && pictureVec.size() > 0)
				intent.putExtra("default_list", pictureVec);
			// 最大图片选择数量
			intent.putExtra("maxCount", 6 - photoList_old.size());
			startActivityForResult(intent, REQUEST_IMAGE);
		}
	}
	private void setView()
	{
		if (photoList_new != null && photoList_new.size() > 0)
		{
			// Callers keep index_head inside photoList_new by resetting it after deletions and
			// after a smaller pick.
			PhotoInfo model = photoList_new.get(index_head);
			// Type 1 entries are local file paths, drawn with their rotation; type 2 entries load
			// from a url, and an empty url leaves the header image unchanged.
			if (model.type == 1)
			{
				String path = model.url;
				File file = new File(path);
				Picasso.with(this).load(file)
				.rotate(model.degree)
				.placeholder(R.mipmap.camera)
				.transform(new CircleTransform())
				.into(img_head);
			}
			else if (model.type == 2)
			{
				if (!model.url.equals(""))
				{
					Picasso.with(this).load(model.url)
					.placeholder(R.mipmap.head_default)
					.transform(new CircleTransform())
					.into(img_head);
				}
			}
		}
		else
		{
			img_head.setImageResource(R.mipmap.head_default);
		}
		
		//更新九宫格
		if (myadapter == null)
		{
			myadapter = new ImagePublishAdapter(this);
			gridview_picture.setAdapter(myadapter);
		}
		else
		{
			myadapter.notifyDataSetChanged();
		}
	}
	//维护用户照片
	private void UpdateUserPhoto()
	{
		// 去掉末尾的逗号（不改动字段，以便重试时不会重复截断）
		String ids = delete_photo_ids;
		if (!ids.equals(""))
			ids = ids.substring(0, ids.length() - 1);
		
		if (dialog_loading != null)
			dialog_loading.create().show();
		// The count is the number of picks; Base64 data for those picks travels in the six photo
		// slots.
		ApiClient.getApiService().updateUserPhoto(token,ids,pictureVec.size(),
				photo_1,photo_2,photo_3,photo_4,photo_5,photo_6,index_head)
		.enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				// Done becomes clickable again after either outcome, so the user can retry after a
				// failure.
				tv_done.setClickable(true);
				
				//——————————————————————————————————————重新获取用户信息——————————————————————————————————————
				GetUserInfo();
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				tv_done.setClickable(true);
				super.onFail(call, t, response);
			}
		});
	}
	//——————————————————————————————————————重新获取用户信息——————————————————————————————————————
	private void GetUserInfo()
	{
		// On success the new user info is stored, a refresh broadcast is sent so listening screens
		// can update, and this screen closes.
		ApiClient.getApiService().getUserInfo(token, 1, 1)
	    .enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo userInfo) {
				
				//存储用户信息
				MarketUtils.SaveUserInfo(sp, userInfo);
				
				//存储评论总数和动态总数
				MarketUtils.SaveUserCommentAndMoment(userInfo.comments, userInfo.moments);
								
				//发送刷新用户信息的广播
				Intent intent = new Intent();
				intent.setAction("com.syvetor.nsaster.refreshuserinfo");
				sendBroadcast(intent);
				
				//终止当前界面，返回前一界面
				finish();
			}

			// On failure the error is shown and the screen closes, as the photos are already saved;
			// staying open would send the same picks and deletions again.
			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
				super.onFail(call, t, response);
				finish();
			}
		});
	}
	@Override
	public void onClick(View v) {
		if (v == tv_done)
		{
			// Blocks repeated taps until the request finishes or the empty-grid check fails.
			tv_done.setClickable(false);
			
			// With no photos in the grid, no request is made: Done is enabled again and the user is
			// asked for a photo, and the queued deletions wait for the next save.
			if (photoList_new.size() != 0)
			{
				//准备图片字符串数组(base64转换有一点耗时)
				Vector<String> dataVec = new Vector<String>();
				// Only local pictures are encoded; stored photos are not sent again and stay
				// unless their ids are in delete_photo_ids.
				for (int i=0; i<photoList_new.size(); i++)
				{
					PhotoInfo model = photoList_new.get(i);
					if (model.type == 1)
					{
						String base = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
						dataVec.add(base);
					}
				}
				
				// Slots are filled in order. Example: with two local pictures, photo_1 and photo_2
				// are set and photo_3 to photo_6 become "".
				if (dataVec.size()-1 >= 0)
				{
					photo_1 = dataVec.get(0);
				}
				else
				{
					photo_1 = "";
				}
				
				if (dataVec.size()-1 >= 1)
				{
					photo_2 = dataVec.get(1);
				}
				else
				{
					photo_2 = "";
				}
				
				if (dataVec.size()-1 >= 2)
				{
					photo_3 = dataVec.get(2);
				}
				else
				{
					photo_3 = "";
				}
				
				if (dataVec.size()-1 >= 3)
				{
					photo_4= dataVec.get(3);
				}
				else
				{
					photo_4 = "";
				}
				
				if (dataVec.size()-1 >= 4)
				{
					photo_5 = dataVec.get(4);
				}
				else
				{
					photo_5 = "";
				}
				
				if (dataVec.size()-1 >= 5)
				{
					photo_6 = dataVec.get(5);
				}
				else
				{
					photo_6 = "";
				}
				
				//调用后台接口维护图像
				UpdateUserPhoto();
			}	
			else
			{
				tv_done.setClickable(true);
				Toast.makeText(this, getResources().getString(R.string.reg_picture_empty_tip), Toast.LENGTH_SHORT).show();
			}
		}
	}
	//------------------------------------------------------
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	//------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without saving, so unsaved picks, rotations and deletions are
		// dropped.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	//------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_IMAGE) {
				// The grid is rebuilt from photoList_old plus a fresh entry for each path, so
				// rotations made earlier on kept picks start over from the image's own degree.
				pictureVec = data.getStringArrayListExtra("select_result");
				
				photoList_new = new ArrayList<PhotoInfo>();
				photoList_new.addAll(photoList_old);
				
				for (int i=0; i<pictureVec.size(); i++)
				{
					PhotoInfo model = new PhotoInfo();
					model.type = 1;
					model.url = pictureVec.get(i);
					model.degree = MarketUtils.getBitmapDegree(model.url);
					photoList_new.add(model);
				}
				// The head goes back to the first photo when it was a pick that is no longer chosen.
				if (index_head >= photoList_new.size())
					index_head = 0;
				
				setView();
			}
		}
	}
	//------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		switch (requestCode)
		{
		case REQUEST_CODE_ASK_PERMISSIONS:
			// Only one permission is requested, so only the first result is checked.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				//同意后继续操作
				tv_done.setEnabled(false);
				Intent intent = new Intent(ActivityUpdatePhoto.this, MultiImageSelectorActivity.class);
				// 默认选中的图片
				if(pictureVec != null && pictureVec.size() > 0)
					intent.putExtra("default_list", pictureVec);
				// 最大图片选择数量
				intent.putExtra("maxCount", 6 - photoList_old.size());
				startActivityForResult(intent, REQUEST_IMAGE);
			}
			break;
		default:
			break;
		}
	}
	//------------------------------------------------------
	//自定义适配器
	public class ImagePublishAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context mContext;
		private myHolder holder = new myHolder();
		private int tempH = 0;
		private int tempH_1 = 0;
		private int imageMargin = 0;
		
		/**
		 * Example: with a screen 1080 px wide and dip2px(60) giving 180, a cell is (1080-180)/3 =
		 * 300 px; the image inside is 300 minus dip2px(4), inset by dip2px(2) on each side.
		 */
		public ImagePublishAdapter(Context mContext) {
			this.mInflater = LayoutInflater.from(ActivityUpdatePhoto.this);
			this.mContext = mContext;
			tempH = (ScreenWidth - MarketUtils.dip2px(mContext, 60))/3;
			tempH_1 = tempH - MarketUtils.dip2px(mContext, 4);
			imageMargin = MarketUtils.dip2px(mContext, 2);
		}

		/**
		 * Six cells are always shown, whatever the number of photos; the cells after the photos
		 * act as add buttons.
		 */
		@Override
		public int getCount() {
			//固定显示6个格子
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled cells reuse the holder saved in the tag instead of looking up their views
			// again.
			if (convertView == null)
			{
				//加载九宫格界面
				convertView = mInflater.inflate(R.layout.item_add_picture, null);
				
				holder = new myHolder();
				holder.cardview = (CardView) convertView.findViewById(R.id.cardview);
				holder.item_image = (ImageView)convertView.findViewById(R.id.item_image);
				holder.item_image_del = (ImageView)convertView.findViewById(R.id.item_image_del);
				holder.layout_rotate = (RelativeLayout) convertView.findViewById(R.id.layout_rotate);
				holder.img_rotate_left = (ImageView) convertView.findViewById(R.id.img_rotate_left);
				holder.img_rotate_right = (ImageView) convertView.findViewById(R.id.img_rotate_right);
				convertView.setTag(holder);
			}
			else
			{
				holder = (myHolder) convertView.getTag();
			}
			
			// Sizes and border are set on every bind, because a recycled cell may carry the state
			// of another position.
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(tempH,tempH);
			holder.cardview.setLayoutParams(params);
			params = new RelativeLayout.LayoutParams(tempH_1,tempH_1);
			params.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			holder.item_image.setLayoutParams(params);
			
			//显示蓝色边框
			if (index_head == position)
				holder.cardview.setBackgroundResource(R.drawable.bg_yuanjiao_blue);
			else
				holder.cardview.setBackgroundResource(R.drawable.bk_white_tc_white_bg);
			
			//小于照片数量，显示网络图片或者本地图片
			if (position <= photoList_new.size() - 1)
			{
				//显示删除图标
				holder.item_image_del.setVisibility(View.VISIBLE);
				
				final PhotoInfo photoInfo = photoList_new.get(position);
				final String path = photoInfo.url;
				// Only local pictures get rotate controls; their degree is applied when drawn and
				// again when encoded on Done.
				if (photoInfo.type == 1)
				{
					holder.layout_rotate.setVisibility(View.VISIBLE);
					File file = new File(path);
					Glide.with(mContext)
			        .load(file)
			        .placeholder(R.mipmap.add_pic)
			        .transform(new RotateTransformation(mContext,photoInfo.degree))
			        .into(holder.item_image);
				}
				else
				{
					holder.layout_rotate.setVisibility(View.INVISIBLE);
					Picasso.with(mContext).load(path).into(holder.item_image);
				}
				
				holder.img_rotate_right.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Rotation changes the first entry with the same path by 90 degrees; the
						// value is not wrapped, so four right taps give 360.
						for (int i=0; i<photoList_new.size(); i++)
						{
							PhotoInfo model = photoList_new.get(i);
							if (model.url.equals(path))
							{
								model.degree = model.degree + 90;
								break;
							}
						}
						
						setView();
					}
				});
				
				holder.img_rotate_left.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						for (int i=0; i<photoList_new.size(); i++)
						{
							PhotoInfo model = photoList_new.get(i);
							if (model.url.equals(path))
							{
								model.degree = model.degree - 90;
								break;
							}
						}
						
						setView();
					}
				});
				
				holder.item_image_del.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Example: with 2 stored photos, deleting the pick at position 3 removes
						// index 1 from pictureVec. Deleting a stored photo removes it from both
						// lists and queues its id.
						if (photoInfo.type == 1)
						{
							photoList_new.remove(position);
							pictureVec.remove(position - photoList_old.size());
						}
						else if (photoInfo.type == 2)
						{
							photoList_old.remove(position);
							photoList_new.remove(position);
							delete_photo_ids = delete_photo_ids + photoInfo.id + ",";
						}
						
						//刷新上面的头像
						if (position == index_head)
						{
							index_head = 0;
						}
						else if (position < index_head)
						{
							index_head = index_head - 1;
						}
						
						//更新界面
						setView();
					}
				});
				
			}
			else
			{
				// Empty cells show the add icon and hide the delete and rotate controls.
				holder.item_image_del.setVisibility(View.GONE);
				holder.layout_rotate.setVisibility(View.INVISIBLE);
				holder.item_image.setImageResource(R.mipmap.add_pic);
			}
			
			return convertView;
		}

		/**
		 * Views of one grid cell, stored in the cell's tag so they can be reused.
		 */
		public class myHolder
		{
			public CardView cardview;
			public ImageView item_image;
			public ImageView item_image_del;
			public RelativeLayout layout_rotate;
			public ImageView img_rotate_left;
			public ImageView img_rotate_right;
		}
	}
}
