/*
 * A presenter base with empty top-bar click handlers for subclasses to override.
 */
package com.syvetor.nsaster.base;

public abstract class  BasePresenter implements BaseContract.Presenter{
    @Override
    public void TopLeftButtonClick() {

    }

    @Override
    public void TopRightButtonClick() {

    }
}
