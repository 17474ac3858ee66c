/*
 * Full-screen photo viewer. The serializable List<String> extra picList feeds a PagerAdapter that
 * builds one FIT_CENTER ImageView per page. Picasso loads each URL into its page and shows
 * pic_default until the image arrives. Pages are added to the container in instantiateItem and
 * removed in destroyItem, so only the pages the pager keeps alive exist at once. After setup the
 * pager jumps to the int extra index.
 */
package com.syvetor.nsaster.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.syvetor.nsaster.R;

import java.util.List;

/**
 * 多图浏览: pages through the "picList" URLs, starting at "index".
 */
public class ActivityShowMorePic extends ActivityBase {

	private List<String> picList;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extra must be present, because getCount reads its size.
		picList = (List<String>) getIntent().getSerializableExtra("picList");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_showmorepic);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.photos));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return picList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ActivityShowMorePic.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Picasso.with(ActivityShowMorePic.this).load(picList.get(position)).placeholder(R.mipmap.pic_default).into(imageView);
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view here pairs with the addView in instantiateItem; without it,
				// pages scrolled away would pile up in the container.
				container.removeView((View) object);
			}
		});
		// index defaults to 0, and ViewPager clamps an out-of-range value into 0..count-1.
		viewpager.setCurrentItem(getIntent().getIntExtra("index", 0));
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
