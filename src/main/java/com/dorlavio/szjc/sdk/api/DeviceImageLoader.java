/*
 * Loads one file's image into an ImageView from a list of devices, trying them from the last entry
 * back to the first until one succeeds. The constructor points currentIndex at the last device,
 * and each load call takes the device at currentIndex and moves the index down before Glide
 * starts, so the failure listener can tell whether any device remains. A failed load posts
 * loadNext to the main thread, which repeats with the next lower index until the index reaches -1.
 * The placeholder and error drawables from the fluent setters are read when each request is built,
 * so they must be set before loading starts.
 */
package com.dorlavio.szjc.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.target.Target;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.netutil.source.RequestSpec;

import java.util.List;

/**
 * Sequential Glide image loader with placeholder/error and rotation support.
 */
public class DeviceImageLoader {

    private List<DeviceEntity> devices;
    private ImageView imageView;
    private String fileName;
    /**
     * Index of the next device to try; -1 means none remain and makes both load methods return at
     * once.
     */
    private int currentIndex = 0;
    private int placeholderRes = R.drawable.imgload_hold;
    private int errorRes = R.drawable.imgload_hold;

    public DeviceImageLoader() {}

    public DeviceImageLoader(List<DeviceEntity> deviceList, ImageView view, String file) {
        this.devices = deviceList;
        this.imageView = view;
        this.fileName = file;
        if (deviceList != null) {
            // Starting at size - 1 makes the walk run from last to first; an empty list gives -1,
            // so nothing is loaded.
            currentIndex = deviceList.size() - 1;
        }
    }

    public DeviceImageLoader setPlaceholder(int resId) {
        this.placeholderRes = resId;
        return this;
    }

    public DeviceImageLoader setError(int resId) {
        this.errorRes = resId;
        return this;
    }

    /**
     * Loads the image of the current device, walking the list from last to first;
     * on failure the previous device in the list is tried.
     */
    public void loadNext() {
        if (devices == null || devices.isEmpty() || currentIndex == -1) {
            return;
        }
        DeviceEntity device = devices.get(currentIndex);
        // Decremented before the request starts so the failure listener, which runs later, sees
        // the index of the device still to try.
        currentIndex--;

        com.bumptech.glide.Glide.with(SzjcSdk.getContext())
                .load(DownloadUrlBuilder.buildFileUrl(device, fileName))
                .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(placeholderRes).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).error(errorRes))
                .listener(new com.bumptech.glide.request.RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        // At -1 no devices remain, and returning true marks the failure as
                        // handled, so Glide does not pass it on to the ImageView target.
                        if (currentIndex == -1) {
                            return true;
                        }
                        // Otherwise the next device is queued, and returning false lets the target
                        // show the error drawable until that load replaces it.
                        postLoadNext();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Glide starts no load inside its own callback, so the next device is tried from the main
     * thread's queue.
     */
    private void postLoadNext() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadNext();
            }
        });
    }

    /**
     * Load with rotation degrees applied.
     */
    public void loadRotated(int rotation) {
        if (devices == null || devices.isEmpty() || currentIndex == -1) {
            return;
        }

        DeviceEntity device = devices.get(currentIndex);
        currentIndex--;

        // CenterCrop and the rotation are passed as one array, and Glide applies them in that
        // order, so the image is cropped and then turned by the given degrees.
        Rotate rotationTransform = new Rotate(rotation);

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .transform(new Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), rotationTransform})
                .placeholder(placeholderRes)
                .error(errorRes)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

        if (!SessionManager.getInstance().isLoggedIn()) {
            RequestSpec spec = ApiEndpoint.Signature;
            spec.addParam("fileName", fileName);
            spec.addParam("signType", "1");
            spec.addParam("devId", device.getId());
            ApiRequestBuilder.getInstance().buildFullUrl(spec);
        } else {
            DownloadUrlBuilder.buildFileUrl(device, fileName);
        }

        com.bumptech.glide.Glide.with(SzjcSdk.getContext())
                .load(DownloadUrlBuilder.buildFileUrl(device, fileName))
                .apply(options)
                .listener(new com.bumptech.glide.request.RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        if (currentIndex == -1) {
                            return true;
                        }
                        // Retries go through loadNext, so any later device in this walk is loaded
                        // with the plain center-crop options and no rotation.
                        postLoadNext();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }
}
