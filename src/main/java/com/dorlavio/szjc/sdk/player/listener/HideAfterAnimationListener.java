/*
 * Animation listener that, once the animation ends, removes it from the wrapped view and hides the
 * view with INVISIBLE, so the view keeps its layout space; start and repeat events do nothing.
 */
package com.dorlavio.szjc.sdk.player.listener;

import android.view.View;
import android.view.animation.Animation;

// 动画结束后隐藏该View
public class HideAfterAnimationListener implements Animation.AnimationListener{
    private View view;

    public HideAfterAnimationListener(View view) {
         this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
         view.clearAnimation();
         view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
