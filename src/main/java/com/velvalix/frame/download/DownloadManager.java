/*
 * Singleton front end over OkDownload that enqueues one download per DownloadData. It keeps five
 * maps keyed by the data's url (data, listener, task, holder, task id), so a task can later be
 * cancelled, resumed or dropped by url. The constructor installs a configured OkDownload singleton
 * before any task is built. cancelTask and discardTask leave the stored data and listener in
 * place, so resumeTask can rebuild and re-enqueue the task. deleteTask clears every map entry for
 * the url. Separately, it keeps a registry of GroupDownloader objects by key, guarded by the
 * instance lock.
 */
package com.velvalix.frame.download;

import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.velvalix.frame.baseui.mvp.View.BaseApplication;
import com.velvalix.frame.download.core.GroupDownloader;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.download.listener.DownloadListener;
import com.velvalix.frame.download.listener.DownloadTaskHolder;
import com.velvalix.frame.download.task.DownloadComponent;
import com.velvalix.frame.download.task.OkHttpConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class DownloadManager {
    public static String TAG = "PepDownload";
    /**
     * 下载器属性
     */
    private Context context;
    private static volatile DownloadManager instance;
    private static boolean initialized = false;
    private Map<String, DownloadData> dataMap;
    private Map<String, DownloadListener> listenerMap;
    private Map<String, DownloadTask> taskMap;
    private Map<String, DownloadTaskHolder> taskHolderMap;
    private Map<String, Integer> taskIdMap;

    private DownloadManager(Context context) {
        dataMap = new HashMap<>();
        listenerMap = new HashMap<>();
        taskMap = new HashMap<>();
        taskIdMap = new HashMap<>();
        taskHolderMap = new HashMap<>();
        // Only the application context is kept, because the instance lives in a static field for
        // the whole process. initDownloader still receives the context that was passed in.
        this.context = context.getApplicationContext();
        initDownloader(context);
    }

    /**
     * Double-checked locking on the volatile field: the context is used only by the call that
     * creates the instance, and later calls ignore it.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }

        return instance;
    }

    public static DownloadManager getInstance() {
        return getInstance(BaseApplication.getAppContext());
    }

    // Group downloads (a book update) run under a key until removed; removing one stops it.
    private final Map<String, GroupDownloader> groups = new HashMap<>();

    /**
     * Any loader already stored under this key is aborted and dropped before the new one is stored
     * and started, so at most one runs per key.
     */
    public synchronized void add(String key, GroupDownloader loader) {
        remove(key);
        groups.put(key, loader);
        loader.start();
    }

    public synchronized void remove(String key) {
        GroupDownloader loader = groups.remove(key);
        if (loader != null) loader.abort();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the shared instance so calls can be chained.
     */
    public DownloadManager addTask(DownloadData data, DownloadListener listener) {
        putTask(data, listener);
        return instance;
    }

    private void putTask(DownloadData data, DownloadListener listener) {
        // An empty url falls back to the name, and the name then becomes the key in every map. For
        // example, url "" with name "a.zip" stores everything under "a.zip".
        if (TextUtils.isEmpty(data.getUrl())) {
            data.setUrl(data.getName());
        }
        dataMap.put(data.getUrl(), data);
        listenerMap.put(data.getUrl(), listener);
        // The builder gets the name, save path and md5 as its three arguments. Progress callbacks
        // come at most once per 500 ms, and a task whose data is marked completed is passed over
        // if its download is already complete.
        DownloadTask task = new DownloadTask.Builder(data.getName(), data.getSavePath(), data.getMd5())
                .setPassIfAlreadyCompleted(data.isCompleted())
                .setMinIntervalMillisCallbackProcess(500)
                .setWifiRequired(false)
                .build();
        int id = task.getId();
        DownloadTaskHolder holder = new DownloadTaskHolder(data, listener);
        // The holder is the OkDownload listener that wraps the caller's listener. It is kept so
        // that cancel and delete can release it. Entries already stored for the same url are
        // overwritten.
        task.enqueue(holder);
        taskHolderMap.put(data.getUrl(), holder);
        taskMap.put(data.getUrl(), task);
        taskIdMap.put(data.getUrl(), id);
    }

    /**
     * Cancels and drops the task and its holder but keeps the data, listener and id, so resumeTask
     * can enqueue it again. Nothing happens when no task is stored.
     */
    public void cancelTask(String url) {
        DownloadTask task = taskMap.get(url);
        if (task != null) {
            task.cancel();
            taskMap.remove(url);
            DownloadTaskHolder taskHolder = taskHolderMap.remove(url);
            if (taskHolder != null) {
                taskHolder.release();
            }
        }
    }

    public boolean resumeTask(String url) {
        DownloadTask task = taskMap.get(url);
        // A task that is still pending or running is left alone and reported as resumed.
        if (task != null && isTaskActive(task)) {
            return true;
        }
        DownloadData data = dataMap.get(url);
        if (data != null) {
            DownloadListener listener = listenerMap.get(url);
            // Otherwise a fresh task is built from the stored data and listener. The method
            // returns false only when no data is stored for the url.
            addTask(data, listener);
            return true;
        }

        return false;
    }

    /**
     * 删除当前任务
     *
     * @param url 根据url 取消下载任务
     */
    public void removeTask(String url) {
        deleteTask(url, false);
    }

    /**
     * 删除当前下载
     *
     * @param url      根据url 取消下载任务
     */
    public void deleteTask(String url, boolean isDelete) {
        // Cancels the task and removes the record OkDownload's breakpoint store keeps under its
        // id. It then releases the holder and clears all five maps, so resumeTask returns false
        // for this url afterwards.
        DownloadTask task = taskMap.remove(url);
        if (task != null) {
            task.cancel();
            int id = task.getId();
            OkDownload.with()
                    .breakpointStore()
                    .remove(id);
        }
        DownloadTaskHolder taskHolder = taskHolderMap.remove(url);
        if (taskHolder != null) {
            taskHolder.release();
        }
        taskIdMap.remove(url);
        dataMap.remove(url);
        listenerMap.remove(url);
    }

    /**
     * 释放下载任务
     *
     * @param url 任务url
     */
    public void releaseTask(String url) {
        // Forgets the url in every map without cancelling the task or releasing its holder.
        listenerMap.remove(url);
        dataMap.remove(url);
        taskMap.remove(url);
        taskIdMap.remove(url);
        taskHolderMap.remove(url);
    }

    /**
     * 只移除当前task,保留任务数据和监听
     *
     * @param url 任务url
     */
    public void discardTask(String url) {
        // Drops only the task reference and its breakpoint record, without cancelling. Because the
        // data and listener stay, a later resumeTask builds and enqueues a new task.
        DownloadTask task = taskMap.remove(url);
        if (task != null) {
            int taskID = task.getId();
            OkDownload.with()
                    .breakpointStore()
                    .remove(taskID);
        }
    }

    private boolean isTaskActive(DownloadTask task) {
        try {
            // Any exception from the status query counts as inactive, which makes resumeTask
            // re-enqueue the task.
            StatusUtil.Status taskStatus = StatusUtil.getStatus(task);
            if (taskStatus == StatusUtil.Status.PENDING || taskStatus == StatusUtil.Status.RUNNING) {
                return true;
            }
            return false;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * 初始化下载器
     */
    private void initDownloader(Context context) {
        OkDownload.Builder building = new OkDownload.Builder(context);
        OkHttpConnection.HttpClientConfig clientConfig = new OkHttpConnection.HttpClientConfig();
        // The OkHttp client uses 30 s connect and read timeouts and is restricted to HTTP/1.1. It
        // reaches OkDownload through the HttpClientConfig connection factory, and
        // DownloadComponent is registered as the monitor.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1));
        clientConfig.setBuilder(builder);
        building.monitor(new DownloadComponent());
        building.connectionFactory(clientConfig);
        OkDownload build = building.build();
        // Replaces OkDownload's global instance, so this must run before any DownloadTask is
        // built; the constructor ensures that order.
        OkDownload.setSingletonInstance(build);
    }
}
