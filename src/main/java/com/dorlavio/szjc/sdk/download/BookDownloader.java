/*
 * Downloads one book's files from a list of hosts in one of three modes held in downloadType: a
 * whole-book file (1), per-chapter zips after the book-level file (2), or a PDF followed by a
 * single zip (4). start2 picks the start method. Each start method either prepares and starts the
 * book-level file or, when the database already marks the book as downloaded, hands over to
 * processNext, which walks the chapters one per call. The listener in startDownload feeds results
 * back: success extracts the file, records its status and continues, while errors retry, switch
 * host or count a failure. Progress and status go out as DownloadTask events on EventBus, and a
 * finished book triggers a SyncSession.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.sync.ArchiveExtractTask;
import com.dorlavio.szjc.sdk.sync.FdfSyncTask;
import com.dorlavio.szjc.sdk.sync.JsCacheThread;
import com.dorlavio.szjc.sdk.sync.MarkSyncTask;
import com.dorlavio.szjc.sdk.sync.ResourceSynTask;
import com.dorlavio.szjc.sdk.sync.ResourceSyncTask;
import com.dorlavio.szjc.sdk.sync.SyncSession;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.event.Placeholder;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.archive.ArchiveManager;
import com.velvalix.frame.file.unzip.UnzipListener;
import com.velvalix.frame.file.unzip.UnzipTask;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 书籍下载器
 */
public class BookDownloader {
    /**
     * Receives every task; addTask, removeTask and releaseTask are keyed by the DownloadData url,
     * which this class sets to the book id or a chapter id.
     */
    private com.velvalix.frame.download.DownloadManager downloader;
    /**
     * Pool built with sizes 5 and 8; runs JsCacheThread and ArchiveExtractTask work.
     */
    private ThreadPoolManager.ThreadPoolProxy taskDispatcher;

    /**
     * 1 = whole book, 2 = chapters, 4 = PDF plus zip. Set from request.getBookId() in the
     * constructor, and onError switches it from 1 to 2 on a 404.
     */
    public byte downloadType = 1;
    /**
     * Task currently in flight. Its url field holds bookId for the book-level file or a chapter
     * id, and postStatus and onFileDownloaded compare it with bookId to tell the two apart.
     */
    DownloadData downloadData;
    private BookBean bookBean;
    private String bookId;
    private List<ChapterBean> chapters;
    private List<DeviceEntity> hosts;
    /**
     * Kept so retryDownload and switchLine can rebuild a chapter download for another attempt or
     * host.
     */
    private ChapterBean currentChapter;
    private BookDownloadInfo request;

    /**
     * Starts at the last host and is only decremented, by switchLine, so hosts are tried from the
     * end of the list toward index 0.
     */
    private volatile int hostIndex;
    private DeviceEntity currentHost;
    private int errorCount = 0;
    /**
     * Counts entries given up on host index 0; processNext's completion branch uses it to pick the
     * final status.
     */
    private int failCount = 0;
    private int maxRetries = 3;
    /**
     * Reset only by processNext, not by switchLine, so after a host switch a further error skips
     * the retries and moves straight to the next host.
     */
    private int retryCount;
    /**
     * Set when the book-level file already exists, so processNext posts one book-level event and
     * resets chapterIndex to 0 before its first chapter.
     */
    private boolean firstPass;
    private boolean cancelled;
    /**
     * True once the book-level file has been downloaded in this run, or when it was already
     * present at start.
     */
    private boolean finished;
    /**
     * True only when the book was already marked downloaded at start. prepareDownload clears it,
     * and it gates submitTasks in processNext and the branch taken by clearDownload.
     */
    private boolean downloadComplete;
    /**
     * Denominator of the type 2 percentage. It is 0 for type 1, set from the request for types 2
     * and 4, and reduced by the base size when the book-level file is skipped.
     */
    private long totalSize = 0;
    public int chapterIndex = 0;
    /**
     * Sum of the lengths of files finished so far, added to the current file's bytes for type 2
     * progress.
     */
    public volatile long downloadedBytes = 0;
    /**
     * Last percentage stored. Type 2 posts only when the new value is not lower, so the reported
     * progress does not go backward.
     */
    private volatile float progress = 0;

