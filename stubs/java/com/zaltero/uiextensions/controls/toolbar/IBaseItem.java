// Stand-in for the PDF UI kit's toolbar item type (the PDF SDK and its UI kit are not served by any
// registry): an image and/or a text that can be tapped.
package com.zaltero.uiextensions.controls.toolbar;

import android.view.View;

public interface IBaseItem {
    View getContentView();

    void setImageResource(int res);

    void setOnClickListener(View.OnClickListener listener);

    void setSelected(boolean selected);

    void setTag(int tag);

    void setText(String text);

    void setTextColor(int color);

    /** Text size in dp. */
    void setTextSize(float dp);
}
