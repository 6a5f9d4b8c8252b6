/*
 * Splash page contract with two lifecycle calls, resume and destroy.
 */
package com.velvalix.frame.guide.view;

/**
 * The guide/splash pages a splash screen shows, T being what they show.
 */
public interface SplashView<T> {

    void resume();

    void destroy();
}
