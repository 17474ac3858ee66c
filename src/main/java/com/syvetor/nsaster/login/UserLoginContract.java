/*
 * Pairs the login screen's view with its presenter. The view offers error toasts by text or by
 * string resource, a loading indicator and the move to the main screen, while the presenter takes
 * loginUser requests.
 */
package com.syvetor.nsaster.login;

import android.support.annotation.StringRes;

import com.syvetor.nsaster.BasePresenter;
import com.syvetor.nsaster.BaseView;

public interface UserLoginContract {

    interface View extends BaseView<Presenter> {

        void showError(String error);

        void showError(@StringRes int resId);

        void finishCurrentAndStartMainActivity();

        void showLoading();

        void hideLoading();
    }

    interface Presenter extends BasePresenter<View> {

        void loginUser(String email, String password);

    }

}
