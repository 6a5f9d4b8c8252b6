/*
 * Returns a new SplashModel built on the given context each time it is called.
 */
package com.velvalix.frame.guide;

import android.content.Context;

import com.velvalix.frame.guide.model.SplashModel;

public class SplashFactory {
    public static SplashModel create(Context context) {
        return new SplashModel(context);
    }
}
