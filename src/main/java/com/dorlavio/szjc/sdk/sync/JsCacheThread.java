/*
 * Downloads a book's dependency archives, or those of every book when no bookId is given, one at a
 * time from the book hosts. Each finished archive goes to an unzip or extract task on a pool. run
 * builds the zipNames queue from the database's comma-separated lists and starts the chain.
 * downloadNext always works on the head of the queue and picks its URL from its name. It skips
 * entries already unpacked in the cache, then either resolves a signed URL or downloads directly.
 * The download callbacks drop the head or switch host and call downloadNext again, so the queue,
 * the current host and retryIndex change from callback threads.
 */
package com.dorlavio.szjc.sdk.sync;

import android.text.TextUtils;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.download.HttpHelper;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.download.DownloadManager;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.download.listener.DownloadListener;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.util.FileUtil;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsCacheThread extends Thread {
    String bookId;
    List<String> zipNames;
    DownloadData downloadData;
    private String currentUrl;
    /**
     * Captured when the thread object is created, so hosts added to the session later are not used
     * by this run.
     */
    List<DeviceEntity> hosts = SessionManager.getInstance().getDeviceList(HostType.BookHost);
    private DeviceEntity currentHost;
    /**
     * Index into hosts for the current attempt. It counts down on each error and is not reset
     * after a success, so the next entry starts on whatever host was last used.
     */
    private int retryIndex;
    private DownloadManager downloader = DownloadManager.getInstance(SzjcSdk.getContext());
    /**
     * When true, the extracted cart tool folder is deleted and the tool fetched again even if its
     * index and html files exist.
     */
    private boolean forceRefresh;

    public JsCacheThread() {

    }

    public JsCacheThread(String bookId) {
        this.bookId = bookId;
    }

    public JsCacheThread(String bookId, boolean forceRefresh) {
        this.bookId = bookId;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        super.run();
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        // 从地址列表的最后一个开始下载
        retryIndex = hosts.size() - 1;
        // With 3 hosts, retryIndex starts at 2 and the first request goes to hosts.get(2).
        currentHost = hosts.get(retryIndex);
        if (!EmptyUtil.isEmpty(bookId)) {
            // The stored value is a comma-separated list; for example "a.zip,b.zip" queues two
            // entries. With a bookId, zipNames is always created, even when the list is empty.
            String exRelys = BookDatabase.getInstance().getExRely(bookId);
            zipNames = new ArrayList<>();
            if (!EmptyUtil.isEmpty(exRelys)) {
                String[] split = exRelys.split(",");
                if (split.length > 0) {
                    zipNames.addAll(Arrays.asList(split));
                }
            }
        } else {
            // Entries that are empty or exactly "0" are skipped. When the book list is empty,
            // zipNames is left unset.
            List<String> exRelys = BookDatabase.getInstance().listExRelys();
            if (exRelys.size() > 0) {
                zipNames = new ArrayList<>();
                for (String item : exRelys) {
                    if (!EmptyUtil.isEmpty(item) && !item.equals("0")) {
                        String[] split = item.split(",");
                        if (split.length > 0) {
                            zipNames.addAll(Arrays.asList(split));
                        }
                    }
                }
            }
        }
        downloadNext();
    }

    private void downloadNext() {
        if (EmptyUtil.isEmpty(zipNames)) {
            return;
        }
        String zipName = zipNames.get(0);
        // Blank names are dropped and the next entry is tried at once.
        if (EmptyUtil.isEmpty(zipName)) {
            zipNames.remove(0);
            downloadNext();
            return;
        }
        // Both cart tool spellings map to the same remote cartTool.zip path.
        if (zipName.equalsIgnoreCase("charactercarttool.zip") || zipName.equalsIgnoreCase("carttool.zip")) {
            currentUrl = DownloadUrlBuilder.buildSignedFileUrl(currentHost, "/pub_cloud/110/1003/applyZip/cartTool.zip", true);
            // A forced refresh deletes the extracted cardtool folder, so the download always
            // proceeds.
            if (forceRefresh) {
                File desDir = new File(SessionManager.getInstance().getPub110Dir(), "/cardtool");
                if (desDir.exists()) {
                    FileUtil.deleteFile(desDir);
                }
            } else {
                File cardIndexFile = new File(SessionManager.getInstance().getCardIndexPath());
                File cardHtmlFile = new File(SessionManager.getInstance().getCardHtmlPath());
                // Both card files present means the tool is installed and the entry is skipped. If
                // either file is missing, the partial cardtool folder is removed before
                // downloading again.
                if (cardIndexFile.exists() && cardHtmlFile.exists()) {
                    zipNames.remove(0);
                    downloadNext();
                    return;
                } else {
                    File desDir = new File(SessionManager.getInstance().getPub110Dir(), "/cardtool");
                    if (desDir.exists()) {
                        FileUtil.deleteFile(desDir);
                    }
                }
            }
        } else if (!TextUtils.isEmpty(bookId) && "VoiceToolApp.zip".equalsIgnoreCase(zipName)) {
            currentUrl = DownloadUrlBuilder.buildSignedFileUrl(currentHost,
                "/pub_cloud/110/1004/applyZip/" + bookId + ".zip", true);
        }
        else {
            currentUrl = DownloadUrlBuilder.buildSignedFileUrl(currentHost, "/pub_cloud/20/" + zipName, true);
        }
        final String cacheDir = SessionManager.getInstance().getCloudCacheDir();
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
        String zipPath = cacheDir + zipName;
        File file = new File(zipPath);
        // The four-character extension is cut off to find the unpacked result. For example,
        // "book1.zip" is looked for as cacheDir + "book1", and if that exists the entry is skipped
        // without downloading.
        if (zipName.endsWith(".zip") || zipName.endsWith(".rar")) {
            file = new File(zipPath.substring(0, zipPath.length() - 4));
        }
        if (!file.exists()) {
            // A signed URL is first requested, and the response text becomes the real download
            // URL. If that request fails, the entry is dropped without trying other hosts.
            if (DownloadUrlBuilder.isSignatureUrl(currentUrl)) {
                HttpHelper.request(currentUrl, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(String data) {
                        downloadData = new DownloadData(data, cacheDir, null);
                        startDownload();
                    }

                    @Override
                    public void onError(Object... errors) {
                        zipNames.remove(0);
                        downloadNext();
                    }
                });
            } else {
                downloadData = new DownloadData(currentUrl, cacheDir, null);
                downloadData.setState(0);
                startDownload();
            }
        } else {
            zipNames.remove(0);
            downloadNext();
        }
    }

    private void startDownload() {
        downloader.addTask(downloadData, new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long savedLen, long totalLen, float progress) {
            }

            @Override
            public void onFileProgress(long count, long savedLen, float progress, String path) {

            }

            @Override
            public void onComplete(File file) {
                // The head is removed before dispatching, so downloadNext below moves on to the
                // next entry.
                zipNames.remove(0);
                // Routing goes by path ending: cart tool names use the cart tool unzip, bookId +
                // ".zip" uses the resource unzip, and anything else goes to ArchiveExtractTask.
                if(file.getAbsolutePath().endsWith("CharacterCartTool.zip")||file.getAbsolutePath().endsWith("cartTool.zip")){
                    ThreadPoolManager.getThirdPool().execute(new CartToolUnzipTask(file,CartToolUnzipTask.TYPE_CART_TOOL));
                }else if(file.getAbsolutePath().endsWith(bookId+".zip")){
                    ThreadPoolManager.getThirdPool().execute(new CartToolUnzipTask(file,CartToolUnzipTask.TYPE_RESOURCE));
                }else{
                    ThreadPoolManager.getThirdPool().execute(new ArchiveExtractTask(file, true));
                }
                if (downloader != null) {
                    downloader.releaseTask(currentUrl);
                }
                downloadNext();
            }

            @Override
            public void onError(String error) {
                try {
                    // retryIndex counts attempts. With 3 hosts an entry is tried 3 times, then
                    // dropped and the count reset. currentHost follows retryIndex on every attempt.
                    retryIndex--;
                    Logger.debug("JsCacheThread", "onError +" + error);
                    if (downloader != null) {
                        downloader.releaseTask(currentUrl);
                    }
                    if (retryIndex == -1) {
                        zipNames.remove(0);
                        retryIndex = hosts.size() - 1;
                    }
                    // After a drop, retryIndex is back at the last host, so the next entry starts
                    // there again.
                    currentHost = hosts.get(retryIndex);
                    downloadNext();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("JsCacheThread", "" + e.toString());
                }
            }
        });
    }
}
