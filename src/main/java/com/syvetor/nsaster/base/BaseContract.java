package com.syvetor.nsaster.base;

import android.view.ViewGroup;

import com.syvetor.nsaster.BaseView;

/**
 * Contract between a page with a shared top bar and its presenter.
 */
public interface BaseContract {
    /**
     * The view side sets what the top bar shows: the bar itself, a title or a logo image, and
     * optional left and right buttons with their images.
     */
    interface View extends BaseView<Presenter>{
        /**
         * 是否显示顶部条
         * @param isShow
         */
        void showTopLayout(boolean isShow);

        /**
         * 是否显示标题文字(显示,不显示图片;不显示,显示图片)
         * @param isShow
         */
        void showTitleOrImage(boolean isShow);

        /**
         * 设置标题
         * @param title
         */
        void setTopTitle(String title);

        /**
         * 标题图片设置
         * @param imgResource
         */
        void setTopImage(int imgResource);

        /**
         * 设置标题左键是否显示
         * @param isShow
         */
        void SetIsShowLeftButton(Boolean isShow);

        /**
         * 设置标题右键是否显示
         * @param isShow
         */
        void SetIsShowRightButton(Boolean isShow);

        /**
         * 设置左键显示图片
         * @param leftButtonBG
         */
        void SetLeftButtonBG(int leftButtonBG);

        /**
         * 设置右键显示图片
         * @param rightButtonBG
         */
        void SetRightButtonBG(int rightButtonBG);

        /**
         * 设置左按钮显示隐藏与显示的图片
         * @param leftbuttonIsVisiableBool
         * @param leftButtonBG
         */
        void ShowLeftButtonSetBG(final Boolean leftbuttonIsVisiableBool, final int leftButtonBG);

        /**
         * 设置右按钮显示隐藏与显示的图片
         * @param rightbuttonIsVisiableBool
         * @param rightButtonBG
         */
        void ShowRightButtonSetBG(final Boolean rightbuttonIsVisiableBool, final int rightButtonBG);

        /**
         * 设置主体内容布局
         * @param contentLayout
         */
        void SetContentLayout(ViewGroup contentLayout);




    }

    /**
     * The presenter side receives taps on the top bar's left and right areas.
     */
    interface Presenter extends com.syvetor.nsaster.BasePresenter{

        /**
         * 顶部条左键点击
         */
        void TopLeftButtonClick();

        /**
         * 顶部条右键点击
         */
        void TopRightButtonClick();

    }
}
