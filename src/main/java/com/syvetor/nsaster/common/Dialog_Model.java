/*
 * Custom Dialog built through the nested Builder. The setters only store text and listeners.
 * create() inflates dialog_model in the MyDialog style, sets the window width to the screen width
 * minus 60dp, then fills or hides each part and wires the buttons. A null title or message hides
 * its view. A null negative text hides both the negative button and the view_model_line divider.
 * Each create() call returns a new dialog built from the builder's current values.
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
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.utils.MarketUtils;

/**
 * General message dialog: optional title, optional message, a positive button (always set by
 * the callers) and an optional negative button. The buttons only call their listeners; the listeners dismiss the dialog.
 */
public class Dialog_Model extends Dialog {
	public Dialog_Model(Context context) {
		super(context);
	}
	public Dialog_Model(Context context, int theme) {
		super(context, theme);
	}
	public static class Builder {
		/**
		 * Passed to setCancelable in create(); the default true lets Back close the dialog.
		 */
		private boolean isCannel = true;
		private Context mContext;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.mContext = context;
		}
		/**
		 * Returns void, unlike the other setters, so it cannot sit in a call chain; call it before
		 * create().
		 */
		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}
		public Dialog_Model create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Final so the click listeners below can hand this same dialog to the DialogInterface
			// callbacks.
			final Dialog_Model dialog = new Dialog_Model(mContext, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_model, null);
			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The context given to the Builder must be an Activity, or this cast fails.
			WindowManager windowManager = ((Activity) mContext).getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// Width is the display width minus dip2px of 60. If that gives 180px on a 1080px-wide
			// screen, the dialog is 900px wide.
			lp.width = display.getWidth() - MarketUtils.dip2px(mContext, 60.0F);
			dialog.getWindow().setAttributes(lp);

			TextView tv_title = (TextView) layout.findViewById(R.id.tv_model_title);
			TextView tv_message = (TextView) layout.findViewById(R.id.tv_model_message);
			TextView tv_positive = (TextView) layout.findViewById(R.id.tv_model_positive);
			TextView tv_negative = (TextView) layout.findViewById(R.id.tv_model_negative);
			View view_line = layout.findViewById(R.id.view_model_line);

			if (title != null) {
				tv_title.setText(title);
			} else {
				tv_title.setVisibility(View.GONE);
			}
			if (message != null) {
				tv_message.setText(message);
			} else {
				tv_message.setVisibility(View.GONE);
			}
			// The positive button is always shown and always calls its listener, so
			// setPositiveButton must be called with a listener before create().
			tv_positive.setText(positiveButtonText);
			tv_positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			// Only the text decides whether the button appears, so a negative text must come with
			// a listener to be called on tap.
			if (negativeButtonText != null) {
				tv_negative.setText(negativeButtonText);
				tv_negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else {
				tv_negative.setVisibility(View.GONE);
				view_line.setVisibility(View.GONE);
			}
			return dialog;
		}
	}
}
