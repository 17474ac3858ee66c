// Stand-in for com.yancy.imageselector (1.3.x): the selector's settings, passed to ImageSelectorActivity as an extra.
package com.yancy.imageselector;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageConfig implements Serializable {
    private ImageLoader imageLoader;
    private int steepToolBarColor;
    private int titleBgColor;
    private int titleSubmitTextColor;
    private int titleTextColor;
    private boolean mutiSelect;
    private ArrayList<String> pathList;
    private String filePath;
    private boolean showCamera;
    private int requestCode;

    private ImageConfig(Builder builder) {
        imageLoader = builder.imageLoader;
        steepToolBarColor = builder.steepToolBarColor;
        titleBgColor = builder.titleBgColor;
        titleSubmitTextColor = builder.titleSubmitTextColor;
        titleTextColor = builder.titleTextColor;
        mutiSelect = builder.mutiSelect;
        pathList = builder.pathList;
        filePath = builder.filePath;
        showCamera = builder.showCamera;
        requestCode = builder.requestCode;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public int getSteepToolBarColor() {
        return steepToolBarColor;
    }

    public int getTitleBgColor() {
        return titleBgColor;
    }

    public int getTitleSubmitTextColor() {
        return titleSubmitTextColor;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public boolean isMutiSelect() {
        return mutiSelect;
    }

    public ArrayList<String> getPathList() {
        return pathList;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public static class Builder {
        private ImageLoader imageLoader;
        private int steepToolBarColor;
        private int titleBgColor;
        private int titleSubmitTextColor;
        private int titleTextColor;
        private boolean mutiSelect = true;
        private ArrayList<String> pathList = new ArrayList<String>();
        private String filePath;
        private boolean showCamera;
        private int requestCode;

        public Builder(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
        }

        public Builder steepToolBarColor(int color) {
            steepToolBarColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            titleBgColor = color;
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            titleSubmitTextColor = color;
            return this;
        }

        public Builder titleTextColor(int color) {
            titleTextColor = color;
            return this;
        }

        public Builder singleSelect() {
            mutiSelect = false;
            return this;
        }

        public Builder pathList(ArrayList<String> pathList) {
            this.pathList = pathList;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder showCamera() {
            showCamera = true;
            return this;
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
