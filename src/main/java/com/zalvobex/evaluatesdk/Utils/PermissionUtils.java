/*
 * Checks one runtime permission at a time and either reports it to a Handler at once or starts the
 * system request. The boolean result tells the caller which path was taken. True means a message
 * with arg1 1 is already queued. False means the answer has to come from
 * onRequestPermissionsResult under the same code.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the storage and microphone permissions the evaluation needs. The request codes are the
 * message codes: 1 for storage, 7 for the microphone; a message's arg1 is 1 when granted, 0 when not.
 * A permission already held is reported to the handler at once; a missing one is requested and its
 * answer comes to the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    public static final int CODE_STORAGE = 1;
    public static final int CODE_AUDIO = 7;

    public static boolean checkWriteExternalStorage(Activity activity, Handler handler) {
        return check(activity, handler, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_STORAGE);
    }

    public static boolean checkAudioWithReturn(Activity activity, Handler handler) {
        return check(activity, handler, Manifest.permission.RECORD_AUDIO, CODE_AUDIO);
    }

    /**
     * obtainMessage takes a Message already aimed at this handler. Only what and arg1 are filled
     * in before it is queued.
     */
    public static void show(Handler handler, int what, int granted) {
        Message msg = handler.obtainMessage(what);
        msg.arg1 = granted;
        handler.sendMessage(msg);
    }

    private static boolean check(Activity activity, Handler handler, String permission, int code) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // The message is queued before the method returns, so it arrives even if the caller
            // ignores the boolean.
            show(handler, code, 1);
            return true;
        }
        // The request code equals the message code, so a result handler can pass the code it
        // receives straight to show.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
        return false;
    }
}
