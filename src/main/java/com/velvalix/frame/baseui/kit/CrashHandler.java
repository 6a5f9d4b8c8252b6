/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it gathers the
 * app version and Build fields, logs them with the stack trace, shows a toast and posts a restart
 * event over EventBus. init must run before any crash, because it stores the Context that every
 * handling step uses and remembers the previously installed handler. The single instance keeps one
 * device-info map that each crash refills.
 */
package com.velvalix.frame.baseui.kit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.velvalix.frame.utils.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;

    private Map<String, String> deviceInfo = new HashMap<>();

    private Context context;

    private CrashHandler() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    private Thread.UncaughtExceptionHandler defaultHandler;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private String tag = getClass().getSimpleName();

    public void init(Context context) {
        this.context = context;
        // The previous handler is kept so that a crash this class does not handle can still be
        // passed on.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, and then the previous handler
        // runs if one exists. Every other path waits three seconds and posts a restart event,
        // including a null throwable with no previous handler. For handled crashes this is a
        // second restart event, after the one posted inside handleException.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // During this pause the toast thread started in handleException can show its
                // message.
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                Log.e(tag, "error : ", e);
            }
            ThreadUtils.postRestartEvent();
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        collectDeviceInfo(context);
        clearState();
        // Toast needs a Looper on the thread that creates it, so the new thread prepares one.
        // Looper.loop blocks, so this thread keeps running after the toast is shown.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, "程序开小差了..", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
        saveCrashLog(ex);
        ThreadUtils.postRestartEvent();
        return true;
    }

    private void clearState() {

    }

    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is stored as the text "null", so the map holds no null
                // values.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "an error occured when collect package info", e);
        }
        // Every declared field of Build is read statically through reflection. A field whose read
        // or toString fails, for example one holding null, is logged and skipped, and collection
        // continues.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e(tag, "an error occured when collect crash info", e);
            }
        }
    }

    private void saveCrashLog(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        // Entries come out in HashMap order, one key=value per line, followed by the stack traces.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // printStackTrace already prints the Caused by chain; this loop then prints each cause
        // again as its own full trace.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        Logger.log(tag, sb.toString());
    }
}
