/*
 * A Fragment that draws a shared frame: an optional top bar holding either title text or a logo
 * image plus left and right buttons, above a content area that hosts a ViewGroup passed in by the
 * caller. Most setters only store values in fields, and onCreateView reads them once when it
 * builds the view, so they must be called before the view is created. ShowLeftButtonSetBG and
 * ShowRightButtonSetBG instead change the views directly and need onCreateView to have run. Taps
 * on the bar's buttons are passed on to the presenter given through setPresenter.
 */
package com.syvetor.nsaster.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.google.gson.internal.$Gson$Preconditions;

public class BaseFragment extends Fragment implements BaseContract.View {

    private boolean isShowTopLayout = false; //是否显示顶部条
    /**
     * When true, tv_title is shown and the logo is hidden; when false, the logo is shown with
     * topImgResource instead.
     */
    private boolean isShowTitleOrImage = false; //是否显示标题文字
    private ImageView img_top_left; //标题左侧图片
    private ImageView img_top_logo; //标题图片
    private ImageView img_top_right;
    private TextView tv_title; //标题
    private RelativeLayout layout_top;
    private LinearLayout layout_top_left;
    private LinearLayout layout_top_right;
    private LinearLayout layout_content;
    private String navTitle;
    private boolean isShowLeftButton = false;
    private boolean isShowRightButton = false;
    private int topImgResource;
    private int leftButtonBG;
    private int rightButtonBG;
    private BaseContract.Presenter mPresenter;
    /**
     * SetContentLayout must set this before onCreateView, which uses it without a null check.
     */
    private ViewGroup contentLayout;


    /**
     * The new fragment starts with every flag false, so the top bar stays hidden until
     * showTopLayout(true) is called.
     */
    public static BaseFragment newInstance() {
        BaseFragment baseFragment = new BaseFragment();
        return baseFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.base_frag, container, false);
        layout_top = (RelativeLayout)view.findViewById(R.id.layout_top);
        layout_top_left = (LinearLayout)view.findViewById(R.id.layout_top_left);
        layout_top_right = (LinearLayout)view.findViewById(R.id.layout_top_right);
        img_top_left = (ImageView)view.findViewById(R.id.img_top_left);
        img_top_right = (ImageView)view.findViewById(R.id.img_top_right);
        tv_title = (TextView)view.findViewById(R.id.tv_title);
        img_top_logo = (ImageView)view.findViewById(R.id.img_top_logo);
        layout_content = (LinearLayout)view.findViewById(R.id.layout_content);
        // A view made again (e.g. from the back stack) takes the content from the old view's
        // container.
        if (contentLayout.getParent() != null)
            ((ViewGroup) contentLayout.getParent()).removeView(contentLayout);
        layout_content.addView(contentLayout); //加载主体内容

        // If the bar is hidden, GONE takes it out of the layout, and none of the title or button
        // views are set up or given listeners.
        if (isShowTopLayout){
            layout_top.setVisibility(View.VISIBLE);
            if (isShowTitleOrImage){
                tv_title.setVisibility(View.VISIBLE);
                img_top_logo.setVisibility(View.GONE);
                tv_title.setText(navTitle);
            }else{
                tv_title.setVisibility(View.GONE);
                img_top_logo.setVisibility(View.VISIBLE);
                img_top_logo.setImageResource(topImgResource);
            }
            if (isShowLeftButton) {
                layout_top_left.setVisibility(View.VISIBLE);
                img_top_left.setImageResource(leftButtonBG);
            } else {
                // INVISIBLE keeps the slot's space in the layout, where GONE would give it up.
                layout_top_left.setVisibility(View.INVISIBLE);
            }
            // The listener is set even when the button is invisible, and invisible views get no
            // taps. mPresenter is read at tap time, so setPresenter may come after onCreateView
            // but must come before the first tap.
            layout_top_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.TopLeftButtonClick();
                }
            });
            if (isShowRightButton) {
                layout_top_right.setVisibility(View.VISIBLE);
                img_top_right.setImageResource(rightButtonBG);
            } else {
                layout_top_right.setVisibility(View.INVISIBLE);
            }
            layout_top_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.TopRightButtonClick();
                }
            });
        }else{
            layout_top.setVisibility(View.GONE);
        }
        return view;

    }

    @Override
    public void showTopLayout(boolean isShow) {
        // Only stored here; it takes effect the next time onCreateView runs.
        this.isShowTopLayout = isShow;
    }

    @Override
    public void showTitleOrImage(boolean isShow) {
        this.isShowTitleOrImage = isShow;
    }

    @Override
    public void setTopTitle(String title) {
        navTitle = title;
    }

    @Override
    public void setTopImage(int imgResource) {
        topImgResource = imgResource;
    }

    @Override
    public void SetIsShowLeftButton(Boolean isShow) {
        isShowLeftButton = isShow;
    }

    @Override
    public void SetIsShowRightButton(Boolean isShow) {
        isShowRightButton = isShow;
    }

    @Override
    public void SetLeftButtonBG(int leftButtonBG) {
        this.leftButtonBG = leftButtonBG;
    }

    @Override
    public void SetRightButtonBG(int rightButtonBG) {
        this.rightButtonBG = rightButtonBG;
    }

    /**
     * This changes the bar at once, so layout_top_left must already exist, which needs
     * onCreateView to have run. It does not update isShowLeftButton or this.leftButtonBG, so a
     * view built again falls back to the stored values.
     */
    @Override
    public void ShowLeftButtonSetBG(Boolean leftbuttonIsVisiableBool, int leftButtonBG) {
        if (leftbuttonIsVisiableBool) {
            layout_top_left.setVisibility(View.VISIBLE);
            img_top_left.setImageResource(leftButtonBG);
        } else {
            layout_top_left.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works like ShowLeftButtonSetBG, for the right button and the right-hand fields.
     */
    @Override
    public void ShowRightButtonSetBG(Boolean rightbuttonIsVisiableBool, int rightButtonBG) {
        if (rightbuttonIsVisiableBool) {
            layout_top_right.setVisibility(View.VISIBLE);
            img_top_right.setImageResource(rightButtonBG);
        } else {
            layout_top_right.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void SetContentLayout(ViewGroup contentLayout) {
        // Each onCreateView moves this same ViewGroup into that view's layout_content.
        this.contentLayout = contentLayout;
    }

    @Override
    public void setPresenter(BaseContract.Presenter presenter) {
        // checkNotNull throws on a null argument, so this never sets mPresenter to null.
        mPresenter = $Gson$Preconditions.checkNotNull(presenter);
    }



}
