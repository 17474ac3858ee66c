/*
 * Its Builder makes a dialog with an ImageView spun by the turnaround animation and keeps that
 * dialog, so DialogStop can dismiss it later. setCannel only takes effect if it is called before
 * create().
 */
package com.syvetor.nsaster.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.syvetor.nsaster.R;

/**
 *加载转圈圈dialog
 *
 */
public class Dialog_Loading extends Dialog {

	public Dialog_Loading(Context context) {
		super(context);
	}

	public Dialog_Loading(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private boolean isCannel = true;
        /**
         * Only the latest dialog from create() is kept, so DialogStop cannot reach any earlier
         * dialog built by the same Builder.
         */
        private Dialog_Loading dialog;

		public Builder(Context context) {
			this.context = context;
		}

		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}


		public Dialog_Loading create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new Dialog_Loading(context, R.style.MyDialog_1);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_loading, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ImageView img_round = (ImageView)layout.findViewById(R.id.img_round);
			Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.turnaround);
			LinearInterpolator lin = new LinearInterpolator();
			// The linear interpolator keeps the spin at a steady speed, with no easing at the
			// start or end of each turn.
			operatingAnim.setInterpolator(lin);
			img_round.startAnimation(operatingAnim);
			dialog.setContentView(layout);
			return dialog;
		}


		public void DialogStop() {
			// If create() has not been called yet, this does nothing.
			if (dialog != null)
				dialog.dismiss();

		}


	}
}
