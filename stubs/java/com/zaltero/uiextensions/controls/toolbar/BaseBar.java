// Stand-in for the PDF UI kit's toolbar type (the PDF SDK and its UI kit are not served by any
// registry). A bar holds items in three places: the start (LT), the middle and the end (RB).
package com.zaltero.uiextensions.controls.toolbar;

import android.view.View;

public interface BaseBar {
    enum TB_Position {
        Position_LT, Position_CENTER, Position_RB
    }

    int HORIZONTAL = 0;
    int VERTICAL = 1;

    boolean addView(IBaseItem item, TB_Position position);

    View getContentView();

    void setBackgroundColor(int color);

    void setInterceptTouch(boolean intercept);

    void setItemSpace(int space);

    void setName(String name);

    void setOrientation(int orientation);
}
