package com.velvalix.frame.baseui.mvp.View;

/**
 * The side menu a slide screen may create (BaseSlideActivity.createSideMenu); screens without one
 * return null.
 */
public abstract class SideMenuView {
}
