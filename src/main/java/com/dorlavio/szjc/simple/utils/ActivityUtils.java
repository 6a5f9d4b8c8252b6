/*
 * Builds Intents that open the app's web-page and home activities, plus helpers for update checks,
 * recursive file deletion and a cached login record. Each target class is found by name at run
 * time and tagged with a "load_action" extra. When the first package name fails to load, the
 * second is tried. checkAppUpdate sends a request through HttpUtils and, on success, compares the
 * server's version string with the installed version name part by part. The login record is read
 * lazily from the "Login" cache entry and kept on the singleton, so callers share it only through
 * getInstance.
 */
package com.dorlavio.szjc.simple.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorlavio.szjc.simple.App;
import com.dorlavio.szjc.simple.api.ApiEndpoint;
import com.dorlavio.szjc.simple.api.UrlBuilder;
import com.dorlavio.szjc.simple.bean.LoginBean;
import com.dorlavio.szjc.simple.bean.LoginServletBean;
import com.dorlavio.szjc.simple.bean.VerSionBean;
import com.velvalix.frame.baseui.kit.AppKit;
import com.velvalix.frame.baseui.mvp.View.BaseApplication;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.utils.cache.CacheManager;
import com.velvalix.frame.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Activity跳转的工具类
 */
public class ActivityUtils {
    private static ActivityUtils instance;

    /**
     * Created on first call without locking; later calls return the same object, which also holds
     * the cached login state below.
     */
    public static ActivityUtils getInstance() {
        if (instance == null) {
            instance = new ActivityUtils();
        }
        return instance;
    }


