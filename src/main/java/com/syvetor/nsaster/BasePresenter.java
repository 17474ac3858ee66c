/*
 * Presenter contract whose single method, start(), begins the presenter's work.
 */
package com.syvetor.nsaster;

public interface BasePresenter<T> {

    void start();
}
