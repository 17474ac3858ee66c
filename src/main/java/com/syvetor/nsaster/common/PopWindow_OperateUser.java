/*
 * Shows a bottom-anchored popup offering block and report actions for a user, with the block label
 * chosen from is_block. Each action sends a broadcast whose action string depends on type: the
 * plain action for a null or empty type, a "_msg" variant when type is "message", and nothing for
 * any other type. Either way the popup then closes. showPopupWindow dims the hosting activity and
 * the dismiss listener restores it, so the context must be an Activity.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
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

public class PopWindow_OperateUser {
	
	private Context mContext;
	
	/**
	 * 0 shows the block label and 1 the unblock label; any other value leaves the text set in the
	 * layout.
	 */
	private int is_block;
	/**
	 * Stays null when the two-argument constructor is used, which selects the plain broadcast
	 * actions.
	 */
	private String type;
	
	private PopupWindow popupWindow;
	private LinearLayout layout;
	private TextView tv_block;
	private TextView tv_report;
	
	public PopWindow_OperateUser(Context context,int is_block){
		mContext = context;
		this.is_block = is_block;
		
		initPopupWindows();
	}
	
	public PopWindow_OperateUser(Context context,int is_block,String type){
		mContext = context;
		this.is_block = is_block;
		this.type = type;
		
		initPopupWindows();
	}
	
	private void initPopupWindows(){
		//实例化PopuWindow视图        
		final View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.pop_operateuser, null);   
		// The root must be focusable in touch mode so the back key listener below receives key
		// events.
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		
		layout = (LinearLayout)popupWindow_view.findViewById(R.id.layout);
		tv_block = (TextView)popupWindow_view.findViewById(R.id.tv_block);
		tv_report = (TextView)popupWindow_view.findViewById(R.id.tv_report);
		
		//实例化PopuWindow
		popupWindow = new PopupWindow(popupWindow_view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);

		popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
		
		//设置PopuWindow的背景
		popupWindow.setFocusable(true);
		// A non-null background lets outside touches dismiss the window.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		
		//监听物理按键
		popupWindow_view.setOnKeyListener(new View.OnKeyListener(){
			
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean value = false;
                // Back dismisses the popup and consumes the event; other keys return false.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                	popupWindow.dismiss();
                	value = true;
                }
                return value;
            }
        });
		//设置窗口消失后屏幕的透明度
		popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Every dismissal path, including both action clicks, restores full opacity here.
				setBackgroundAlpha(1f);
			}
		});
		
		// 根据拉黑状态显示 拉黑/取消拉黑
		if (is_block == 0) {
			tv_block.setText(mContext.getResources().getString(R.string.block));
		}else if (is_block == 1) {
			tv_block.setText(mContext.getResources().getString(R.string.unblock));
		}
		
		tv_block.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// TextUtils.isEmpty is true for both null and "", so either sends the plain
				// action. Only the exact string "message" selects the _msg action, and any other
				// non-empty type sends nothing.
				if (TextUtils.isEmpty(type)) {
					Intent intent = new Intent();
					intent.setAction("com.syvetor.nsaster.userpage_block");
					mContext.sendBroadcast(intent);
				}else {
					if (type.equals("message")) {
						Intent intent = new Intent();
						intent.setAction("com.syvetor.nsaster.userpage_block_msg");
						mContext.sendBroadcast(intent);
					}
				}
				// The popup is dismissed whatever type is, even when no broadcast was sent.
				popupWindow.dismiss();
			}
		});
		
		tv_report.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the same type routing as the block action, with the report actions.
				if (TextUtils.isEmpty(type)) {
					Intent intent = new Intent();
					intent.setAction("com.syvetor.nsaster.userpage_report");
					mContext.sendBroadcast(intent);
				}else {
					if (type.equals("message")) {
						Intent intent = new Intent();
						intent.setAction("com.syvetor.nsaster.userpage_report_msg");
						mContext.sendBroadcast(intent);
					}
				}
				
				popupWindow.dismiss();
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
		// Repeated calls while the popup is showing neither dim again nor show it again.
		if(!popupWindow.isShowing())
		{
			int w = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);
		        int h = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);
			// The natural height from UNSPECIFIED measurement feeds the upward offset below.
			layout.measure(w, h);
			int height =layout.getMeasuredHeight();
			int width =layout.getMeasuredWidth();
			int[] location = new int[2];
		    // 获得位置
		    parent.getLocationOnScreen(location);
		    
			// The window's bottom edge is placed on the parent's top edge: its top is the parent's
			// screen y minus the measured content height.
			// The activity is dimmed at each showing. Opacity is restored on dismiss.
			setBackgroundAlpha(0.5f);//透明度
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, location[1]-height);
		}
	}
	
	/**
	 * 设置添加屏幕的背景透明度
	 * @param bgAlpha
	 */
	public void setBackgroundAlpha(float bgAlpha)
	{
		// Sets the alpha of the entire activity window; the cast fails with ClassCastException if
		// mContext is not an Activity.
		WindowManager.LayoutParams lp = ((Activity)mContext).getWindow().getAttributes();
		lp.alpha = bgAlpha; 
		((Activity)mContext).getWindow().setAttributes(lp);
	}
	
}
