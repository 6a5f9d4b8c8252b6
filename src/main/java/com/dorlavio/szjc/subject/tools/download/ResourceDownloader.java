/*
 * Downloads a queue of resource files one at a time and hands each finished file to a background
 * task that decodes or extracts it. run flattens the names into pendingFiles, then processNext
 * maps the head name to a server URL and starts its download. The download callbacks remove the
 * head and call processNext again, so only one download is in flight and the list head is always
 * the current file. When the queue is empty, the listener gets onComplete.
 */
package com.dorlavio.szjc.subject.tools.download;

import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.dorlavio.szjc.subject.tools.net.ResourceUrl;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.thread.ThreadPoolManager;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.util.FileUtil;
import com.velvalix.frame.download.DownloadManager;
import com.velvalix.frame.download.data.DownloadData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourceDownloader extends Thread {

    private DownloadData downloadData;
    private DownloadManager downloader;
    /**
     * Names still to fetch; index 0 is the one downloading, and it is removed only when it
     * finishes or when an error gives up on it.
     */
    private List<String> pendingFiles = new ArrayList<>();
    private List<String> fileNames = new ArrayList<>();
    /**
     * Ids for VoiceToolApp.zip entries, used in order through applyIndex, one per such entry.
     */
    private List<String> applyIds;
    private String currentUrl;
    private String currentApplyId;
    // 重试次数
    private int retryCount;
    /**
     * Count of names after flattening; it stays fixed for the run and is reported as the total in
     * progress.
     */
    private int totalCount = 0;
    private int applyIndex = 0;
    private DownloadListener listener = null;

    public interface DownloadListener {
        void onProgress(long current, long total, float progress, String fileName);

        void onComplete();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public ResourceDownloader(List<String> fileNames, List<String> applyIds) {
        this.downloader = DownloadManager.getInstance(SubjectToolsManager.getContext());
        this.fileNames = fileNames;
        this.applyIds = applyIds;
    }

    @Override
    public void run() {
        super.run();
        if (fileNames.size() > 0) {
            pendingFiles = new ArrayList<>();
            // An entry may hold several names joined by commas, and entries that are empty or
            // exactly "0" are skipped; e.g. ["a.zip,b.zip", "0"] flattens to [a.zip, b.zip] with
            // totalCount 2.
            for (String f : fileNames) {
                if (EmptyUtil.isEmpty(f) || f.equals("0")) {
                    continue;
                }
                String[] fs = f.split(",");
                if (fs.length > 0) {
                    pendingFiles.addAll(Arrays.asList(fs));
                }
            }
        }
        totalCount = pendingFiles.size();
        processNext();
    }

    private void processNext() {
        if (EmptyUtil.isEmpty(pendingFiles)) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        String file_name = pendingFiles.get(0);
        // Empty names, e.g. from "a.zip,,b.zip", are dropped and the next name is tried without a
        // download.
        if (EmptyUtil.isEmpty(file_name)) {
            pendingFiles.remove(0);
            processNext();
            return;
        }
        // The URL comes from the name: fixed archives for the cart tool, the GGB tool and each
        // voice-tool apply id, otherwise the name appended to the generic folder.
        if ("CharacterCartTool.zip".equalsIgnoreCase(file_name) || "carttool.zip".equalsIgnoreCase(file_name)) {
            currentUrl = ResourceUrl.resolveUrl(SubjectToolsManager.getBaseUrl(), "/pub_cloud/110/1003/applyZip/cartTool.zip");
            // The old cardtool folder is removed now, so that the folder FileMoveTask renames into
            // place after extraction replaces it.
            File file = new File(SubjectToolsManager.getCloudDir(), "/cardtool");
            if (file.exists()) {
                FileUtil.deleteFile(file);
            }
        } else if (applyIndex < applyIds.size() && "VoiceToolApp.zip".equalsIgnoreCase(file_name)) {
            // Each VoiceToolApp.zip entry takes the next apply id; once applyIds runs out, further
            // such entries fall through to the generic branch.
            currentApplyId = applyIds.get(applyIndex++);
            currentUrl = ResourceUrl.resolveUrl(SubjectToolsManager.getBaseUrl(), "/pub_cloud/110/1004/applyZip/" + currentApplyId + ".zip");
        } else if ("GGB.tool".equalsIgnoreCase(file_name)) {
            currentUrl = ResourceUrl.resolveUrl(SubjectToolsManager.getBaseUrl(), "/pub_cloud/110/1001/applyZip/GGB.tool");
        } else {
            currentUrl = ResourceUrl.resolveUrl(SubjectToolsManager.getBaseUrl(), "/pub_cloud/20/" + file_name);
        }
        String filePath = SubjectToolsManager.getExternalCloudDir();
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String localFilePath = filePath + file_name;
        File localFile = null;
        if (file_name.endsWith(".zip") || file_name.endsWith(".rar")) {
            localFile = new File(localFilePath.substring(0, localFilePath.length() - 4));
        } else {
            localFile = new File(localFilePath);
        }
        // onFinish later picks the follow-up task from the path that the download manager reports
        // for this task.
        downloadData = new DownloadData(currentUrl, filePath, null);
        downloadData.setState(0);

        startDownload();
    }

    private void startDownload() {
        downloader.addTask(downloadData, new com.velvalix.frame.download.callback.DownloadListener() {

            @Override
            public void onStop() {
            }

            @Override
            public void onError(String err) {
                try {
                    // retryCount starts at 0, so the first error takes it to -1. The head file is
                    // then dropped and the counter reset, and processNext moves on to the next
                    // name.
                    retryCount--;
                    Logger.error("JsCacheThread", "onError +" + err);
                    if (downloader != null) {
                        // The failed task is released by URL before the next download is started.
                        downloader.releaseTask(currentUrl);
                    }
                    if (retryCount == -1) {
                        pendingFiles.remove(0);
                        retryCount = 0;
                    }
                    processNext();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("JsCacheThread", e.toString());
                }
            }

            @Override
            public void onStart(long currentLength, long totalLength, float progress) {
                Logger.debug("JsCacheThread", "onstart===");
            }

            @Override
            public void onProgress(long currentLength, long totalLength, float progress, String netSpeed) {
                if (listener != null) {
                    // current is the count still pending, including the file in flight; with 3
                    // files it reads 3 during the first download and 1 during the last.
                    listener.onProgress(pendingFiles.size(), totalCount, progress, netSpeed);
                }
            }

            @Override
            public void onFinish(File file) {
                // The finished head is dropped before dispatch, so processNext below starts the
                // next name.
                pendingFiles.remove(0);

                // The follow-up depends on how the saved path ends. Cart archives go to the cloud
                // dir through FileMoveTask. GGB.tool and the current apply id's zip go to the
                // cloud data dir through FileMoveTask. Anything else goes to UnzipTask beside the
                // file.
                if (file.getAbsolutePath().endsWith("CharacterCartTool.zip") || file.getAbsolutePath().endsWith("cartTool.zip")) {
                    ThreadPoolManager.getThirdPool().execute(new FileMoveTask(file, FileMoveTask.TYPE_CART));
                } else if (file.getAbsolutePath().endsWith("GGB.tool")) {
                    ThreadPoolManager.getThirdPool().execute(new FileMoveTask(file, FileMoveTask.TYPE_DEFAULT));
                } else if (file.getAbsolutePath().endsWith(currentApplyId + ".zip")) {
                    ThreadPoolManager.getThirdPool().execute(new FileMoveTask(file, FileMoveTask.TYPE_APPLY));
                } else {
                    ThreadPoolManager.getThirdPool().execute(new UnzipTask(file, true));
                }
                if (downloader != null) {
                    downloader.releaseTask(currentUrl);
                }
                processNext();
            }

        });
    }


}
