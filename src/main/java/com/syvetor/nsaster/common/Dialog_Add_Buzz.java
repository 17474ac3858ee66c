/*
 * Builds a dialog for writing a post: a text field plus three square picture slots. The Builder
 * holds both the slot views and the list of picture paths. setView_pic maps that list onto three
 * path fields and paints the slots, and it runs again after setPictureList and after each delete.
 * Adding a picture and posting are not done here: tapping an empty slot or the post button sends a
 * broadcast that carries the list, and the post broadcast also carries the text. create() must run
 * before setPictureList, because setView_pic touches the slot views that create() looks up.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.utils.DoubleUtils;
import com.syvetor.nsaster.utils.MarketUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * It holds no state of its own; Builder.create() constructs it and fills it.
 */
public class Dialog_Add_Buzz extends Dialog {

    public Dialog_Add_Buzz(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The view fields are overwritten by each call to create(), so the Builder tracks only the
     * dialog it built last.
     */
    public static class Builder {
        private Context context;
        private boolean isCannel = true;
        private int ScreenWidth;    //屏幕宽度
        private RelativeLayout layout_pic_1;
        private RelativeLayout layout_pic_2;
        private RelativeLayout layout_pic_3;
        private ImageView img_pic_1;
        private ImageView img_pic_2;
        private ImageView img_pic_3;
        private ImageView img_del_1;
        private ImageView img_del_2;
        private ImageView img_del_3;
        /**
         * The caller's list is kept by reference, not copied. Delete taps remove items from this
         * same list, so it must be modifiable, and broadcasts cast it to Serializable, so it must
         * also be Serializable.
         */
        private List<String> pictureList;
        /**
         * This is the side length in px of each square slot, worked out once in the constructor.
         */
        private int tmpWidth;   //图片显示宽度
        /**
         * An empty path means the slot shows the add icon and reacts to taps. A filled slot shows
         * its picture and ignores taps.
         */
        private String path1 = ""; //第一张图片路径
        private String path2 = ""; //第二张图片路径
        private String path3 = ""; //第三张图片路径


        /**
         * 构造函数
         * @param context 上下文
         * @param width 屏幕宽度
         */
        public Builder(Context context, int width) {
            this.context = context;
            ScreenWidth = width;
            // The slots share the width left after a dip2px(context,100) margin. For example, a
            // width of 1080 with dip2px returning 300 gives (1080-300)/3 = 260, and the (int) cast
            // drops any fraction.
            tmpWidth = (int)DoubleUtils.div((ScreenWidth - MarketUtils.dip2px(context,100)),3);

        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        /**
         * 传入一个List集合作为照片显示
         * @param list 图片路径集合
         */
        public void setPictureList(List<String> list) {
            this.pictureList = list;
            // setView_pic uses the slot views, so this must be called only after create().
            this.setView_pic();
        }

        public Dialog_Add_Buzz create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final Dialog_Add_Buzz dialog = new Dialog_Add_Buzz(context, R.style.MyDialog);
            // isCannel is read here, so setCannel must be called before create().
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_add_buzz, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The context is cast to Activity, so the Builder needs an Activity context.
            WindowManager windowManager = ((Activity) context).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The dialog width is the screen width minus dip2px(context,60).
            lp.width = display.getWidth() - MarketUtils.dip2px(context,60); // 设置宽度
            ImageView img_close = (ImageView)layout.findViewById(R.id.img_close);
            final EditText et_content = (EditText)layout.findViewById(R.id.et_content);
            layout_pic_1 = (RelativeLayout)layout.findViewById(R.id.layout_pic_1);
            img_pic_1 = (ImageView)layout.findViewById(R.id.img_pic_1);
            img_del_1 = (ImageView)layout.findViewById(R.id.img_del_1);
            layout_pic_2 = (RelativeLayout)layout.findViewById(R.id.layout_pic_2);
            img_pic_2 = (ImageView)layout.findViewById(R.id.img_pic_2);
            img_del_2 = (ImageView)layout.findViewById(R.id.img_del_2);
            layout_pic_3 = (RelativeLayout)layout.findViewById(R.id.layout_pic_3);
            img_pic_3 = (ImageView)layout.findViewById(R.id.img_pic_3);
            img_del_3 = (ImageView)layout.findViewById(R.id.img_del_3);
            ImageView img_post = (ImageView)layout.findViewById(R.id.img_post);
            // The three slots share one LayoutParams: square tmpWidth sides and a left margin of
            // dip2px(context,10). Changing it changes all three.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tmpWidth,tmpWidth);
            params.setMargins(MarketUtils.dip2px(context,10),0,0,0);
            layout_pic_1.setLayoutParams(params);
            layout_pic_2.setLayoutParams(params);
            layout_pic_3.setLayoutParams(params);
            // Paints the slots from any list set before this point. A null or empty list shows
            // three add icons.
            this.setView_pic();


            img_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            /*第一张图片删除点击*/
            img_del_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // A delete icon is visible only on a filled slot, so the index exists. Removing
                   // it shifts later pictures left, and the repaint shows them one slot earlier:
                   // [a,b,c] minus slot 1 becomes [b,c], shown as b, c and an add icon.
                   pictureList.remove(0);
                    setView_pic();
                }
            });
            /*第二张图片删除点击*/
            img_del_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pictureList.remove(1);
                    setView_pic();
                }
            });
            /*第三张图片删除点击*/
            img_del_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pictureList.remove(2);
                    setView_pic();
                }
            });
            /*第一张图片添加点击*/
            layout_pic_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an empty slot sends the buzz_addpic broadcast with the current list; a
                    // tap on a filled slot does nothing.
                    if (TextUtils.isEmpty(path1)){
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.nsaster.buzz_addpic");
                        intent.putExtra("piclist",(Serializable)pictureList);
                        context.sendBroadcast(intent);
                    }
                }
            });
            /*第二张图片添加点击*/
            layout_pic_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(path2)){
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.nsaster.buzz_addpic");
                        intent.putExtra("piclist",(Serializable)pictureList);
                        context.sendBroadcast(intent);
                    }
                }
            });
            /*第三张图片添加点击*/
            layout_pic_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(path3)){
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.nsaster.buzz_addpic");
                        intent.putExtra("piclist",(Serializable)pictureList);
                        context.sendBroadcast(intent);
                    }
                }
            });
            /*发布点击*/
            img_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String moment = et_content.getEditableText().toString().trim();
                    // The post goes out only when the trimmed text is not empty or there is at
                    // least one picture. With neither, the tap does nothing and the dialog stays
                    // open.
                    if (TextUtils.isEmpty(moment) && (pictureList == null || pictureList.size() <= 0)){
                        /*两个都没值*/
                    }else{
                        /*有一个值了*/
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.nsaster.buzz_post");
                        // With pictures but no text, moment is sent as an empty string.
                        intent.putExtra("moment",moment);
                        intent.putExtra("piclist",(Serializable)pictureList);
                        context.sendBroadcast(intent);
                        dialog.dismiss();
                    }
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * 设置图片显示
         */
        private void setView_pic(){
            // The path fields are cleared first, so a slot emptied by a delete goes back to the
            // add icon.
            if (pictureList != null && pictureList.size() > 0){
                path1 = "";
                path2 = "";
                path3 = "";
                // A list longer than 3 matches no branch, so all paths stay empty and all three
                // slots show the add icon.
                if (pictureList.size() == 1){
                    path1 = pictureList.get(0);
                }else if (pictureList.size() == 2){
                    path1 = pictureList.get(0);
                    path2 = pictureList.get(1);
                }else if (pictureList.size() == 3){
                    path1 = pictureList.get(0);
                    path2 = pictureList.get(1);
                    path3 = pictureList.get(2);
                }

                if (TextUtils.isEmpty(path1)){
                    layout_pic_1.setBackgroundResource(R.mipmap.ic_buzz_add);
                    img_pic_1.setVisibility(View.GONE);
                    img_del_1.setVisibility(View.GONE);
                }else{
                    // A filled slot gets the buzz_blue background, shows its picture loaded by
                    // Glide from the local file path, and shows its delete icon.
                    layout_pic_1.setBackgroundColor(context.getResources().getColor(R.color.buzz_blue));
                    img_pic_1.setVisibility(View.VISIBLE);
                    File file = new File(path1);
                    Glide.with(context).load(file)
                            .into(img_pic_1);
                    img_del_1.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(path2)) {
                    layout_pic_2.setBackgroundResource(R.mipmap.ic_buzz_add);
                    img_pic_2.setVisibility(View.GONE);
                    img_del_2.setVisibility(View.GONE);
                }else {
                    layout_pic_2.setBackgroundColor(context.getResources().getColor(R.color.buzz_blue));
                    img_pic_2.setVisibility(View.VISIBLE);
                    File file = new File(path2);
                    Glide.with(context).load(file)
                            .into(img_pic_2);
                    img_del_2.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(path3)){
                    layout_pic_3.setBackgroundResource(R.mipmap.ic_buzz_add);
                    img_pic_3.setVisibility(View.GONE);
                    img_del_3.setVisibility(View.GONE);
                }else {
                    layout_pic_3.setBackgroundColor(context.getResources().getColor(R.color.buzz_blue));
                    img_pic_3.setVisibility(View.VISIBLE);
                    File file = new File(path3);
                    Glide.with(context).load(file)
                            .into(img_pic_3);
                    img_del_3.setVisibility(View.VISIBLE);
                }
            }else{
                // With a null or empty list, all three slots are reset to the add icon, with their
                // picture and delete views hidden.
                path1 = "";
                path2 = "";
                path3 = "";
                layout_pic_1.setBackgroundResource(R.mipmap.ic_buzz_add);
                img_pic_1.setVisibility(View.GONE);
                img_del_1.setVisibility(View.GONE);
                layout_pic_2.setBackgroundResource(R.mipmap.ic_buzz_add);
                img_pic_2.setVisibility(View.GONE);
                img_del_2.setVisibility(View.GONE);
                layout_pic_3.setBackgroundResource(R.mipmap.ic_buzz_add);
                img_pic_3.setVisibility(View.GONE);
                img_del_3.setVisibility(View.GONE);
            }

        }
    }
}
