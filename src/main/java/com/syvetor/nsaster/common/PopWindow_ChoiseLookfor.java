/*
 * Bottom popup listing each entry of connnections_open_to as a tappable row. The constructor
 * decodes the incoming flag string into checked. initPopupWindows builds the rows, and each tap
 * toggles its flag and recolours the row. Save encodes checked back into a flag string for the
 * broadcast. As with the age picker, the Activity is dimmed as soon as the object is built and
 * restored by the dismiss listener, and showPopupWindow places the window above the anchor.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.syvetor.nsaster.R;

/**
 * Multi-select over R.array.connnections_open_to. Save broadcasts "choiselookfor" with the String
 * extra "dating_type": one '0'/'1' per array entry, in array order. The context must be an
 * Activity, because setBackgroundAlpha casts it.
 */
public class PopWindow_ChoiseLookfor {

	private Context mContext;

	private PopupWindow popupWindow;
	private LinearLayout layout;
	private LinearLayout layout_lookfor;
	private TextView tv_save;

	private String[] lookforArr;
	/**
	 * Runs parallel to lookforArr with one flag per row and is the only selection state; rows read
	 * and write it by index.
	 */
	private boolean[] checked;

	/**
	 * dating_type uses the same format that save broadcasts; missing characters (or "") count as
	 * not selected.
	 */
	public PopWindow_ChoiseLookfor(Context context, String dating_type) {
		this.mContext = context;

		lookforArr = mContext.getResources().getStringArray(R.array.connnections_open_to);
		checked = new boolean[lookforArr.length];
		for (int i = 0; i < lookforArr.length; i++) {
			// dating_type must not be null. Characters beyond the array are ignored: with three
			// entries, "10" gives true,false,false and "0110" gives false,true,true.
			checked[i] = i < dating_type.length() && dating_type.charAt(i) == '1';
		}

		initPopupWindows();
	}

	private void initPopupWindows() {
		final View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.pop_choiselookfor, null);
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);

		layout = (LinearLayout) popupWindow_view.findViewById(R.id.layout);
		layout_lookfor = (LinearLayout) popupWindow_view.findViewById(R.id.layout_lookfor);
		tv_save = (TextView) popupWindow_view.findViewById(R.id.tv_save);

		popupWindow = new PopupWindow(popupWindow_view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// Dims the Activity at construction time, not at show time.
		setBackgroundAlpha(0.5f);

		// The focusable popup takes Back from the Activity, so this key listener is what closes it
		// on Back.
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

		// One row per array entry; a tap flips it, selected rows are drawn blue.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
				mContext.getResources().getDisplayMetrics());
		for (int i = 0; i < lookforArr.length; i++) {
			// Copied into a final local so each listener toggles its own row.
			final int index = i;
			final TextView tv_item = new TextView(mContext);
			tv_item.setText(lookforArr[i]);
			tv_item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv_item.setGravity(Gravity.CENTER);
			tv_item.setPadding(padding, padding, padding, padding);
			// The starting colour shows the flags decoded in the constructor.
			setItemColor(tv_item, checked[i]);
			tv_item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap only flips the flag and the colour; nothing is sent until Save.
					checked[index] = !checked[index];
					setItemColor(tv_item, checked[index]);
				}
			});
			// Rows are added in array order, which keeps row i, checked[i] and character i of the
			// saved string aligned.
			layout_lookfor.addView(tv_item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		tv_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String dating_type = "";
				boolean any = false;
				for (int i = 0; i < checked.length; i++) {
					// Builds one character per entry; for example, checked true,false,true becomes
					// "101".
					dating_type = dating_type + (checked[i] ? "1" : "0");
					if (checked[i])
						any = true;
				}
				// As in PopWindow_ChoiseShowMe, nothing is sent and the window stays open while
				// nothing is selected.
				if (any) {
					// Only reached with at least one '1' in the string, so an all-zero string is
					// never broadcast.
					Intent intent = new Intent();
					intent.setAction("com.syvetor.nsaster.choiselookfor");
					intent.putExtra("dating_type", dating_type);
					mContext.sendBroadcast(intent);

					popupWindow.dismiss();
				}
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
	 * Text colour is the only visual mark of selection.
	 */
	private void setItemColor(TextView tv_item, boolean isChecked) {
		if (isChecked) {
			tv_item.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
		} else {
			tv_item.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
		}
	}

	/**
	 * Shows the window with its bottom on the top edge of parent.
	 */
	public void showPopupWindow(View parent) {
		// Calls made while the popup is already showing do nothing.
		if (!popupWindow.isShowing()) {
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			layout.measure(w, h);
			int height = layout.getMeasuredHeight();
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			// The y value is the anchor's top minus the measured height, so the window's bottom
			// edge sits on the anchor's top.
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
