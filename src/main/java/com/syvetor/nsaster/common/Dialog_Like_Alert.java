/*
 * Builds an information dialog that shows alert_num as a number and a message with total filled
 * into the like_alert_tip_3 string. Both values are fixed in the Builder's constructor and read by
 * create(). Tapping the info area dismisses the dialog.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.utils.MarketUtils;

public class Dialog_Like_Alert extends Dialog {
    public Dialog_Like_Alert(Context context) {
        super(context);
    }

    public Dialog_Like_Alert(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder{
        private Context mContext;
        private boolean isCannel = true;
        /**
         * This fills the placeholder in the like_alert_tip_3 message.
         */
        private int total;
        /**
         * This is shown on its own in tv_alert_num.
         */
        private int alert_num;

        /**
         * 构造
         * @param context 上下文
         * @param total 后台设置的=P用户需要自己设置的alert数量
         * @param alert_num 用户留下的alert
         */
        public Builder(Context context,int total,int alert_num){
            this.mContext = context;
            this.total = total;
            this.alert_num = alert_num;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_Like_Alert create(){
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog_Like_Alert dialog = new Dialog_Like_Alert(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_like_alert, null);
            dialog.addContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            // The context is cast to Activity, so the Builder needs an Activity context.
            WindowManager windowManager = ((Activity) mContext).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The dialog width is the screen width minus dip2px(mContext, 80).
            lp.width = display.getWidth() - MarketUtils.dip2px(mContext, 80); // 设置宽度

            LinearLayout layout_info = (LinearLayout)layout.findViewById(R.id.layout_info);
            TextView tv_alert_num = (TextView)layout.findViewById(R.id.tv_alert_num);
            TextView tv_msg = (TextView)layout.findViewById(R.id.tv_msg);
            // The "" prefix turns the int into a String; setText(int) would read it as a resource
            // id.
            tv_alert_num.setText(""+alert_num);
            String alert_msg = mContext.getResources().getString(R.string.like_alert_tip_3);
            // String.format puts total into the resource string, which needs a placeholder that
            // accepts an int.
            tv_msg.setText(String.format(alert_msg, total));

            layout_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
