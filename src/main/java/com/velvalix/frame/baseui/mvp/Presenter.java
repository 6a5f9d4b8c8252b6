/*
 * Contract for binding a presenter to a view and releasing it.
 */
package com.velvalix.frame.baseui.mvp;

public interface Presenter<V> {
    void attachView(V v);
    void detachView();
}
