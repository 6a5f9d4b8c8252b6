/*
 * PhotoView calls this on a single tap that lands on the shown photo, never for taps beside it.
 */
package com.dorlavio.szjc.sdk.view.photo;

import android.widget.ImageView;

/**
 * Told when the photo is tapped, with the tap as fractions (0..1) of the shown photo's width and
 * height.
 */
public interface PhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
