/*
 * Runs the update check on a background thread, then hands the reply to the main thread, where it
 * is parsed and may raise a dialog or a toast. The request is built from server, appId and
 * sdkCode, so these must be stored through setServer, init or the three-argument checkUpdate
 * before start or checkUpdate() runs. The three setters that set checkOnStart share one flag, so
 * the last call wins. The manual flag decides whether the quiet outcomes get a toast.
 */
package com.velvalix.frame.guide.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velvalix.frame.baseui.kit.AppKit;
import com.velvalix.frame.guide.dialog.UpdateDialogConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app update check. It asks server + /saas/client/client_version.json (appId, sdkCode,
 * version: the app's versionName); a
 * reply with _APP_RESULT_OPT_CODE 110 and an updatepack.version above the app's versionName gets
 * the update dialog, whose button opens updatepack.package_url (no cancel when is_coerce is 1).
 * start() checks only when automatic checking is on (setAutoCheck/setForceCheck/setAutoUpdate);
 * checkUpdate() checks at once. A manual check (setManualCheck) also tells when there is nothing
 * newer or the check failed.
 */
public class SplashModel {

    private final Context context;
    /**
     * Bound to the main looper, so the reply, the toast and the dialog all run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpdateDialogConfig dialogConfig;
    private boolean checkOnStart;
    /**
     * Only a manual check shows a toast for a failed check or when nothing is newer; automatic
     * checks stay silent in those cases.
     */
    private boolean manual;
    private String server;
    private String appId;
    private String sdkCode;

    public SplashModel(Context context) {
        this.context = context;
        dialogConfig = new UpdateDialogConfig(context);
    }

    public void setDialogConfig(UpdateDialogConfig config) {
        dialogConfig = config;
    }

    public void setUpdateConfig(UpdateDialogConfig config) {
        dialogConfig = config;
    }

    public SplashModel setAutoCheck(boolean autoCheck) {
        checkOnStart = autoCheck;
        return this;
    }

    public SplashModel setForceCheck(boolean forceCheck) {
        checkOnStart = forceCheck;
        return this;
    }

    public SplashModel setAutoUpdate(boolean autoUpdate) {
        checkOnStart = autoUpdate;
        return this;
    }

    public SplashModel setManualCheck(boolean manualCheck) {
        manual = manualCheck;
        return this;
    }

    public SplashModel setServer(String server, String appId, String sdkCode) {
        this.server = server;
        this.appId = appId;
        this.sdkCode = sdkCode;
        return this;
    }

    public SplashModel init(String server, String appId, String sdkCode) {
        return setServer(server, appId, sdkCode);
    }

    /**
     * Only stores the three values, as setServer does; it starts no request.
     */
    public SplashModel checkUpdate(String server, String appId, String sdkCode) {
        return setServer(server, appId, sdkCode);
    }

    public void start() {
        // Does nothing when automatic checking is off; checkUpdate() itself ignores this flag.
        if (checkOnStart) checkUpdate();
    }

    public void checkUpdate() {
        // A new thread per call, because Android forbids network requests on the main thread; two
        // calls make two requests.
        new Thread("update-check") {
            @Override
            public void run() {
                String reply = null;
                try {
                    // Each parameter is URL-encoded; String.valueOf turns a null appId or sdkCode
                    // into the text null instead of throwing.
                    reply = get(server + "/saas/client/client_version.json?appId=" + URLEncoder.encode(String.valueOf(appId), "UTF-8")
                            + "&sdkCode=" + URLEncoder.encode(String.valueOf(sdkCode), "UTF-8")
                            + "&version=" + URLEncoder.encode(AppKit.VersionUtils.getVersionName(context), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed request leaves reply null, and it is posted anyway so that a manual
                // check can still report the failure.
                final String answer = reply;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onReply(answer);
                    }
                });
            }
        }.start();
    }

    private void onReply(String reply) {
        JSONObject pack = null;
        try {
            // A null or malformed reply throws here and ends in the failure toast when the check
            // is manual.
            JSONObject json = new JSONObject(reply);
            // Any other result code leaves pack null, which counts as nothing newer.
            if (json.optInt("_APP_RESULT_OPT_CODE") == 110) pack = json.optJSONObject("updatepack");
        } catch (Exception e) {
            if (manual) Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (pack != null && isNewer(pack.optString("version"), AppKit.VersionUtils.getVersionName(context))) {
            showDialog(pack);
        } else if (manual) {
            Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDialog(JSONObject pack) {
        // Showing a dialog on a finishing activity can fail, so the reply is dropped in that case.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        final String url = pack.optString("package_url");
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + pack.optString("version"))
                .setMessage(pack.optString("description"))
                .setPositiveButton(dialogConfig.getButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Starting an activity from a context that is not an Activity requires a
                        // new task.
                        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
        // is_coerce 1 removes the cancel button and blocks back presses and outside taps, leaving
        // only the update button.
        boolean forced = pack.optInt("is_coerce") == 1;
        if (!forced) builder.setNegativeButton("取消", null);
        builder.setCancelable(!forced).show();
    }

    /**
     * Compares dotted versions part by part as numbers ("1.2.10" is newer than "1.2.9"); a missing
     * part counts as 0, and a part that is no number makes the remote one not newer.
     */
    static boolean isNewer(String remote, String local) {
        // optString yields an empty text when version is absent, and that is never newer.
        if (remote == null || remote.isEmpty()) return false;
        // Dots and dashes both split, so 1.2-3 has the parts 1, 2 and 3; split drops trailing
        // empty parts.
        String[] r = remote.split("[.-]");
        String[] l = local.split("[.-]");
        try {
            for (int i = 0; i < Math.max(r.length, l.length); i++) {
                long a = i < r.length ? Long.parseLong(r[i].trim()) : 0;
                // An empty local part counts as 0, while an empty or non-numeric remote part
                // throws and makes the remote version not newer; for example, 2.0 against 2.0.0
                // compares equal and returns false.
                long b = i < l.length && !l[i].trim().isEmpty() ? Long.parseLong(l[i].trim()) : 0;
                // The first differing part decides: 1.3 against 1.2.9 stops at the second part, 3
                // over 2, and returns true.
                if (a != b) return a > b;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 15 seconds, and the exception lands in
        // checkUpdate's catch.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // The whole body is buffered before decoding, so a multibyte character split across
            // two reads stays intact.
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
