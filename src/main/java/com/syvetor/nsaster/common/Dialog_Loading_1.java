/*
 * Builds a loading dialog whose layout holds an image that plays the turnaround animation at a
 * constant speed. An optional positive vertical offset is applied to the dialog window. The
 * builder keeps the dialog it last created, so DialogStop can dismiss it later.
 */
package com.syvetor.nsaster.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.syvetor.nsaster.R;

public class Dialog_Loading_1 extends Dialog{
	public Dialog_Loading_1(Context context) {
		super(context);
	}
	public Dialog_Loading_1(Context context, int theme) {
		super(context, theme);
	}
	public static class Builder {
		private Context context;
		private boolean isCannel = true;
		/**
		 * Holds only the most recent dialog from create, so DialogStop dismisses that one and
		 * leaves earlier ones showing.
		 */
		private Dialog_Loading_1 dialog;
		/**
		 * Applied only when above zero, as the window's y position; zero or a negative value keeps
		 * the theme's default placement.
		 */
		private int deviation_y = 0;

		public Builder(Context context) {
			this.context = context;
		}
		public Builder(Context context, int deviation_y) {
			this.context = context;
			this.deviation_y = deviation_y;
		}
		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}
		public Dialog_Loading_1 create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialog = new Dialog_Loading_1(context, R.style.MyDialog_1);
			dialog.setCancelable(isCannel);
			if(deviation_y>0){
				Window win = dialog.getWindow();  
		        // These params are built new rather than read from the window, so every field
		        // besides x and y carries the LayoutParams default when applied.
		        WindowManager.LayoutParams params = new WindowManager.LayoutParams();  
		        params.x = 0; 
		        params.y = deviation_y;  
		        win.setAttributes(params);
			}
			View layout = inflater.inflate(R.layout.dialog_loading_1, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			//动画效果
			ImageView img_round = (ImageView) layout.findViewById(R.id.img_round);
			Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.turnaround);
			// The linear interpolator keeps the speed steady across each cycle, with no easing in
			// or out.
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			img_round.startAnimation(operatingAnim);

			dialog.setContentView(layout);
			return dialog;
		}
		/**
		 * Does nothing if create was never called.
		 */
		public void DialogStop(){
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
