/*
 * Receives the outcome of one image load: a subclass handles either the decoded bitmap or the
 * failure cause.
 */
package com.velvalix.frame.netutil.image;

import android.graphics.Bitmap;

/** The end of one image load: the bitmap, or why there is none. */
public abstract class ImageLoadCallback {
    public abstract void onLoadReady(Bitmap bitmap);

    public abstract void onLoadFailed(Throwable e);
}
