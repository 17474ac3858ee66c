/*
 * Shows a bottom-anchored popup with three toggleable options, labelled from the
 * looking_for_gender string array, and reports the chosen combination as one code from 1 to 7.
 * Construction decodes the starting code into a 0/1 flag per label, colors each option blue when
 * set and black when not, and wires click handlers that flip those flags. Saving re-encodes the
 * flags, broadcasts the code under the "showme" extra, then dismisses. The activity window is
 * dimmed from construction and restored to full opacity on dismiss, so the context must be an
 * Activity.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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

import java.util.HashMap;

public class PopWindow_ChoiseShowMe {
	
	private Context mContext;
	
	private PopupWindow popupWindow;
	private LinearLayout layout;
	private TextView tv_save;
	
	private TextView tv_lookfor_1,tv_lookfor_2,tv_lookfor_3;
	private String[] lookforArr;
	/**
	 * Keyed by the label strings from lookforArr, each value 1 when that option is selected and 0
	 * when not; two identical labels would share one flag.
	 */
	private HashMap<String, Integer> lookforHashmap;
	
	/**
	 * Selection code: 1, 2 and 3 pick the first, second or third option alone, 4 the first two, 5
	 * the last two, 6 the first and third, and 7 all three.
	 */
	private int default_content;
	
	/**
	 * default_content must be 1 to 7, and context must be an Activity because setBackgroundAlpha
	 * casts it.
	 */
	public PopWindow_ChoiseShowMe(Context context,int default_content){
		this.mContext = context;
		this.default_content = default_content;
		
		initPopupWindows();
	}
	
	private void initPopupWindows(){
		//实例化PopuWindow视图        
		final View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.pop_choiseshowme, null);   
		// The inflated root must be focusable in touch mode so the key listener below receives the
		// back key.
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		
		layout = (LinearLayout)popupWindow_view.findViewById(R.id.layout);
		tv_save = (TextView)popupWindow_view.findViewById(R.id.tv_save);
		
		tv_lookfor_1 = (TextView)popupWindow_view.findViewById(R.id.tv_lookfor_1);
		tv_lookfor_2 = (TextView)popupWindow_view.findViewById(R.id.tv_lookfor_2);
		tv_lookfor_3 = (TextView)popupWindow_view.findViewById(R.id.tv_lookfor_3);
		
		//实例化PopuWindow
		popupWindow = new PopupWindow(popupWindow_view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);

		popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
		
		//设置PopuWindow的背景
		popupWindow.setFocusable(true);
		// PopupWindow needs a non-null background for outside touches to dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// The dimming runs here, during construction rather than in showPopupWindow, so the
		// activity drops to half opacity as soon as the object is created.
		setBackgroundAlpha(0.5f);//透明度
		
		//监听物理按键
		popupWindow_view.setOnKeyListener(new View.OnKeyListener(){
			
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean value = false;
                // Only the back key is consumed, and it dismisses the popup; other keys return
                // false and pass on.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                	popupWindow.dismiss();
                	value = true;
                }
                return value;
            }
        });
		
		// The array must hold at least three entries, because indexes 0 to 2 are read directly.
		lookforArr = mContext.getResources().getStringArray(R.array.looking_for_gender);
		
		tv_lookfor_1.setText(lookforArr[0]);
		tv_lookfor_2.setText(lookforArr[1]);
		tv_lookfor_3.setText(lookforArr[2]);
		lookforHashmap = new HashMap<>();
		// Decodes default_content into flags; for example, 6 sets the first and third labels to 1
		// and the second to 0. Any other value leaves the map empty, and the lookups below then
		// unbox null and throw NullPointerException.
		if (default_content == 1) {
			lookforHashmap.put(lookforArr[0], 1);
			lookforHashmap.put(lookforArr[1], 0);
			lookforHashmap.put(lookforArr[2], 0);
		}else if (default_content == 2) {
			lookforHashmap.put(lookforArr[0], 0);
			lookforHashmap.put(lookforArr[1], 1);
			lookforHashmap.put(lookforArr[2], 0);
		}else if (default_content == 3) {
			lookforHashmap.put(lookforArr[0], 0);
			lookforHashmap.put(lookforArr[1], 0);
			lookforHashmap.put(lookforArr[2], 1);
		}else if (default_content == 4) {
			lookforHashmap.put(lookforArr[0], 1);
			lookforHashmap.put(lookforArr[1], 1);
			lookforHashmap.put(lookforArr[2], 0);
		}else if (default_content == 5) {
			lookforHashmap.put(lookforArr[0], 0);
			lookforHashmap.put(lookforArr[1], 1);
			lookforHashmap.put(lookforArr[2], 1);
		}else if (default_content == 6) {
			lookforHashmap.put(lookforArr[0], 1);
			lookforHashmap.put(lookforArr[1], 0);
			lookforHashmap.put(lookforArr[2], 1);
		}else if (default_content == 7) {
			lookforHashmap.put(lookforArr[0], 1);
			lookforHashmap.put(lookforArr[1], 1);
			lookforHashmap.put(lookforArr[2], 1);
		}
		
		// The starting colors mirror the decoded flags: blue for selected, black otherwise.
		if (lookforHashmap.get(lookforArr[0]) == 1) {
			tv_lookfor_1.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
		}else {
			tv_lookfor_1.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
		}
		
		if (lookforHashmap.get(lookforArr[1]) == 1) {
			tv_lookfor_2.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
		}else {
			tv_lookfor_2.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
		}
		
		if (lookforHashmap.get(lookforArr[2]) == 1) {
			tv_lookfor_3.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
		}else {
			tv_lookfor_3.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
		}
		
		
		// Each option click flips only its own flag between 0 and 1 and recolors only that option;
		// nothing is sent until save.
		tv_lookfor_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (lookforHashmap.get(lookforArr[0]) == 0) {
					lookforHashmap.put(lookforArr[0], 1);
					tv_lookfor_1.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
				}else {
					lookforHashmap.put(lookforArr[0], 0);
					tv_lookfor_1.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
				}
			}
		});
		tv_lookfor_2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (lookforHashmap.get(lookforArr[1]) == 0) {
					lookforHashmap.put(lookforArr[1], 1);
					tv_lookfor_2.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
				}else {
					lookforHashmap.put(lookforArr[1], 0);
					tv_lookfor_2.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
				}
			}
		});
		tv_lookfor_3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (lookforHashmap.get(lookforArr[2]) == 0) {
					lookforHashmap.put(lookforArr[2], 1);
					tv_lookfor_3.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
				}else {
					lookforHashmap.put(lookforArr[2], 0);
					tv_lookfor_3.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
				}
			}
		});
		
		tv_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Re-encodes the three flags into the same code default_content uses. For example,
				// with the first and third selected, tempMen is 1, tempWomen 0 and tempCouples 1,
				// so tempNum becomes 6.
				int tempMen = 0;
				int tempWomen = 0;
				int tempCouples = 0;
				int tempNum = 0;
				if (lookforHashmap.get(lookforArr[0]) == 1) {
					tempMen = 1;
				}
				if (lookforHashmap.get(lookforArr[1]) == 1) {
					tempWomen = 1;
				}
				if (lookforHashmap.get(lookforArr[2]) == 1) {
					tempCouples = 1;
				}
				if (tempMen == 1 && tempWomen == 0 && tempCouples == 0) {
					tempNum = 1;
				}else if (tempMen == 0 && tempWomen == 1 && tempCouples == 0) {
					tempNum = 2;
				}else if (tempMen == 0 && tempWomen == 0 && tempCouples == 1) {
					tempNum = 3;
				}else if (tempMen == 1 && tempWomen == 1 && tempCouples == 0) {
					tempNum = 4;
				}else if (tempMen == 0 && tempWomen == 1 && tempCouples == 1) {
					tempNum = 5;
				}else if (tempMen == 1 && tempWomen == 0 && tempCouples == 1) {
					tempNum = 6;
				}else if (tempMen == 1 && tempWomen == 1 && tempCouples == 1) {
					tempNum = 7;
				}
				
				// With no option selected tempNum stays 0, so nothing is broadcast and the popup
				// stays open.
				if (tempNum != 0) {
					//发送广播
					Intent intent = new Intent();
					intent.setAction("com.syvetor.nsaster.choiseshowme");
					// The code travels as an int extra under the key "showme".
					intent.putExtra("showme", tempNum);
					mContext.sendBroadcast(intent);
					
					popupWindow.dismiss();
				}
			}
		});
		
		//窗口消失监听
		popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Runs on every dismissal path (back key, outside touch, save) and restores the
				// activity window's full opacity.
				setBackgroundAlpha(1f);
			}
		});
	}
	
	
	
	
	/***********
	 * 窗口是否显示
	 * */
	public boolean isShowing() {
		return popupWindow.isShowing();
	}
	
	/**
	 * 显示popupWindow
	 * @param parent 相对控件
	 **/
	public void showPopupWindow(View parent)
	{
		// Calling this while the popup is already showing does nothing, so the window is never
		// shown twice.
		if(!popupWindow.isShowing())
		{
			int w = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);
		        int h = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);
			// Measuring with UNSPECIFIED specs gives the content's natural height before the
			// window is laid out, and the offset below needs that height.
			layout.measure(w, h);
			int height =layout.getMeasuredHeight();
			int width =layout.getMeasuredWidth();
			int[] location = new int[2];
		    // 获得位置
		    parent.getLocationOnScreen(location);
		    
			// Gravity.NO_GRAVITY places the offsets from the screen's top-left, so the window sits one
			// content height above the parent. A parent at y=1200 with content height 300 puts the
			// window's top at y=900, with its bottom on the parent's top edge.
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, location[1]-height);
		}
	}
	
	/**
	 * 设置添加屏幕的背景透明度
	 * @param bgAlpha
	 */
	public void setBackgroundAlpha(float bgAlpha)
	{
		// Changes the alpha of the whole activity window; the cast throws ClassCastException if
		// mContext is not an Activity.
		WindowManager.LayoutParams lp = ((Activity)mContext).getWindow().getAttributes();
		lp.alpha = bgAlpha; 
		((Activity)mContext).getWindow().setAttributes(lp);
	}
	
}
