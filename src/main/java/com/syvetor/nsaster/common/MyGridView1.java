package com.syvetor.nsaster.common;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Full-height GridView whose isOnMeasure is true only while onMeasure runs, so adapters can skip
 * the getView calls made for measuring.
 */
public class MyGridView1 extends MyGridView {
	public boolean isOnMeasure = false;

	public MyGridView1(Context context) {
		super(context);
	}
	public MyGridView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyGridView1(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		isOnMeasure = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		isOnMeasure = false;
	}
}
