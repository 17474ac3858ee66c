// Stand-in for com.yancy.imageselector (1.3.x): lists the device's pictures; a tap returns its path (single select).
package com.yancy.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageSelectorActivity extends Activity {
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_RESULT = "select_result";

    private ImageConfig config;
    private ArrayList<String> paths = new ArrayList<String>();
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        config = (ImageConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        getWindow().setStatusBarColor(config.getSteepToolBarColor());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        title.setPadding(padding, padding, padding, padding);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setBackgroundColor(config.getTitleBgColor());
        title.setTextColor(config.getTitleTextColor());
        title.setText("Pictures");
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        layout.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        loadPaths();
        gridView.setAdapter(new PictureAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The multi-select, camera, path list, file path and submit colour settings are
                // never read here; a tap always returns exactly one path. The library's selector
                // acts on those settings.
                ArrayList<String> result = new ArrayList<String>();
                result.add(paths.get(position));
                Intent data = new Intent();
                data.putStringArrayListExtra(EXTRA_RESULT, result);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    // Newest first, absolute file paths.
    private void loadPaths() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            if (path != null) {
                paths.add(path);
            }
        }
        cursor.close();
    }

    private class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(ImageSelectorActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            }
            config.getImageLoader().displayImage(ImageSelectorActivity.this, paths.get(position), imageView);
            return imageView;
        }
    }
}
