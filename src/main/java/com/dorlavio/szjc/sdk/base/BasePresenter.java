/*
 * Stores the view it is given, then calls the subclass's init from the constructor. At that point
 * the subclass's field initializers and constructor body have not run yet.
 */
package com.dorlavio.szjc.sdk.base;

public abstract class BasePresenter<T, C> {

    protected C view;

    public abstract void init();

    public BasePresenter(C view) {
        this.view = view;
        init();
    }
}
