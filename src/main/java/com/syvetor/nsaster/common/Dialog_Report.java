/*
 * Builds a report dialog with a text field and cancel and OK buttons, sized to the screen width
 * less a fixed margin. Button taps are forwarded to listeners stored on the builder, together with
 * the dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE. The caller reads the typed text back through
 * GetReportMessage. Set both listeners and call create before the user can tap or the text is
 * read.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.utils.MarketUtils;

public class Dialog_Report extends Dialog{
	public Dialog_Report(Context context) {
		super(context);
	}
	public Dialog_Report(Context context, int theme) {
		super(context, theme);
	}
	public static class Builder {
		private boolean isCannel = true;
		private Context mContext;
		
		/**
		 * Called directly by the OK button's handler, so it must be set before that button is
		 * tapped.
		 */
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		public Builder(Context context) {
			this.mContext = context;
		}
		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}
		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}
		/**
		 * Assigned only in create, so GetReportMessage works only after create and reads from the
		 * most recently built dialog.
		 */
		private EditText et_content;
		public String GetReportMessage(){
			// Leading and trailing whitespace is removed, so input made only of spaces comes back
			// as an empty string.
			return et_content.getEditableText().toString().trim();
		}
		public Dialog_Report create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Dialog_Report dialog = new Dialog_Report(mContext, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_report, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// The cast requires the builder's context to be an Activity; any other Context type
			// throws ClassCastException here.
			WindowManager windowManager = ((Activity) mContext).getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    // The width is the display width minus the pixel value that dip2px returns for 100.
		    lp.width = display.getWidth()-MarketUtils.dip2px(mContext, 100);
		    
		    //设置按钮
		    Button btn_left = (Button) layout.findViewById(R.id.btn_cancel);
		    btn_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is not dismissed here; closing it on cancel is left to the
					// listener.
					negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
		    Button btn_right = (Button) layout.findViewById(R.id.btn_ok);
		    btn_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		    
		    // Kept on the builder so the text can still be read after the user presses OK.
		    et_content = (EditText) layout.findViewById(R.id.et_content);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
