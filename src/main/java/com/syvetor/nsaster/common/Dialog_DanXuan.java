/*
 * Builds a single-choice dialog from an array of strings: create() adds one centred TextView per
 * item, with a 1 px divider line between neighbouring items. Tapping an item stores its text and
 * its 1-based position in the Builder, calls the listener and then dismisses the dialog. The
 * listener gets no position itself, so the caller reads the choice from the Builder through
 * getChoiseContent and getChoiseIndex.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.utils.MarketUtils;

public class Dialog_DanXuan extends Dialog {
    public Dialog_DanXuan(Context context) {
        super(context);
    }

    public Dialog_DanXuan(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private boolean isCannel = true;
        private String[] defaultArr;
        private DialogInterface.OnClickListener choiseClickListener;//设置选择的按钮
        private String choiseContent;
        /**
         * This is 1-based, so the first item is 1, and it stays 0 until an item is tapped.
         */
        private int choiseIndex;

        public Builder(Context context, String[] items) {
            this.context = context;
            this.defaultArr = items;
        }

        /**
         * 设置选择的按钮
         *
         * @param listener
         * @return
         */
        public Builder setChoiseButton(DialogInterface.OnClickListener listener) {
            // Returns this so calls can be chained. It must be set before any item is tapped,
            // since the tap calls it without a null check.
            this.choiseClickListener = listener;
            return this;
        }

        /**
         * 获取选择项
         * @return
         */
        public String getChoiseContent() {
            return this.choiseContent;
        }

        /**
         * 获取选择的序号
         * @return
         */
        public int getChoiseIndex() {return this.choiseIndex;}

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }


        public Dialog_DanXuan create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final Dialog_DanXuan dialog = new Dialog_DanXuan(context, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_danxuan, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The context is cast to Activity, so the Builder needs an Activity context.
            WindowManager windowManager = ((Activity) context).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
            lp.width = display.getWidth() - MarketUtils.dip2px(context, 100); // 设置宽度
            LinearLayout layout_xuanxiang = (LinearLayout) layout.findViewById(R.id.layout_xuanxiang);

            int temp_15 = MarketUtils.dip2px(context, 15);
            // All item TextViews share this one params object.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // A raw LayoutParams height is in pixels, so each divider is 1 px tall.
            final LinearLayout.LayoutParams params_line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    1);
            // Clears any children that the inflated layout already holds, so only the generated
            // items appear.
            layout_xuanxiang.removeAllViewsInLayout();
            // defaultArr must not be null. An empty array gives a dialog with no items.
            for (int i = 0; i < defaultArr.length; i++) {
                final String content = defaultArr[i];//新建一个常量，开始复制
                final int tempIndex = i;//保存i的值，防止之后副值变量无法在内部类操作。

                final TextView textView = new TextView(context);
                textView.setText(content);
                textView.setTextColor(context.getResources().getColor(R.color.textcolor_black));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setPadding(0, temp_15, 0, temp_15);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(params);
                layout_xuanxiang.addView(textView);

                // 最后一项之后不加分割线
                if (i != defaultArr.length - 1) {
                    View view_line = new View(context);
                    view_line.setBackgroundColor(context.getResources().getColor(R.color.fengexian));
                    view_line.setLayoutParams(params_line);
                    layout_xuanxiang.addView(view_line);
                }

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choiseContent = content;
                        // For example, tapping the third item gives tempIndex 2 and so choiseIndex
                        // 3.
                        choiseIndex = tempIndex + 1;
                        // BUTTON_NEGATIVE is passed as the which argument for every item, so the
                        // item can only be told apart through the getters.
                        choiseClickListener.onClick(dialog, BUTTON_NEGATIVE);
                        // The listener runs before the dismiss, while the dialog is still showing.
                        dialog.dismiss();
                    }
                });
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
