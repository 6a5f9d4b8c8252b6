// Stand-in for the PDF UI kit's toolbar item (the PDF SDK and its UI kit are not served by any
// registry): an image and a text in a LinearLayout; each shows once it is set.
package com.zaltero.uiextensions.controls.toolbar.impl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltero.uiextensions.controls.toolbar.IBaseItem;

public class BaseItemImpl implements IBaseItem {
    /** Where the text sits relative to the image. */
    public static final int RELATION_LEFT = 10;
    public static final int RELATION_TOP = 11;
    public static final int RELATION_RIGHT = 12;
    public static final int RELATION_BELOW = 13;

    protected final Context mContext;
    protected final LinearLayout mRootLayout;
    protected final ImageView mImage;
    protected final TextView mText;
    private int relation = RELATION_RIGHT;
    private int interval;
    private int tag;

    public BaseItemImpl(Context context) {
        mContext = context;
        mRootLayout = new LinearLayout(context);
        mRootLayout.setGravity(Gravity.CENTER);
        mImage = new ImageView(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setSingleLine(true);
        mImage.setVisibility(View.GONE);
        mText.setVisibility(View.GONE);
        arrange();
    }

    private void arrange() {
        mRootLayout.removeAllViews();
        boolean textFirst = relation == RELATION_LEFT || relation == RELATION_TOP;
        boolean vertical = relation == RELATION_TOP || relation == RELATION_BELOW;
        mRootLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        View first = textFirst ? mText : mImage;
        View second = textFirst ? mImage : mText;
        mRootLayout.addView(first);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        if (vertical) {
            lp.topMargin = interval;
        } else {
            lp.leftMargin = interval;
        }
        mRootLayout.addView(second, lp);
    }

    @Override
    public View getContentView() {
        return mRootLayout;
    }

    @Override
    public void setImageResource(int res) {
        mImage.setImageResource(res);
        mImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mRootLayout.setOnClickListener(listener);
    }

    @Override
    public void setSelected(boolean selected) {
        mRootLayout.setSelected(selected);
        mImage.setSelected(selected);
        mText.setSelected(selected);
    }

    @Override
    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    @Override
    public void setText(String text) {
        mText.setText(text);
        mText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    /** Text colours from a colour state list resource (one colour per state). */
    public void setTextColorResource(int res) {
        try {
            ColorStateList colors = android.support.v4.content.ContextCompat.getColorStateList(mContext, res);
            mText.setTextColor(colors);
        } catch (Resources.NotFoundException e) {
            // not a colour list: the text keeps its colour
        }
    }

    @Override
    public void setTextSize(float dp) {
        mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    /** RELATION_LEFT, RELATION_TOP, RELATION_RIGHT or RELATION_BELOW. */
    public void setRelation(int relation) {
        this.relation = relation;
        arrange();
    }

    /** Space between image and text, in pixels. */
    public void setInterval(int interval) {
        this.interval = interval;
        arrange();
    }
}
