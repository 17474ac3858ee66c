/*
 * Bottom popup with two NumberPickers for an age range. The constructor clamps the starting
 * values, and initPopupWindows builds the window and wires Back, Save and dismiss. showPopupWindow
 * measures the content and places it above the anchor. The Activity is dimmed to alpha 0.5 as soon
 * as the object is built, not when it is shown. Back, Save and outside taps all close it through
 * dismiss, whose listener restores alpha 1.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.syvetor.nsaster.R;

/**
 * Picker for a minimum and a maximum age from 18 to 99. Save broadcasts "choiseagerange" with
 * int extras "min" and "max". The context must be an Activity, because setBackgroundAlpha casts it.
 */
public class PopWindow_ChoiseAgeRange {
	private static final int AGE_MIN = 18;
	private static final int AGE_MAX = 99;

	private Context mContext;

	private PopupWindow popupWindow;
	private LinearLayout layout;
	private TextView tv_save;
	private NumberPicker np_min_age, np_max_age;

	private int min_age;
	private int max_age;

	/**
	 * Values outside 18..99 (for example an unset 0/0) start the pickers at 18 and 59.
	 */
	public PopWindow_ChoiseAgeRange(Context context, int min_age, int max_age) {
		this.mContext = context;
		// Each end is checked on its own. For example, (30, 120) starts the pickers at 30 and 59,
		// while (70, 40) keeps both values, so a reversed pair can reach the pickers; Save swaps
		// it.
		this.min_age = (min_age < AGE_MIN || min_age > AGE_MAX) ? AGE_MIN : min_age;
		this.max_age = (max_age < AGE_MIN || max_age > AGE_MAX) ? 59 : max_age;

		initPopupWindows();
	}

	private void initPopupWindows() {
		final View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.pop_choiseagerange, null);
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);

		layout = (LinearLayout) popupWindow_view.findViewById(R.id.layout);
		tv_save = (TextView) popupWindow_view.findViewById(R.id.tv_save);
		np_min_age = (NumberPicker) popupWindow_view.findViewById(R.id.np_min_age);
		np_max_age = (NumberPicker) popupWindow_view.findViewById(R.id.np_max_age);

		// The background drawable together with outside-touchable makes a tap outside the popup
		// dismiss it.
		popupWindow = new PopupWindow(popupWindow_view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// Dims the Activity right away, so build this object just before showing it.
		setBackgroundAlpha(0.5f);

		// The focusable popup receives Back instead of the Activity, so Back is handled on the
		// content view.
		popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean value = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					value = true;
				}
				return value;
			}
		});

		np_min_age.setMinValue(AGE_MIN);
		np_min_age.setMaxValue(AGE_MAX);
		// Without wrapping, scrolling stops at 18 and 99 instead of jumping from one end to the
		// other.
		np_min_age.setWrapSelectorWheel(false);
		// The range must be set first, because NumberPicker clamps setValue into its current
		// range.
		np_min_age.setValue(min_age);
		np_max_age.setMinValue(AGE_MIN);
		np_max_age.setMaxValue(AGE_MAX);
		np_max_age.setWrapSelectorWheel(false);
		np_max_age.setValue(max_age);

		tv_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int min = np_min_age.getValue();
				int max = np_max_age.getValue();
				// A reversed pick is sent the right way round.
				if (min > max) {
					int temp = min;
					min = max;
					max = temp;
				}
				Intent intent = new Intent();
				intent.setAction("com.syvetor.nsaster.choiseagerange");
				intent.putExtra("min", min);
				intent.putExtra("max", max);
				// Only receivers registered for this action get the result; the popup keeps
				// nothing itself.
				mContext.sendBroadcast(intent);

				popupWindow.dismiss();
			}
		});

		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setBackgroundAlpha(1f);
			}
		});
	}

	/**
	 * Shows the window with its bottom on the top edge of parent.
	 */
	public void showPopupWindow(View parent) {
		// Calls made while the popup is already showing do nothing.
		if (!popupWindow.isShowing()) {
			// UNSPECIFIED lets the unattached content report its natural height, which the
			// placement needs.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			layout.measure(w, h);
			int height = layout.getMeasuredHeight();
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			// Gravity 0 with y set to the anchor's top minus the content height. For example, an
			// anchor top at 1500 and a height of 600 give y = 900.
			popupWindow.showAtLocation(parent, 0, 0, location[1] - height);
		}
	}

	/**
	 * Changes the alpha of the whole Activity window behind the popup.
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
		lp.alpha = bgAlpha;
		((Activity) mContext).getWindow().setAttributes(lp);
	}
}
