/*
 * Shows the device's pictures in a grid and lets the user toggle up to maxCount of them, then
 * returns the chosen file paths. onCreate reads the intent extras into selectList, fills imageList
 * once from MediaStore, and then wires up the grid. The click listener and ImageAdapter share
 * imageList and selectList. A tap adds or removes a path in selectList, redraws the grid so the
 * frames follow the selection, and updates the count shown on the done button.
 */
package com.syvetor.nsaster.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syvetor.nsaster.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks several pictures from the device's MediaStore. In: "default_list" (paths selected at
 * start), "maxCount" (default 6). Out: RESULT_OK with "select_result", the absolute paths of the
 * whole selection; back or the back button cancel.
 */
public class MultiImageSelectorActivity extends Activity implements View.OnClickListener {

	private TextView tv_back, tv_done;
	private GridView grid_image;

	private ArrayList<String> imageList = new ArrayList<>();
	private ArrayList<String> selectList = new ArrayList<>();
	private int maxCount = 6;
	private int itemSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, because the window refuses
		// feature requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_image_selector);

		maxCount = getIntent().getIntExtra("maxCount", 6);
		// Paths from default_list count toward maxCount and are returned at the end even when they
		// are not in imageList.
		ArrayList<String> defaultList = (ArrayList<String>) getIntent().getSerializableExtra("default_list");
		if (defaultList != null)
			selectList.addAll(defaultList);

		tv_back = (TextView) findViewById(R.id.tv_picker_back);
		tv_done = (TextView) findViewById(R.id.tv_picker_done);
		grid_image = (GridView) findViewById(R.id.grid_picker_image);
		grid_image.setEmptyView(findViewById(R.id.tv_picker_empty));
		tv_back.setOnClickListener(this);
		tv_done.setOnClickListener(this);

		// Each cell is a third of the screen width; a screen 1080 pixels wide gives 360-pixel
		// squares.
		itemSize = getResources().getDisplayMetrics().widthPixels / 3;
		// imageList is filled before the adapter is attached, so the first layout already has
		// every path.
		loadImages();

		final ImageAdapter adapter = new ImageAdapter();
		grid_image.setAdapter(adapter);
		grid_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = imageList.get(position);
				if (selectList.contains(path)) {
					selectList.remove(path);
				} else if (selectList.size() >= maxCount) {
					Toast.makeText(MultiImageSelectorActivity.this,
							getResources().getString(R.string.ui_picker_max_tip, maxCount), Toast.LENGTH_SHORT).show();
					return;
				} else {
					selectList.add(path);
				}
				adapter.notifyDataSetChanged();
				setDoneText();
			}
		});
		setDoneText();
	}

	/**
	 * Newest pictures first.
	 */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// The query can return null, for example when the provider is unavailable. The grid then
		// stays empty and shows the empty view.
		if (cursor == null)
			return;
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			// Rows that carry no file path are skipped.
			if (path != null)
				imageList.add(path);
		}
		cursor.close();
	}

	private void setDoneText() {
		tv_done.setText(getResources().getString(R.string.ui_picker_done, selectList.size(), maxCount));
	}

	@Override
	public void onClick(View v) {
		if (v == tv_back) {
			// No setResult is called here, so the caller receives RESULT_CANCELED.
			finish();
		} else if (v == tv_done) {
			Intent data = new Intent();
			// The whole selectList is returned, including any paths that were preselected.
			data.putStringArrayListExtra("select_result", selectList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Square cells; a selected picture gets a blue frame.
	 */
	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled view keeps the padding and background of the cell it last showed, so both
			// branches below reset them.
			if (convertView == null) {
				imageView = new ImageView(MultiImageSelectorActivity.this);
				imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) convertView;
			}
			String path = imageList.get(position);
			if (selectList.contains(path)) {
				// The frame is 1/16 of the cell. A 360-pixel cell gets 22 pixels of padding on
				// every side, and the blue background shows through that padding.
				int frame = itemSize / 16;
				imageView.setPadding(frame, frame, frame, frame);
				imageView.setBackgroundColor(getResources().getColor(R.color.textcolor_blue));
			} else {
				imageView.setPadding(0, 0, 0, 0);
				imageView.setBackgroundColor(0);
			}
			// Glide clears the earlier request on a reused ImageView, so a recycled cell does not
			// end up showing an older picture.
			Glide.with(MultiImageSelectorActivity.this).load(new File(path)).centerCrop()
					.placeholder(R.mipmap.pic_default).into(imageView);
			return imageView;
		}
	}
}
