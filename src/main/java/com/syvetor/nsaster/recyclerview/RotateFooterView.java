package com.syvetor.nsaster.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.syvetor.nsaster.R;

/**
 * Load-more spinner in the list footer (res/layout/refresh_footer.xml, id footer_riv).
 */
public class RotateFooterView extends ImageView {
	public RotateFooterView(Context context) {
		super(context);
	}
	public RotateFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public RotateFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void startRotate() {
		Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.turnaround);
		operatingAnim.setInterpolator(new LinearInterpolator());
		startAnimation(operatingAnim);
	}

	/**
	 * A running animation keeps a view drawn even when it is hidden, so hiding stops it.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility != VISIBLE)
			clearAnimation();
		super.setVisibility(visibility);
	}
}
