package com.velvalix.frame.guide.present;

import com.velvalix.frame.guide.splash.SplashPresenter;

/**
 * The splash screen's presenter, under the name the splash screen uses.
 */
public class GuidePresent extends SplashPresenter {
}
