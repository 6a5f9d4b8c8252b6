/*
 * Loads the four fragment transition animations from the resource ids of a FragmentAnimator, and
 * supplies fallback animations. The constructor runs applyAnimator, so all four public fields are
 * filled before any caller reads them. Calling applyAnimator again replaces them with newly loaded
 * instances. A resource id of 0 from the animator means no animation, and the no_anim resource is
 * loaded instead. getChildAnim borrows exitAnim's duration, so it relies on that load having
 * happened.
 */
package com.velvalix.frame.baseui.fragment.helper.internal;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velvalix.frame.baseui.R;
import com.velvalix.frame.baseui.fragment.anim.FragmentAnimator;

/**
 * 用来加载Fragment动画
 * <p>
 * 如果有需要，动画也可以在xml文件中定义
 */
public final class FragmentAnimationHolder {

    /*enterAnim and exitAnim is for new fragments*/
    public Animation enterAnim;
    public Animation exitAnim;

    /*pop enter/exit animation for restored fragments*/
    public Animation popEnterAnim;
    public Animation popExitAnim;


    private Animation noAnim;
    private Animation emptyAnim;


    private FragmentAnimator animator;
    private Context context;


    public FragmentAnimationHolder(Context context, FragmentAnimator animator) {
        this.context = context;
        applyAnimator(animator);
    }

    public void applyAnimator(FragmentAnimator animator) {
        this.animator = animator;
        loadEnterAnim();
        loadExitAnim();
        loadPopEnterAnim();
        loadPopExitAnim();
    }

    /**
     * Loaded on the first call and cached. The load methods below do not use this cache; they load
     * their own no_anim instances.
     */
    public Animation getNoAnim() {
        if (noAnim == null) {
            noAnim = AnimationUtils.loadAnimation(context, R.anim.no_anim);
        }
        return noAnim;
    }

    /**
     * An anonymous Animation that overrides nothing. It is created once and then reused.
     */
    public Animation getEmptyAnim() {
        if (emptyAnim == null) {
            emptyAnim = new Animation() {
            };
        }
        return emptyAnim;
    }

    /*used to compensate the exit animation is not executed when ViewPager switch tabs*/
    public Animation getChildAnim(Fragment fragment) {

        // Returns a do-nothing animation that lasts as long as exitAnim in two cases: the fragment
        // is the visible page of a ViewPager (the tag prefix pager fragments carry), or its parent
        // is being removed while it is still shown. Otherwise it returns null.
        if ((fragment.getTag() != null && fragment.getTag().startsWith("android:switcher:") && fragment.getUserVisibleHint())
                || (fragment.getParentFragment() != null && fragment.getParentFragment().isRemoving() && !fragment.isHidden())) {

            Animation dummyAnim = new Animation() {
            };

            dummyAnim.setDuration(exitAnim.getDuration());
            return dummyAnim;
        }
        return null;
    }


    /**
     * Each loader follows the same rule: id 0 maps to no_anim, and any other id is loaded as
     * given. applyAnimator ignores the returned value; the field assignment is what matters.
     */
    private Animation loadEnterAnim() {
        if (animator.getEnter() == 0) {
            enterAnim = AnimationUtils.loadAnimation(context, R.anim.no_anim);
        } else {
            enterAnim = AnimationUtils.loadAnimation(context, animator.getEnter());
        }
        return enterAnim;
    }

    private Animation loadExitAnim() {
        if (animator.getExit() == 0) {
            exitAnim = AnimationUtils.loadAnimation(context, R.anim.no_anim);
        } else {
            exitAnim = AnimationUtils.loadAnimation(context, animator.getExit());
        }
        return exitAnim;
    }

    private Animation loadPopEnterAnim() {
        if (animator.getPopEnter() == 0) {
            popEnterAnim = AnimationUtils.loadAnimation(context, R.anim.no_anim);
        } else {
            popEnterAnim = AnimationUtils.loadAnimation(context, animator.getPopEnter());
        }
        return popEnterAnim;
    }

    private Animation loadPopExitAnim() {
        if (animator.getPopExit() == 0) {
            popExitAnim = AnimationUtils.loadAnimation(context, R.anim.no_anim);
        } else {
            popExitAnim = AnimationUtils.loadAnimation(context, animator.getPopExit());
        }
        return popExitAnim;
    }


}