    public BookDownloader(com.velvalix.frame.download.DownloadManager downloader, BookDownloadInfo request) {
        // A null request or a null name leaves every field unset, so calling start2 on such an
        // instance fails.
        if (request == null) return;
        bookId = request.getName();
        if (bookId == null) return;
        this.downloader = downloader;
        this.request = request;
        chapters = request.getChapters();
        taskDispatcher = ThreadPoolManager.getPoolOfSize(5, 8);
        hosts = SessionManager.getInstance().getDeviceList(HostType.BookHost);
        // With no hosts, status 9 is posted and currentHost stays null.
        if (hosts == null || hosts.size() == 0) {
            postStatus(9);
            return;
        }

        // A request code of 2 selects chapter mode with the request's total size. A code of 4
        // selects PDF mode with downloaded plus base size. Any other code keeps type 1 with
        // totalSize 0.
        if (request.getBookId() == 2) {
            downloadType = 2;
            totalSize = request.getTotalSize();
        } else if (request.getBookId() == 4) {
            downloadType = 4;
            totalSize = request.getDownloadedSize() + request.getBaseSize();
        }

        // Begins with the last host; see hostIndex.
        hostIndex = hosts.size() - 1;
        currentHost = hosts.get(hostIndex);
    }

    public DownloadData getDownloadData() {
        return this.downloadData;
    }

    /**
     * Reloads the book record on each call, including when onError re-enters here after switching
     * a 404 to chapter mode. A downloadType other than 1, 2 or 4 starts nothing.
     */
    public void start2() {
        bookBean = BookDatabase.getInstance().getBook(bookId);
        AnalyticsLogger.logEvent("jx200177", bookId);
        switch (downloadType) {
            case 1:
                startBookDownload();
                break;
            case 2:
                startChapterDownload();
                break;
            case 4:
                startPdfDownload();
                break;
        }
    }

    /**
     * Starts the JsCacheThread on the shared pool and submits the sync session without waiting for
     * it.
     */
    private void onBookCompleted(String bookId) {
        AnalyticsLogger.logEvent("jx200219", bookId);
        JsCacheThread thread = new JsCacheThread(bookId);
        taskDispatcher.execute(thread);
        submitTasks(bookId);
    }

    /**
     * Reads the book record again. If it is not marked downloaded (status other than 1), the
     * book-level file is fetched first. When prepareDownload returns false, its HTTP callback
     * starts the download itself, so startDownload is called here only on true.
     */
    private void startChapterDownload() {
        errorCount = 0;
        failCount = 0;
        cancelled = false;
        BookBean book = BookDatabase.getInstance().getBook(bookId);
        if (book.getDownload_status() != 1) {
            Logger.debug("BookDownLoader", "Type = chapter Book Not Download id=" + "");
            if (prepareDownload()) {
                startDownload(downloadData);
            }
        } else {
            Logger.debug("BookDownLoader", "Type = chapter Book has Download id=" + "");
            finished = true;
            firstPass = true;
            downloadComplete = true;
            // The book-level file is not downloaded in this case, so its base size is removed and
            // the percentage covers chapter bytes only.
            totalSize -= request.getBaseSize();
            // Set to -1 and then reset to 0 by processNext through firstPass.
            chapterIndex = -1;
            processNext();
        }
    }

    /**
     * Same flow as startChapterDownload, except that chapterIndex is set to 0 because
     * processNext's type 4 branch proceeds only while chapterIndex equals 0.
     */
    private void startPdfDownload() {
        errorCount = 0;
        failCount = 0;
        cancelled = false;
        BookBean book = BookDatabase.getInstance().getBook(bookId);
        if (book.getDownload_status() != 1) {
            Logger.debug("BookDownLoader", "Type = chapter Book Not Download id=" + "");
            if (prepareDownload()) {
                startDownload(downloadData);
            }
        } else {
            Logger.debug("BookDownLoader", "Type = chapter Book has Download id=" + "");
            finished = true;
            firstPass = true;
            downloadComplete = true;
            totalSize -= request.getBaseSize();
            chapterIndex = 0;
            processNext();
        }
    }

    /**
     * Uses the bookBean loaded in start2 rather than querying again.
     */
    private void startBookDownload() {
        errorCount = 0;
        failCount = 0;
        cancelled = false;
        if (bookBean.getDownload_status() != 1) {
            Logger.debug("BookDownLoader", "Book Not Download id=" + bookId);
            if (prepareDownload()) {
                startDownload(downloadData);
            }
        } else {
            Logger.debug("BookDownLoader", "Book has Download id=" + bookId);
            finished = true;
            firstPass = true;
            downloadComplete = true;
            totalSize -= request.getBaseSize();
            chapterIndex = -1;
            processNext();
        }
    }

