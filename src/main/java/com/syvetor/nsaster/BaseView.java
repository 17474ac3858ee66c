/*
 * View contract: setPresenter hands the view the presenter of type T it works with.
 */
package com.syvetor.nsaster;

public interface BaseView<T> {

    void setPresenter(T presenter);
}
