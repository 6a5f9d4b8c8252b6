/*
 * Groups sync tasks that share one key and announces when all of them have finished. start
 * registers on the EventBus, posts IndexState(3) and runs each task on a pool thread. Each
 * matching LinkItem removes its task. When the list empties, the session tells DownloadManager,
 * posts IndexState(2) and unregisters. Tasks must be added before start, because start only runs
 * those already listed.
 */
package com.dorlavio.szjc.sdk.sync;

import android.widget.Toast;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.event.IndexState;
import com.dorlavio.szjc.sdk.event.LinkItem;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 同步会话，能对同一个同步key的若干task进行管理，等待所有提交的task完成后发送一个同步完成消息
 */
public class SyncSession {



    public String getSyncKey() {
        return syncKey;
    }

    private int type;
    private String syncKey;




    /**
     * Tasks are removed by the target carried in each LinkItem; BaseSyncTask does not override
     * equals, so removal is by identity.
     */
    private volatile List<BaseSyncTask> tasks;


    private boolean showToast;



    public SyncSession(String syncKey, int type, boolean showToast) {
        this.syncKey = syncKey;

        this.showToast = showToast;
        this.tasks = new ArrayList<>();

        this.type = type;
    }

    public void addTask(BaseSyncTask task) {
        this.tasks.add(task);
    }

    public void start() {
        if (showToast) {
            Toast.makeText(SzjcSdk.getContext(), "开始同步", Toast.LENGTH_SHORT).show();
        }

        // Registering before any task runs ensures that a task finishing quickly cannot post its
        // LinkItem unheard.
        EventBus.getDefault().register(this);
        IndexState state = new IndexState(3);
        state.label = syncKey;
        state.setOffset(type);
        EventBus.getDefault().post(state);
        for (BaseSyncTask task : tasks) {
            ThreadPoolManager.getThirdPool().execute(task);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onFinish(LinkItem item) {
        // Events for other keys are ignored, because every registered session receives every
        // LinkItem.
        if (!syncKey.equals(item.text)) return;
        tasks.remove(item.target);
        if (tasks.isEmpty()) {
            if (showToast) {
                Toast.makeText(SzjcSdk.getContext(), "同步完成", Toast.LENGTH_SHORT).show();
            }
            DownloadManager.getInstance().onSyncFinished(syncKey);

            IndexState state = new IndexState(2);
            state.label = syncKey;
            state.setOffset(type);
            EventBus.getDefault().post(state);
            EventBus.getDefault().unregister(this);
        }
    }
}
