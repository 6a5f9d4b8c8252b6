/*
 * Shows one bitmap in the ImageView inflated from a ViewStub and lets go of it on destroy.
 */
package com.velvalix.frame.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewStub;
import android.widget.ImageView;

/**
 * Shows the splash picture in the splash layout's stub (it inflates R.layout.guide_page).
 */
public class SplashViewImpl implements SplashView<Bitmap> {

    private final ImageView imageView;

    public SplashViewImpl(Context context, ViewStub stub, Bitmap bitmap) {
        // A ViewStub replaces itself when inflated and can be inflated only once, so each stub
        // serves a single instance.
        imageView = (ImageView) stub.inflate();
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        // Clearing the image lets the view give up its reference to the bitmap.
        imageView.setImageBitmap(null);
    }
}
