/*
 * Scales a view tree in place by a factor. It covers text sizes, line spacing, card radius,
 * elevation and content padding, view padding, positive layout sizes and positive margins. scale
 * marks the root with a Boolean true tag, so a second call on the same root does nothing and sizes
 * do not compound; child views are not marked. autoScale applies the factor from BaseApplication,
 * but only once BaseApplication reports it is initialised.
 */
package com.velvalix.frame.baseui.kit;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvalix.frame.baseui.mvp.View.BaseApplication;

public class ViewScaleUtils {

    public static final int[] designSizes = new int[]{2048, 1536, 854};

    public static void autoScale(View view) {
        if (!BaseApplication.sdkInitialized) {
            return;
        }
        scale(view, BaseApplication.screenScale);
    }

    public static void scale(View view, float scale) {
        if (view == null) {
            return;
        }

        // The tag is reserved as the scaled marker. Any non-Boolean tag throws, true returns
        // early, and a false or absent tag lets scaling proceed.
        Object flag = view.getTag();
        if (flag != null) {
            if (!(flag instanceof Boolean)) {
                throw new RuntimeException("要缩放的View不要随意设置tag, 报错了吧...");
            }
            if ((Boolean) flag) {
                return;
            }
        }
        scaleTree(view, scale);
        view.setTag(true);
    }


    /**
     * Depth-first: a ViewGroup is scaled before its children, and each child is visited whether or
     * not its own tag marks it as scaled.
     */
    private static void scaleTree(View view, float scale) {
        if (view instanceof ViewGroup) {
            scaleCommon(view, scale);
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                scaleTree(parent.getChildAt(i), scale);
            }
        } else {
            /*leaf views are measured before their sizes are scaled*/
            view.measure(0, 0);
            scaleCommon(view, scale);
        }
    }

    private static void scaleCommon(View view, float scale) {
        if (view instanceof TextView) {
            scaleTextView((TextView) view, scale);
        }
        if (view instanceof CardView) {
            scaleCardView((CardView) view, scale);
        }

        // Padding is rounded after scaling. For example, left padding 7 with scale 1.5 gives 10.5,
        // which dpToPx rounds to 11.
        view.setPadding(dpToPx(view.getPaddingLeft() * scale), dpToPx(view.getPaddingTop() * scale),
                dpToPx(view.getPaddingRight() * scale), dpToPx(view.getPaddingBottom() * scale));

        ViewGroup.LayoutParams params = view.getLayoutParams();

        scaleLayoutParams(params, scale);
    }

    private static void scaleCardView(CardView cardView, float scale) {
        cardView.setRadius(cardView.getRadius() * scale);// 圆角半径
        cardView.setCardElevation(cardView.getCardElevation() * scale);// 阴影大小

        // Content padding is truncated, not rounded: 7 times 1.5 gives 10.5, which is stored as
        // 10.
        int left = (int) (cardView.getContentPaddingLeft() * scale);
        int top = (int) (cardView.getContentPaddingTop() * scale);
        int right = (int) (cardView.getContentPaddingRight() * scale);
        int bottom = (int) (cardView.getContentPaddingBottom() * scale);
        cardView.setContentPadding(left, top, right, bottom);// 内容的内边距
    }


    public static void scaleLayoutParams(ViewGroup.LayoutParams params, float scale) {
        if (params == null) {
            return;
        }

        // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 keep their
        // meaning. The same rule leaves zero and negative margins unchanged.
        if (params.width > 0) {
            params.width = dpToPx(params.width * scale);
        }
        if (params.height > 0) {
            params.height = dpToPx(params.height * scale);
        }

        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            if (marginParams.leftMargin > 0) {
                marginParams.leftMargin = dpToPx(marginParams.leftMargin * scale);
            }
            if (marginParams.rightMargin > 0) {
                marginParams.rightMargin = dpToPx(marginParams.rightMargin * scale);
            }
            if (marginParams.topMargin > 0) {
                marginParams.topMargin = dpToPx(marginParams.topMargin * scale);
            }
            if (marginParams.bottomMargin > 0) {
                marginParams.bottomMargin = dpToPx(marginParams.bottomMargin * scale);
            }

        }
    }


    private static void scaleTextView(TextView textView, float scale) {
        // getTextSize returns pixels, so the size is set back in pixel units to avoid a second
        // density conversion.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        // getLineSpacingExtra and getLineSpacingMultiplier exist only from API 16, so older
        // devices keep their line spacing.
        if (Build.VERSION.SDK_INT >= 16) {
            textView.setLineSpacing(textView.getLineSpacingExtra() * scale, textView.getLineSpacingMultiplier());
        }
    }


    /**
     * Rounds a non-negative value to the nearest int
     */
    public static int dpToPx(float dp) {
        // No screen density is applied; the value only gets 0.5 added and is truncated. For
        // example, 10.5 gives 11, while a negative input such as -1.7 truncates toward zero to -1.
        return (int) (dp + 0.5f);
    }
}
