/*
 * Contract a screen fulfills: its layout id, data and view setup, and its presenter.
 */
package com.velvalix.frame.baseui.mvp;

import android.os.Bundle;
import android.view.View;

public interface MvpView<P>{

     /**
      * 获取layout id
      */
     int getLayoutId();

     void initData(Bundle savedInstanceState);

     void bindUI(View rootView);

     P getPresenter();
}
