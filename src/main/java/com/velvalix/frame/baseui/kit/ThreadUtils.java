/*
 * Static helpers for posting a restart request over the default EventBus and for checking whether
 * the caller runs on the main thread.
 */
package com.velvalix.frame.baseui.kit;

import android.os.Looper;
import android.os.Message;

import com.velvalix.frame.baseui.mvp.MessageHolder;

import org.greenrobot.eventbus.EventBus;

public class ThreadUtils {

    public static void postRestartEvent() {
        // The event carries only what = 3, wrapped in a MessageHolder. CrashHandler posts it after
        // a crash.
        Message msg = new Message();
        msg.what = 3;
        EventBus.getDefault().post(new MessageHolder(msg));
    }

    public static boolean isMainThread() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        // A thread without a Looper gets null from myLooper and counts as not main.
        return (myLooper != null) && (myLooper == mainLooper);
    }
}
