/*
 * Queues book downloads so that one BookDownloader runs at a time while later requests wait in a
 * first-in, first-out list. enqueue starts a downloader at once when none is running, or when the
 * inherited map is empty, and otherwise appends the request to waitingQueue. finishTask cancels a
 * finished or removed downloader and starts the head of the queue. Requests and downloaders are
 * keyed by the request name, and enqueue and finishTask are synchronized on the instance.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.velvalix.frame.download.data.DownloadData;

import java.util.Iterator;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

public class DownloadManager extends MapCache<BookDownloader> {
    private static DownloadManager instance = null;
    /**
     * Holds requests not yet started, in arrival order; pop takes from the head.
     */
    LinkedList<BookDownloadInfo> waitingQueue = new LinkedList<>();
    /**
     * enqueue and finishTask add one for each downloader they start, and finishTask subtracts one
     * for each it cancels; reset sets the count to 0.
     */
    private volatile int runningCount;
    /**
     * The framework downloader handed to every BookDownloader this class creates.
     */
    com.velvalix.frame.download.DownloadManager downloader = com.velvalix.frame.download.DownloadManager.getInstance(SzjcSdk.getContext());

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
    }

    public DownloadData getDownloadData(String bookId) {
        // Returns null when the map is missing or no downloader is active for the id; waiting
        // requests have no data yet.
        BookDownloader downloader = map != null ? (BookDownloader) get(bookId) : null;
        return downloader != null ? downloader.getDownloadData() : null;
    }

    /**
     * True when the key is active in the map or is waiting in the queue.
     */
    public boolean isTaskQueued(String url) {
        if (contains(url)) return true;
        if (isWaiting(url)) return true;
        return false;
    }

    public synchronized void enqueue(BookDownloadInfo request) {
        if (!isWaiting(request.getName()) && !isTaskQueued(request.getName())) {
            // Reads the stored book, so enqueue expects a book row for this name to exist already.
            if(BookDatabase.getInstance().getBook(request.getName()).getDownload_status() != DownloadConstants.STATE_FINISHED){
                //下载完成不更新状态
                BookDatabase.getInstance().updateBookDownloadStatus(DownloadConstants.STATE_PAUSED, request.getName());
            }

            // Every new request posts a DownloadTask of type 1 with state 1, whether it starts now
            // or waits.
            DownloadTask task = new DownloadTask(1, request.getName(), null);
            task.setState(1);
            task.setErrorCode(2);
            EventBus.getDefault().post(task);
            // Starts at once when no download is counted or no downloader is held; otherwise the
            // request waits. For example, with one running, a second request goes to the queue.
            if (runningCount < 1 || map.size() < 1) {
                BookDownloader operation = new BookDownloader(downloader, request);
                operation.start2();
                put(request.getName(), operation);
                runningCount++;
            } else {
                waitingQueue.add(request);
            }
        }
    }

    public boolean isWaiting(String bookId) {
        Iterator<BookDownloadInfo> downloadRequestIterator = waitingQueue.iterator();
        BookDownloadInfo downloadRequest;
        while (downloadRequestIterator.hasNext()) {
            downloadRequest = downloadRequestIterator.next();
            if (downloadRequest.getName().equals(bookId)) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        if (null != waitingQueue) {
            this.waitingQueue.clear();
        }

        if (null != map && map.size() > 0) {
            // Each active downloader is cancelled directly rather than through finishTask, and the
            // queue is already cleared, so no waiting request is started.
            for (String bookId : map.keySet()) {
                BookDownloader downloader = map.get(bookId);
                if (null != downloader) {
                    downloader.cancel();
                }
            }
            map.clear();
        }
        runningCount = 0;
    }

    /** Downloads running now (0 or 1). */
    public int getRunningCount() {
        return runningCount;
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public BookDownloader remove(String key) {
        return finishTask(key);
    }

    public synchronized BookDownloader finishTask(String bookId) {
        BookDownloader downloader1 = (BookDownloader) get(bookId);
        if (null != downloader1) {
            downloader1.cancel();
            runningCount--;
            // The next waiting request starts only once the count drops below 1.
            if (runningCount < 1 && waitingQueue.size() > 0) {
                BookDownloadInfo info = waitingQueue.pop();
                BookDownloader operation = new BookDownloader(downloader, info);
                operation.start2();
                put(info.getName(), operation);
                runningCount++;
            }
        } else if (isWaiting(bookId)) {
            Iterator<BookDownloadInfo> downloadRequestIterator = waitingQueue.iterator();
            BookDownloadInfo downloadRequest;
            while (downloadRequestIterator.hasNext()) {
                downloadRequest = downloadRequestIterator.next();
                if (downloadRequest.getName().equals(bookId)) {
                    downloadRequestIterator.remove();
                    break;
                }
            }
        }
        // The finished id is removed from the map last; a newly started downloader is stored under
        // its own name.
        return (BookDownloader) super.remove(bookId);
    }
}