    /**
     * 跳转到加载普通网页的Activity
     */
    public void startWebActivity(Activity activity, String action, Map<String, String> map) {

        Class<?> clazz = null;

        try {
            // If the class cannot be loaded, the stack trace is printed and clazz stays null, and
            // the method returns without starting anything.
            clazz = Class.forName("com.dorlavio.szjc.simple.mvp.activity.NormalWebActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (clazz == null) {
            try {
                clazz = Class.forName("com.dorlavio.szjc.simple.mvp.activity.NormalWebActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (clazz == null) {
            return;
        }
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("load_action", action);
        if (map != null) {
            // Map entries are added after load_action, so a map key named "load_action" replaces
            // the action passed in; a null map adds nothing.
            for (String key : map.keySet()) {
                intent.putExtra(key, map.get(key));
            }
        }
        activity.startActivity(intent);
    }

    /**
     * 跳转注销页面
     */
    public void startLoginOutActivity(Context context) {
        Class<?> clazz = null;

        try {
            // Looks up the home module's NormalWebActivity first and the launcher module's as the
            // second choice; whichever loads becomes the target.
            clazz = Class.forName("com.dorlavio.szjc.home.activity.NormalWebActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (clazz == null) {
            try {
                clazz = Class.forName("com.dorlavio.launcher.activity.NormalWebActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(context, clazz);
        // The target activity reads load_action to decide what to show; here it is fixed to
        // "load_loginout".
        intent.putExtra("load_action", "load_loginout");
        context.startActivity(intent);
    }

    /**
     * 以POST参数跳转网页页面
     */
    public void startLageInfoActivityPost(Context context, String url, String param) {
        Class<?> clazz = null;

        try {
            clazz = Class.forName("com.dorlavio.szjc.home.activity.NormalWebActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (clazz == null) {
            try {
                clazz = Class.forName("com.dorlavio.launcher.activity.NormalWebActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(context, clazz);
        // url and param travel as separate string extras alongside the "load_larg_post" action.
        intent.putExtra("url", url);
        intent.putExtra("param", param);
        intent.putExtra("load_action", "load_larg_post");
        context.startActivity(intent);
    }

    /**
     * 跳转活动
     */
    public void startActiveActivity(Context context) {
        Class<?> clazz = null;

        try {
            clazz = Class.forName("com.dorlavio.szjc.home.activity.NormalWebActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (clazz == null) {
            try {
                clazz = Class.forName("com.dorlavio.launcher.activity.NormalWebActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(context, clazz);
        intent.putExtra("load_action", "load_active");
        context.startActivity(intent);
    }

    /**
     * 跳转绑定页面
     */
    public void startBindActivity(Context context) {
        Class<?> clazz = null;

        try {
            clazz = Class.forName("com.dorlavio.szjc.home.activity.NormalWebActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (clazz == null) {
            try {
                clazz = Class.forName("com.dorlavio.launcher.activity.NormalWebActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(context, clazz);
        intent.putExtra("load_action", "load_bind");
        context.startActivity(intent);
    }


    /**
     * check activity is exist
     */
    public boolean isExistActivity(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);

        // resolveActivity returns null when no installed activity matches the intent, so the
        // running-task scan only happens for a component that exists.
        ComponentName cmpName = intent.resolveActivity(context.getPackageManager());
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the base activity of at most ten running tasks is compared, so an activity
            // sitting above a different base activity in a task does not count as running.
            List<ActivityManager.RunningTaskInfo> taskInfoList = am
                    .getRunningTasks(10);// 获取运行的task
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 检查更新
     */

    public static void checkAppUpdate(final WeakReference<Activity> from, String reset) {
        ApiEndpoint check_version = ApiEndpoint.Check_version;
        Map<String, String> map = check_version.getParams();
        // Check_version is a shared static endpoint, so params left from an earlier check are
        // cleared before appType is added; a null map is skipped.
        if (map != null) {
            map.clear();
        }
        check_version.addParam("appType", reset);
        new HttpUtils.RequestBuilder<>()
                .setDataSource(UrlBuilder.getInstance())
                .setRequestSpec(check_version)
                .setRequestType(0)
                .setCacheMode(0)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String response) {
                        try {

                            VerSionBean verSionBean = new Gson().fromJson(response, VerSionBean.class);
                            // Only result code 110 leads to a version comparison; any other code
                            // ends the callback without feedback.
                            if (verSionBean._APP_RESULT_OPT_CODE == 110) {

                                String oldVersion = AppKit.VersionUtils.getVersionName(BaseApplication.getAppContext());
                                String new_version = verSionBean.updatepack.version;
                                // An empty or missing server version, or one equal to the
                                // installed version, only shows the "已是最新版本" toast.
                                if (StringUtil.isEmpty(new_version)) {
                                    // 新版本号为空时提示已是最新版本
                                    Toast.makeText(App.getAppContext(), "已是最新版本", Toast.LENGTH_SHORT).show();

                                    return;
                                }
                                if (oldVersion.equals(new_version)) {
                                    // 版本号相同时提示已是最新版本
                                    Toast.makeText(App.getAppContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Dots become dashes so both names split into numeric parts. E.g.
                                // installed "1.2.3" and server "1.3.0" give [1,2,3] and [1,3,0];
                                // the major parts tie, the minor 2 < 3 shows the update.
                                new_version = new_version.replace(".", "-");
                                oldVersion = AppKit.VersionUtils.getVersionName(BaseApplication.getAppContext()).replace(".", "-");
                                String[] oldVersions = oldVersion.split("-");
                                String[] newversions = new_version.split("-");
                                if (Integer.parseInt(oldVersions[0]) < Integer.parseInt(newversions[0])) {
                                    showUpdateDia(from, verSionBean.updatepack);
                                } else if (Integer.parseInt(oldVersions[1]) < Integer.parseInt(newversions[1])) {
                                    showUpdateDia(from, verSionBean.updatepack);
                                } else {
                                    // When neither the major nor the minor part is smaller, all
                                    // digits are joined and compared as one number: "1.2.3"
                                    // against "1.2.10" gives 123 < 1210, so the update is shown.
                                    oldVersion = oldVersion.replace("-", "");
                                    new_version = new_version.replace("-", "");
                                    if (Integer.parseInt(oldVersion) < Integer.parseInt(new_version)) {
                                        showUpdateDia(from, verSionBean.updatepack);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // A non-numeric part, fewer than two parts or malformed JSON raises an
                            // exception here that is only printed; no toast or dialog follows.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void Error(Object... o) {
                        // Any request error shows a short failure toast.
                        Toast.makeText(App.getAppContext(), "请求版本失败", Toast.LENGTH_SHORT).show();
                    }
                }).execute();

    }

    public static void showUpdateDia(WeakReference<Activity> from, VerSionBean.UpdatepackBean updatepack) {
        // Returns at once if the activity behind the weak reference has already been collected.
        if (from.get() == null) {
            return;
        }
    }

    public void startHome(FragmentActivity context) {
        Class<?> clazz = null;

        try {
            // The launcher module's MainActivity is preferred; MainTabActivity from the home
            // module is the fallback.
            clazz = Class.forName("com.dorlavio.launcher.activity.MainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (clazz == null) {
            try {
                clazz = Class.forName("com.dorlavio.szjc.home.activity.MainTabActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(context, clazz);
        context.startActivity(intent);
    }



    private static final String APP_CACAHE_DIRNAME = "/webcache";

    /**
     * 递归删除文件或目录
     */
    public void deleteFile(File file) {
        // A file that does not exist is ignored; for a directory, children are removed first
        // because File.delete cannot remove a non-empty directory.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
            }
            // Runs for files and directories alike, removing a directory once its contents are
            // gone.
            file.delete();
        }
    }

    private LoginBean loginBean;
    private LoginServletBean loginServletBean;

    public LoginServletBean getLoginServletBean() {

        // The "Login" cache entry is read and parsed only while nothing is held in memory. If the
        // entry is absent, Gson returns null for the null string, so the read is repeated on the
        // next call.
        if (loginServletBean == null) {

            String s = CacheManager.getInstance().getCache().getString("Login");
            loginServletBean = new Gson().fromJson(s, LoginServletBean.class);
        }
        return loginServletBean;
    }

    public void setLoginServletBean(String loginServletBean) {
        // The JSON string must be non-null. An empty one is ignored; otherwise it is written to
        // the "Login" cache and parsed into memory so the two stay in step.
        if (!loginServletBean.isEmpty()) {
            CacheManager.getInstance().getCache().putString("Login", loginServletBean);
            this.loginServletBean = new Gson().fromJson(loginServletBean, LoginServletBean.class);
        }

    }

}