    /**
     * Builds the book-level DownloadData. It returns true only when the task is ready to start
     * synchronously. For the host types resolved over HTTP it returns false, and the callback then
     * creates the task and starts it, or calls processNext on error. Example: with the resource or
     * cache flag off and bookId "b1", the path "/pub_cloud/51/b1/b1.pdf" loses its leading slash
     * and the file is saved as b1.pdf in the pub51 dir plus "b1/".
     */
    public boolean prepareDownload() {
        String path;
        String dir, filename;
        if (SessionManager.resourceEnabled && SessionManager.useCache) {
            // In this branch downloadType is 4, so the inner check selects the PDF under the
            // /pub_cloud/100/51 prefix.
            if (downloadType == 4) {
                if (downloadType == 1) {
                    path = "/pub_cloud/100/32/" + bookId + "/" + bookId + ".zip";
                    dir = SessionManager.getInstance().getResourceRootDir();
                    filename = bookId + ".zip";
                } else {
                    path = "/pub_cloud/100/51/" + bookId + "/" + bookId + ".pdf";
                    dir = SessionManager.getInstance().getPub51Dir() + bookId + "/";
                    filename = bookId + ".pdf";
                }
            } else {
                // Type 1 fetches a zip into the resource root; other types fetch the PDF.
                if (downloadType == 1) {
                    path = "/pub_cloud/32/" + bookId + "/" + bookId + ".zip";
                    dir = SessionManager.getInstance().getResourceRootDir();
                    filename = bookId + ".zip";
                } else {
                    path = "/pub_cloud/51/" + bookId + "/" + bookId + ".pdf";
                    dir = SessionManager.getInstance().getPub51Dir() + bookId + "/";
                    filename = bookId + ".pdf";
                }
            }
        } else {
            // With either flag off, the PDF path is used whatever the type.
            path = "/pub_cloud/51/" + bookId + "/" + bookId + ".pdf";
            dir = SessionManager.getInstance().getPub51Dir() + bookId + "/";
            filename = bookId + ".pdf";
        }
        // The signed URL builder is given a path without the leading slash; paths of three
        // characters or fewer are left unchanged.
        if (path.startsWith("/") && path.length() > 3) {
            path = path.substring(1);
        }
        String reqUrl = DownloadUrlBuilder.buildSignedFileUrl(currentHost, path, true);
        // Cleared before a new book-level attempt, so a retry or host switch starts from not
        // finished.
        finished = false;
        downloadComplete = false;
        // Non-public hosts of service type 2 or 6 return the real download address in the HTTP
        // response, which becomes the DownloadData address.
        if (currentHost.getService_type() == 2 || currentHost.getService_type() == 6) {
            if (!currentHost.isPublic()) {
                final String savePath = dir, fname = filename;
                HttpHelper.request(reqUrl, new HttpHelper.ResponseCallback() {

                    @Override
                    public void onSuccess(String responseData) {
                        downloadData = new DownloadData(responseData, savePath, fname);
                        downloadData.setSpeed(4);
                        downloadData.setUrl(bookId);
                        postStatus(1);
                        startDownload(downloadData);
                    }

                    @Override
                    public void onError(Object... result) {
                        processNext();
                    }
                });
                return false;
            }
        }
        // Service type 5 hosts are always resolved through HTTP, public or not.
        if (currentHost.getService_type() == 5) {
            final String savePath = dir, fname = filename;
            HttpHelper.request(reqUrl, new HttpHelper.ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    downloadData = new DownloadData(responseData, savePath, fname);
                    downloadData.setSpeed(4);
                    downloadData.setUrl(bookId);
                    postStatus(1);
                    startDownload(downloadData);
                }

                @Override
                public void onError(Object... result) {
                    processNext();
                }
            });
            return false;
        }
        // Other hosts download straight from the signed URL; the caller must start the task.
        downloadData = new DownloadData(reqUrl, dir, filename);
        downloadData.setState(0);
        downloadData.setSpeed(4);
        downloadData.setUrl(bookId);
        postStatus(1);
        return true;
    }

    /**
     * A null task skips to the next entry. The listener below chains all further work, so each
     * call starts one file.
     */
    private void startDownload(DownloadData data) {
        if (data == null) {
            processNext();
            return;
        }
        downloader.addTask(data, new com.velvalix.frame.download.listener.DownloadListener() {
            @Override
            public void onStart(long totalSize, long readSize, float readCount) {
                Logger.debug("BookDownLoader", "onStart: ");
            }
            @Override
            public void onProgress(long current, long totalSize, float progress, String speedStr) {
                // Events arriving after cancel or after the task was dropped are ignored.
                if (downloadData == null) return;
                if (cancelled) return;
                if (downloadType == 2) {
                    // Overall percent across all files. Example: totalSize 1000, downloadedBytes
                    // 400 and current 100 give 50. If totalSize is 0, the float division yields
                    // Infinity or NaN, and the int cast turns these into Integer.MAX_VALUE or 0.
                    int progressValue = (int) ((float) (downloadedBytes + current) / BookDownloader.this.totalSize * 100.0F);
                    if (BookDownloader.this.progress <= progressValue) {
                        BookDownloader.this.progress = progressValue;
                        if (downloadData != null) {
                            downloadData.setProgress(BookDownloader.this.progress);
                        }
                        postProgress(3, (int) BookDownloader.this.progress, speedStr);
                    }
                } else if (progress > BookDownloader.this.progress) {
                    if (downloadData != null) {
                        downloadData.setProgress(BookDownloader.this.progress);
                    }
                    postProgress(3, (int) BookDownloader.this.progress, speedStr);
                    BookDownloader.this.progress = progress;
                }
            }

            @Override
            public void onPause() {
                Logger.debug("BookDownLoader", "onPause: ");
                postStatus(7);
            }

            @Override
            public void onSuccess(final File file) {
                // Releases the manager's task before the file is handed on for extraction.
                if (downloadData != null) {
                    downloader.releaseTask(downloadData.getUrl());
                }
                Logger.error("BookDownLoader", "Suecess");
                // Only the book-level zip, keyed by bookId, is unzipped through ArchiveManager
                // under the book id. Chapter zips and PDFs go to ArchiveExtractTask on
                // taskDispatcher.
                if (downloadData.getUrl().equals(bookId) && file.getName().endsWith(".zip")) {
                    UnzipTask task = new UnzipTask(downloadData.getUrl(),
                            file.getAbsolutePath(), file.getParentFile().getAbsolutePath(), true, new UnzipListener() {
                        @Override
                        public void onProgress(String taskName, int pb) {
                            android.util.Log.i("BookDownLoader", " zip pb = " + pb);
                        }

                        @Override
                        public void onError(String taskName, String error) {
                        }

                        @Override
                        public void onComplete(String taskName) {
                        }

                        @Override
                        public boolean onConflict(String taskName, String entry, String target) {
                            return false;
                        }

                        @Override
                        public void onStart(String tag) {

                        }
                    });
                    ArchiveManager.getInstance().submit(bookId, task);
                } else {
                    taskDispatcher.execute(new ArchiveExtractTask(file, true));
                }
                // Status recording and the next step run on the "Book" pool, not in the listener
                // callback. They are not ordered after the extraction tasks submitted above.
                ThreadPoolManager.getNamedPool("Book").execute(new Runnable() {
                    @Override
                    public void run() {
                        onFileDownloaded(file);
                    }
                });
            }

            @Override
            public void onError(String message) {
                Logger.error("BookDownLoader", "onError: " + message);
                if (downloadData == null) {
                    return;
                }
                try {
                    // Type 1 removes the task outright; other types only release it.
                    if (downloadType == 1) {
                        downloader.removeTask(downloadData.getUrl());
                    } else {
                        downloader.releaseTask(downloadData.getUrl());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A 404 on a whole-book download switches to chapter mode. Chapters come from the
                // database when the request has none and are written back to the request. start2
                // then restarts the run.
                if (message != null && message.contains("404") && downloadType == 1) {
                    downloadType = 2;
                    if (chapters == null || chapters.isEmpty()) {
                        chapters = BookDatabase.getInstance().queryChapters(bookId);
                        request.setChapters(chapters);
                        totalSize = request.getTotalSize();
                    } else {
                        totalSize = request.getTotalSize();
                    }
                    start2();
                    return;
                }
                // Retries use the same host until retryCount reaches maxRetries (3).
                if (retryCount < maxRetries) {
                    Logger.debug("BookDownLoader", "retry");
                    retryDownload();
                } else {
                    // After the retries, status 4 is posted. The next lower host is tried while
                    // hostIndex is above 0; on host 0 the entry counts as failed and processing
                    // moves on.
                    postStatus(4);
                    if (hostIndex > 0) {
                        switchLine();
                    } else {
                        failCount++;
                        processNext();
                    }
                }
            }
        });
    }

    /**
     * Runs on the "Book" pool. It adds the file size to downloadedBytes and marks finished when
     * the file was the book-level one. It then records the file's status synchronously through
     * StatusRecorder.run.
     */
    private void onFileDownloaded(File file) {
        if (downloadData == null) {
            processNext();
            return;
        }
        downloadedBytes += file.length();
        if (downloadData != null) {
            downloader.releaseTask(downloadData.getUrl());
            if (downloadData != null) {
                if (bookId.equals(downloadData.getUrl())) {
                    finished = true;
                }
            }
        } else {
            errorCount++;
        }

        new StatusRecorder(bookId, downloadData == null ? "" : downloadData.getUrl(), 1, downloadType).run();

        // Type 1 has a single file, so the whole task ends here. Other types continue with the
        // next chapter.
        if (downloadType == 1) {
            postStatus(8);
            DownloadManager.getInstance().finishTask(bookId);
            onBookCompleted(bookId);
        } else {
            processNext();
        }
    }

    /**
     * Rebuilds the book-level task through prepareDownload, or in type 2 a chapter task through
     * prepareChapterDownload, so a fresh signed URL is used. In type 4 a chapter-level task is
     * restarted as it stands. A false return means the HTTP callback starts the download.
     */
    private void retryDownload() {
        retryCount++;
        if (downloadData == null) {
            processNext();
        }
        Logger.debug("BookDownLoader", "重试 gogo " + downloadData.getName());
        if (bookId.equals(downloadData.getUrl())) {
            if (!prepareDownload())
                return;
        } else if (downloadType == 2 && !prepareChapterDownload(currentChapter))
            return;
        startDownload(downloadData);
    }

    /**
     * Callers invoke this only while hostIndex is above 0, so the decremented index stays within
     * the list. The task is rebuilt the same way as in retryDownload, but against the new host.
     */
    private void switchLine() {
        Logger.debug("BookDownLoader", "切换线路下载" + downloadData.getName());
        hostIndex--;
        currentHost = hosts.get(hostIndex);
        if (bookId.equals(downloadData.getUrl())) {
            if (!prepareDownload()) return;
        } else if (downloadType == 2 && !prepareChapterDownload(currentChapter))
            return;
        startDownload(downloadData);
    }

    /**
     * Stops progress posting and any further processNext steps, then removes and releases the
     * current task. Callbacks already queued can still run.
     */
    public void cancel() {
        cancelled = true;
        if (downloadData != null) {
            downloader.removeTask(downloadData.getUrl());
            downloader.releaseTask(downloadData.getUrl());
        }
    }

    public void removeDownload() {
        clearDownload();
    }

    /**
     * Advances to the next entry and resets retryCount first. In type 2 each call handles one
     * chapter. Skipped chapters recurse at once, one stack frame per chapter. When the list is
     * exhausted or empty, the completion branch posts the final status.
     */
    private void processNext() {
        retryCount = 0;
        if (cancelled) return;
        if (downloadType == 2) {
            if (!EmptyUtil.isEmpty(chapters) && chapterIndex < chapters.size()) {
                // Posts one event for the already-present book-level file, using a placeholder
                // DownloadData keyed by bookId. It also moves chapterIndex from -1 to 0.
                if (firstPass) {
                    chapterIndex = 0;
                    firstPass = false;
                    DownloadData data = new DownloadData(null, null, null);
                    data.setUrl(bookId);
                    DownloadTask task = new DownloadTask(1, bookId, data);
                    task.setState(1);
                    task.setErrorCode(2);
                    EventBus.getDefault().post(task);
                }
                // Post-increment, so chapterIndex already names the next chapter while this one
                // downloads.
                ChapterBean chapter = chapters.get(chapterIndex++);
                // Only chapters with content that are not already finished are downloaded.
                // Finished chapters with content are skipped without recording.
                if (chapter.getZip_size() > 0 && DownloadConstants.STATE_FINISHED != chapter.getDownload_status()) {
                    if (prepareChapterDownload(chapter)) {
                        currentChapter = chapter;
                        startDownload(downloadData);
                    }
                } else {
                    // A zero-size chapter is marked done directly. If it is the last chapter, a
                    // background thread posts progress 0, waits 200 ms, posts progress 1, finishes
                    // the task and posts status 13. The recursive call below then also enters the
                    // completion branch.
                    if (chapter.getZip_size() == 0) {
                        new StatusRecorder(bookId, chapter.getId(), 1, downloadType).run();
                        if (chapterIndex == chapters.size()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (downloadData != null) {
                                            downloader.releaseTask(downloadData.getUrl());
                                        }
                                        postProgress(3, 0, "2 B/s");
                                        Thread.sleep(200);
                                        if (downloadData != null) {
                                            downloader.releaseTask(downloadData.getUrl());
                                        }
                                        DownloadManager.getInstance().finishTask(bookId);
                                        postProgress(3, 1, "3 B/s");
                                        postStatus(13);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                    processNext();
                }
            } else {
                // Failures give status 9 plus onBookCompleted when the book-level file is done,
                // and status 13 otherwise.
                if (failCount > 0) {
                    if (finished) {
                        postStatus(9);
                        onBookCompleted(bookId);
                    } else {
                        postStatus(13);
                    }
                } else {
                    try {
                        // Status 8 is posted only when the book-level file is done and the
                        // database reports no unfinished chapters. An exception in this block
                        // skips both statuses.
                        int unFinishCount = BookDatabase.getInstance().countUnfinishedChapters(bookId);
                        if (finished) {
                            onBookCompleted(bookId);
                        }
                        if (finished && unFinishCount <= 0) {
                            postStatus(8);
                            Logger.debug("BookDownLoader", "allfinish");
                        } else {
                            postStatus(13);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                DownloadManager.getInstance().finishTask(bookId);
                // When the book was downloaded in this run, this call comes on top of the one made
                // by onBookCompleted.
                if (!downloadComplete) {
                    submitTasks(bookId);
                }
            }
        } else if (downloadType == 4) {
            // Proceeds only while chapterIndex is 0. After the post-increment, the next call goes
            // to completion, so at most the first chapter's entry is downloaded.
            if (!EmptyUtil.isEmpty(chapters) && chapterIndex == 0) {
                if (firstPass) {
                    chapterIndex = 0;
                    firstPass = false;
                    DownloadData data = new DownloadData(null, null, null);
                    data.setUrl(bookId);
                    DownloadTask task = new DownloadTask(1, bookId, data);
                    task.setState(1);
                    task.setErrorCode(2);
                    EventBus.getDefault().post(task);
                }
                ChapterBean chapter = chapters.get(chapterIndex++);
                if (chapter.getZip_size() > 0 && DownloadConstants.STATE_FINISHED != chapter.getDownload_status()) {
                    // Fetches the single bookId.zip archive, keyed by the chapter id.
                    if (prepareZipDownload(chapter)) {
                        currentChapter = chapter;
                        startDownload(downloadData);
                    }
                } else {
                    processNext();
                }
            } else {
                if (failCount > 0) {
                    if (finished) {
                        postStatus(9);
                        onBookCompleted(bookId);
                    } else {
                        postStatus(13);
                    }
                } else {
                    if (finished) {
                        onBookCompleted(bookId);
                    }
                    if (finished) {
                        postStatus(8);
                        Logger.debug("BookDownLoader", "allfinish");
                    } else {
                        postStatus(13);
                    }
                }
                DownloadManager.getInstance().finishTask(bookId);
                if (!downloadComplete) {
                    submitTasks(bookId);
                }
            }
        } else {
            // Type 1 reaches here only when its file gave up. The book is recorded with status 0
            // if a task exists. When the book was already downloaded, downloadData is null and
            // only status 13 is posted.
            if (downloadData != null) {
                new StatusRecorder(bookId, bookId, 0, downloadType).run();
            }
            postStatus(13);
        }
    }

    /**
     * Chapter zip at "/pub_cloud/30/<bookId>/<chapterId>.zip", saved under the resource dir plus
     * bookId, which is created if absent. Example: chapter "c7" is saved as c7.zip. It follows the
     * same true/false contract as prepareDownload, with HTTP resolution for non-public type 2
     * hosts and all type 5 hosts. The current progress is copied into the new task.
     */
    private boolean prepareChapterDownload(final ChapterBean chapter) {
        final String dir = SessionManager.getInstance().getResourceDir() + File.separator + bookId;
        final String filename = chapter.getId() + ".zip";
        String path = "/pub_cloud/30/" + bookId + "/" + filename;
        String reqUrl = DownloadUrlBuilder.buildSignedFileUrl(currentHost, path, true);
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (currentHost.getService_type() == 2 && !currentHost.isPublic()) {
            HttpHelper.request(reqUrl, new HttpHelper.ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    currentChapter = chapter;
                    downloadData = new DownloadData(responseData, dir, filename);
                    downloadData.setSpeed(4);
                    downloadData.setProgress(progress);
                    downloadData.setState(0);
                    downloadData.setUrl(chapter.getId());
                    startDownload(downloadData);
                }

                @Override
                public void onError(Object... result) {
                    processNext();
                }
            });
            return false;
        } else if (currentHost.getService_type() == 5) {
            HttpHelper.request(reqUrl, new HttpHelper.ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    currentChapter = chapter;
                    downloadData = new DownloadData(responseData, dir, filename);
                    downloadData.setSpeed(4);
                    downloadData.setProgress(progress);
                    downloadData.setState(0);
                    downloadData.setUrl(chapter.getId());
                    startDownload(downloadData);
                }

                @Override
                public void onError(Object... result) {
                    processNext();
                }
            });
            return false;
        } else {
            downloadData = new DownloadData(reqUrl, dir, filename);
            downloadData.setState(0);
            downloadData.setSpeed(4);
            downloadData.setProgress(progress);
            downloadData.setUrl(chapter.getId());
            return true;
        }
    }

    /**
     * Fetches one archive named after the book, under the /pub_cloud/100/21 prefix for type 4 and
     * /pub_cloud/21 otherwise. It is keyed by the chapter id, so onFileDownloaded does not treat
     * it as the book-level file. The contract is the same as prepareChapterDownload.
     */
    private boolean prepareZipDownload(final ChapterBean chapter) {
        final String dir = SessionManager.getInstance().getResourceDir() + File.separator + bookId;
        final String filename = bookId + ".zip";
        final String path;
        if (downloadType == 4) {
            path = "/pub_cloud/100/21/" + bookId + "/" + filename;
        } else {
            path = "/pub_cloud/21/" + bookId + "/" + filename;
        }
        String reqUrl = DownloadUrlBuilder.buildSignedFileUrl(currentHost, path, true);

        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (currentHost.getService_type() == 2 && !currentHost.isPublic()) {
            HttpHelper.request(reqUrl, new HttpHelper.ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    currentChapter = chapter;
                    downloadData = new DownloadData(responseData, dir, filename);
                    downloadData.setSpeed(4);
                    downloadData.setProgress(progress);
                    downloadData.setState(0);
                    downloadData.setUrl(chapter.getId());
                    startDownload(downloadData);
                }

                @Override
                public void onError(Object... result) {
                    processNext();
                }
            });
            return false;
        } else if (currentHost.getService_type() == 5) {
            HttpHelper.request(reqUrl, new HttpHelper.ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    currentChapter = chapter;
                    downloadData = new DownloadData(responseData, dir, filename);
                    downloadData.setSpeed(4);
                    downloadData.setProgress(progress);
                    downloadData.setState(0);
                    downloadData.setUrl(chapter.getId());
                    startDownload(downloadData);
                }

                @Override
                public void onError(Object... result) {
                    processNext();
                }
            });
            return false;
        } else {
            downloadData = new DownloadData(reqUrl, dir, filename);
            downloadData.setState(0);
            downloadData.setSpeed(4);
            downloadData.setProgress(progress);
            downloadData.setUrl(chapter.getId());
            return true;
        }
    }

    /**
     * The status code goes to the constructor. setState is 1 when the current task is book-level
     * or absent, and 2 for a chapter task. The error code is always 2.
     */
    private void postStatus(int state) {
        DownloadTask task = new DownloadTask(state, bookId,
                downloadData);
        if (bookId.equals(downloadData == null ? bookId : downloadData.getUrl())) {
            task.setState(1);
        } else {
            task.setState(2);
        }
        task.setErrorCode(2);
        org.greenrobot.eventbus.EventBus.getDefault().post(task);
    }

    /**
     * The speed text travels in the event's tag and the percentage in its progress.
     */
    private void postProgress(int state, int progress, String str) {
        DownloadTask task = new DownloadTask(state, bookId,
                downloadData);
        task.setErrorCode(2);
        task.setTag(str);
        task.setProgress(progress);
        org.greenrobot.eventbus.EventBus.getDefault().post(task);
    }

    /**
     * Public so callers can trigger the sync session directly. Four sync tasks are bundled into
     * one session submitted to the sync DownloadManager.
     */
    public void submitTasks(final String bookId) {
        // Builds a new session on every call. Callers are onBookCompleted and processNext's
        // completion branches, so one run can submit more than once.
        SyncSession synSession = new SyncSession(bookId, 3, false);
        synSession.addTask(new MarkSyncTask(bookId));
        synSession.addTask(new FdfSyncTask(bookId));
        ResourceSyncTask resourceSyncTask = new ResourceSyncTask(bookId, 3, 3);
        synSession.addTask(resourceSyncTask);
        ResourceSynTask task = new ResourceSynTask(bookId, 3);
        synSession.addTask(task);
        com.dorlavio.szjc.sdk.sync.DownloadManager.getInstance().submit(synSession);
    }

    /**
     * True only when the book was already marked downloaded when the run started.
     */
    public boolean isDownloaded() {
        return downloadComplete;
    }

    /**
     * If the book was not already downloaded at start, its files are deleted on the single-thread
     * pool. Otherwise only database statuses are reset: the book and all its chapters to 0 for
     * type 1, or each chapter in the list to STATE_PENDING for types 2 and 4.
     */
    private void clearDownload() {
        if (!downloadComplete) {
            ThreadPoolManager.getSinglePool().execute(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.deleteBookFiles(bookId);
                }
            });
        } else {
            if (downloadType == 1) {
                ThreadPoolManager.getSinglePool().execute(new Runnable() {
                    @Override
                    public void run() {
                        BookDatabase.getInstance().updateBookDownloadStatus(0, bookId);
                        BookDatabase.getInstance().updateChapterDownloadStatusByBook(0, bookId);
                    }
                });
            } else if (downloadType == 2) {
                ThreadPoolManager.getSinglePool().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (ChapterBean chapter : chapters) {
                            BookDatabase.getInstance().updateChapterDownloadStatus(DownloadConstants.STATE_PENDING, chapter.getId());
                        }
                    }
                });
            } else if (downloadType == 4) {
                ThreadPoolManager.getSinglePool().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (ChapterBean chapter : chapters) {
                            BookDatabase.getInstance().updateChapterDownloadStatus(DownloadConstants.STATE_PENDING, chapter.getId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes the status of a book or chapter to the database. It is called through run() directly,
     * so it executes on the caller's thread.
     */
    private static class StatusRecorder implements Runnable {
        private String bookId, targetId;
        private int statusType;
        private byte downloadType;

        public StatusRecorder(String bookId, String targetId, int statusType, byte downloadType) {
            this.bookId = bookId;
            this.targetId = targetId;
            this.statusType = statusType;
            this.downloadType = downloadType;
        }

        @Override
        public void run() {
            // Type 1 with the cache on sets the book and all its chapters to statusType. Without
            // the cache, it updates either the book or the single chapter. It then posts a
            // Placeholder event.
            if (this.downloadType == 1) {
                if (SessionManager.useCache) {
                    BookDatabase.getInstance().updateBookDownloadStatus(this.statusType, bookId);
                    BookDatabase.getInstance().updateChapterDownloadStatusByBook(this.statusType, bookId);
                } else {
                    if (EmptyUtil.isEmpty(targetId)) return;
                    if (bookId.equals(targetId)) {
                        BookDatabase.getInstance().updateBookDownloadStatus(this.statusType, bookId);
                    } else {
                        // Chapters are always set to STATE_FINISHED, whatever statusType is.
                        BookDatabase.getInstance().updateChapterDownloadStatus(DownloadConstants.STATE_FINISHED, targetId);
                    }
                }
                EventBus.getDefault().post(new Placeholder());
            }
            if (this.downloadType == 2) {
                // An empty targetId writes nothing.
                if (EmptyUtil.isEmpty(targetId)) return;
                if (bookId.equals(targetId)) {
                    BookDatabase.getInstance().updateBookDownloadStatus(this.statusType, bookId);
                } else {
                    BookDatabase.getInstance().updateChapterDownloadStatus(DownloadConstants.STATE_FINISHED, targetId);
                }
            }
            if (this.downloadType == 4) {
                if (EmptyUtil.isEmpty(targetId)) return;
                if (bookId.equals(targetId)) {
                    BookDatabase.getInstance().updateBookDownloadStatus(this.statusType, bookId);
                } else {
                    BookDatabase.getInstance().updateChapterDownloadStatus(DownloadConstants.STATE_FINISHED, targetId);
                }
            }
        }
    }
}
