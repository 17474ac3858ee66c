package com.syvetor.nsaster.common;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syvetor.nsaster.R;
import com.yancy.imageselector.ImageLoader;

/**
 * Image loader handed to the image selector; shows a local picture with Glide.
 */
public class GlideLoader implements ImageLoader {
	@Override
	public void displayImage(Context context, String path, ImageView imageView) {
		Glide.with(context).load(path).placeholder(R.mipmap.pic_default).centerCrop().into(imageView);
	}
}
