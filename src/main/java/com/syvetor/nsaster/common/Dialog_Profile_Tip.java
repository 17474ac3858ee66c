/*
 * Builds a full-width tip dialog whose image, when tapped, sends a broadcast with the profile_tip
 * action and then dismisses the dialog. What the tap leads to is decided by whatever receiver is
 * registered for that action.
 */
package com.syvetor.nsaster.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvetor.nsaster.R;

public class Dialog_Profile_Tip extends Dialog{
	public Dialog_Profile_Tip(Context context) {
		super(context);
	}
	public Dialog_Profile_Tip(Context context, int theme) {
		super(context, theme);
	}
	public static class Builder {
		private boolean isCannel = true;
		private Context context;
		public Builder(Context context) {
			this.context = context;
		}
		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}
		public Dialog_Profile_Tip create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Declared final so the click listener below can dismiss this same instance.
			final Dialog_Profile_Tip dialog = new Dialog_Profile_Tip(context, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_profile_tip, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ImageView img_tip = (ImageView) layout.findViewById(R.id.img_tip);
			img_tip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
     			    // The intent carries only an action and no extras, so a receiver gets no data
     			    // beyond the fact of the tap.
     			    intent.setAction("com.syvetor.nsaster.profile_tip");
     			   	context.sendBroadcast(intent);
					// The broadcast is sent before dismissing, so closing the dialog does not stop
					// it from going out.
					dialog.dismiss();
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
