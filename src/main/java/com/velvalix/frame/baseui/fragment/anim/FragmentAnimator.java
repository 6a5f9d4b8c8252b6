/*
 * Immutable value holder: the four resource ids are fixed in the constructor and only read back
 * through the getters, so one instance can be reused across transactions unchanged.
 */
package com.velvalix.frame.baseui.fragment.anim;

/**
 * The four animation resources of a fragment transaction; 0 means none.
 */
public class FragmentAnimator {

    private final int enter;
    private final int exit;
    private final int popEnter;
    private final int popExit;

    public FragmentAnimator(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }

    public int getEnter() {
        return enter;
    }

    public int getExit() {
        return exit;
    }

    public int getPopEnter() {
        return popEnter;
    }

    public int getPopExit() {
        return popExit;
    }
}
