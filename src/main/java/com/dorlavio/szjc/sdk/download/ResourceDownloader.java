/*
 * Downloads one resource file into the session's resource cache directory, trying hosts from the
 * end of the host list toward the start. For each host it checks that the file path stays inside
 * the cache dir and builds a URL. A signature URL is first resolved through HttpHelper, and the
 * resulting DownloadData goes to the DownloadEngine with the inner listener. That listener posts
 * EventBus events and writes database updates, unpacks .ppub and .zip files on completion, and on
 * failure moves to the previous host until index 0 has failed. start must be called first; pause,
 * resume and cancel act only once a DownloadData exists.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.event.ResourceDownloadTask;
import com.dorlavio.szjc.sdk.event.ResourceHolder;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.download.DownloadEngine;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.download.listener.DownloadListener;
import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.file.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 资源下载器
 * 用于下载的管理和创建
 */
public class ResourceDownloader {

    public int status = 0;
    private DownloadData downloadData;
    /**
     * 任务下载
     */
    private DownloadEngine downloader;
    private DownloadListener listener;

    /**
     * 资源信息
     */
    private ResourceBean resourceBean;
    /**
     * The opType passed to startDownload. Values 7 and 4 change what completion writes and posts,
     * and the value is sent as pageIndex in events.
     */
    private int downloadType;

    public ResourceDownloader(DownloadEngine manager, ResourceBean resource, int type) {
        this.downloader = manager;
        this.resourceBean = resource;
        this.downloadType = type;
        // Resource type 02 takes its hosts from the BookHost list; any other type takes them from
        // the UserHost list.
        if (DownloadConstants.TYPE_BOOK_02.equals(resource.getResource_type()) || DownloadConstants.TYPE_BOOK_02.equals(resource.getResource_type())) {
            // 走资源调度的逻辑
            hostList = SessionManager.getInstance().getDeviceList(HostType.BookHost);
        } else {
            // 走用户登陆的hostList
            hostList = SessionManager.getInstance().getDeviceList(HostType.UserHost);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadData getDownloadData() {
        return downloadData;
    }

    /**
     * Position of the current host in hostList. It counts down by one on each failure.
     */
    private int deviceIndex;
    private List<DeviceEntity> hostList;
    private DeviceEntity device;

    public void start() {
        // Starts at the last host. An empty host list throws here.
        deviceIndex = hostList.size() - 1;
        device = hostList.get(deviceIndex);
        downloadWithCurrentHost();
    }

    /**
     * 按当前host生成下载地址并开始下载
     */
    public void downloadWithCurrentHost() {
        // Rejects a file_path that resolves outside the cache dir, such as /../x. Only the outer
        // listener is told, so there is no host fallback and no status update.
        if (!isInsideDir(String.valueOf(SessionManager.getInstance().getResourceCacheDir()), resourceBean.getFile_path())) {
            if (listener != null) {
                listener.onFailure("invalid file path");
            }
            return;
        }
        // Splits file_path at its last slash. For /a/b/c.pdf the folder is /a/b and the name is
        // c.pdf. A path with no slash makes substring(0, -1) throw.
        String resourceFilePath = resourceBean.getFile_path().substring(0, resourceBean.getFile_path().lastIndexOf("/"));
        String resourceFileName = resourceBean.getFile_path().substring(resourceBean.getFile_path().lastIndexOf("/") + 1, resourceBean.getFile_path().length());
        // Always signs with isCopy true, so signature URLs carry signType=0, except in the
        // not-logged-in type 5 case.
        String url = DownloadUrlBuilder.buildSignedFileUrl(device, resourceBean.getFile_path(), true);
        // 判断filePath对应文件夹是否存在，不存在创建
        File fileResourcePath = new File(SessionManager.getInstance().getResourceCacheDir() + resourceFilePath);
        // Creates the target folder, including its parents, if it is missing.
        if (!fileResourcePath.exists()) fileResourcePath.mkdirs();
        if (DownloadUrlBuilder.isSignatureUrl(url)) {
            // A signature URL is requested first to get the real target URL. The task starts only
            // after that, with type 3.
            HttpHelper.request(url, new HttpHelper.ResponseCallback() {
                @Override
                public void onSuccess(String targetUrl) {
                    downloadData = new DownloadData(targetUrl, SessionManager.getInstance().getResourceCacheDir() + resourceFilePath, resourceFileName);
                    // setUrl stores the resource id, not the address. pause, resume, cancel, event
                    // titles and the final status reset all use it as the key.
                    downloadData.setUrl(resourceBean.getId());
                    downloadData.setType(3);
                    startTask(downloadData);
                }

                @Override
                public void onError(Object... args) {
                    if (listener != null) {
                        // A failure to resolve the signature reaches only the outer listener. The
                        // next host is not tried.
                        listener.onFailure("get url error");
                    }
                }
            });
        } else {
            downloadData = new DownloadData(url, SessionManager.getInstance().getResourceCacheDir() + resourceFilePath, resourceFileName);
            downloadData.setUrl(resourceBean.getId());
            downloadData.setType(0);
            startTask(downloadData);
        }

    }


    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            // baseDir and path are joined as plain strings. Canonicalizing resolves .., so /../x
            // under /cache becomes /x and fails the prefix test.
            String target = new File(baseDir + path).getCanonicalPath();
            // The trailing separator keeps a sibling such as /cache2 from counting as inside
            // /cache.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 开始下载任务（静默模式）
     *
     * @param downloadData 下载数据
     */
    private void startTask(DownloadData downloadData) {
        try {
            if (downloadData.getName().contains(".html")) {
                String toFilePath = downloadData.getName().substring(0, downloadData.getName().lastIndexOf("/")) + ".ppub";
                downloadData.setFilePath(toFilePath);
                downloadData.setName(toFilePath.substring(toFilePath.lastIndexOf("/"), toFilePath.length()));
            }
            // Any exception here goes to downloadListener.onFailure, so it triggers the same host
            // fallback as a failed transfer.
            downloader.addTask(downloadData, downloadListener);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ResourceDownLoader", e.toString());
            downloadListener.onFailure(e.toString());
        }
    }

    private void decodeFile(File file) {
        // A file ending in .ppub is decoded into decodeHtml.zip in the same folder, and that zip
        // is unpacked there. A name containing .zip is unpacked in place. Errors are only logged,
        // and completion carries on afterwards.
        if (file.getName().endsWith(".ppub")) {
            //解压缩文件
            File targetZip = new File(file.getParentFile().getAbsolutePath() + "/decodeHtml.zip");
            if (!targetZip.exists()) {
                try {
                    targetZip.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (FileBytesReader.getInstance().decodeFile(file, targetZip)) {
                try {
                    ZipUtil.unzip(targetZip.getParentFile().getAbsolutePath(), targetZip.getAbsolutePath(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("ResourceDownLoader", e.toString());
                }
            }
        } else if (file.getName().contains(".zip")) {
            // 解压缩文件
            try {
                ZipUtil.unzip(file.getParentFile().getAbsolutePath(), file.getAbsolutePath(), true);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("ResourceDownLoader", e.toString());
            }
        }
    }


    /**
     * 下载监听
     */
    private DownloadListener downloadListener = new DownloadListener() {


        /**
         * 进度
         *
         * @param soFarBytes  已经下载字节总数
         * @param totalBytes  下载文件总字节
         * @param speedBytes  每秒下载速度
         */
        @Override
        public void onProgress(long soFarBytes, long totalBytes, float speedBytes) {
            // Every progress tick posts an event and writes STATE_PROGRESS, together with the
            // resource's current position, to the database.
            postProgressEvent(1);
            BookDatabase.getInstance().updateResourcePosition(SessionManager.getInstance().getUserId(), resourceBean.getId(), DownloadConstants.STATE_PROGRESS,resourceBean.getResourcePosition());
            if (listener != null) {
                listener.onProgress(soFarBytes, totalBytes, speedBytes);
            }
        }

        /**
         * 重试
         *
         * @param soFarBytes 已经下载字节总数
         * @param totalBytes 下载文件总字节
         */
        @Override
        public void onRetry(long soFarBytes, long totalBytes, float speed, String msg) {
            postProgressEvent(3);
            if (listener != null) {
                listener.onRetry(soFarBytes, totalBytes, speed, msg);
            }
        }


        @Override
        public void onPause() {
            // 暂停状态
            postProgressEvent(7);
            if (listener != null) {
                listener.onPause();
            }
        }


        @Override
        public void onComplete(File zipFile) {
            if (listener != null) {
                listener.onComplete(zipFile);
            }
            Logger.debug("ResourceDownLoader", "onGetUrl: ");
            // The engine task is released by name before unpacking and before the status writes.
            downloader.releaseTask(downloadData.getName());
            decodeFile(zipFile);
            // 修改资源状态
            if (DownloadConstants.TYPE_BOOK_01.equals(((ResourceBean) resourceBean).getResource_type())) {
                BookDatabase.getInstance().updateResourceStatus(DownloadConstants.STATE_FINISHED, SessionManager.getInstance().getUserId(), resourceBean.getId());
            } else
                //  新增自助下载
                if (downloadType == 7) {
                    BookDatabase.getInstance().updateResourcePosition(SessionManager.getInstance().getUserId(), resourceBean.getId(), DownloadConstants.STATE_FINISHED, DownloadConstants.POSITION_1);
                } else {
                    BookDatabase.getInstance().updateResourcePosition(SessionManager.getInstance().getUserId(), resourceBean.getId(), DownloadConstants.STATE_FINISHED, DownloadConstants.RESOURCE_TYPE_3);
                }
            // Only opType 4 marks the bean finished, posts a ResourceHolder and logs an analytics
            // event.
            if (downloadType == 4) {
                ResourceHolder resourceHolder = new ResourceHolder(resourceBean);
                resourceBean.setResource_status(DownloadConstants.STATE_FINISHED);
                EventBus.getDefault().post(resourceHolder);
                AnalyticsLogger.logEvent("jx200062", resourceBean.getId());
            }
            postProgressEvent(2);
            // The task drops itself from the manager once it is done.
            ResourceDownloadManager.getInstance().remove((resourceBean).getId());
        }

        /**
         * 失败
         *
         * @param desc 失败的原因
         */
        @Override
        public void onFailure(String desc) {
            downloader.releaseTask(downloadData.getName());
            // Moves to the previous host and rebuilds the URL and DownloadData. With three hosts,
            // indexes 2, 1 and 0 are tried before giving up.
            if (deviceIndex > 0) {
                // 换下一个host重试
                deviceIndex--;
                device = hostList.get(deviceIndex);
                downloadWithCurrentHost();
            } else {
                if (listener != null) {
                    listener.onFailure((resourceBean).getId());
                }
                ResourceDownloadManager.getInstance().remove((resourceBean).getId());
                postProgressEvent(4);
                // Once the last host has failed, the stored status goes back to STATE_PENDING,
                // keyed by the resource id held in downloadData's url field.
                BookDatabase.getInstance().updateResourceStatus(DownloadConstants.STATE_PENDING, SessionManager.getInstance().getUserId(), downloadData.getUrl());
            }
        }
    };

    /**
     * 发送资源下载事件
     *
     * @param state 状态
     */
    private void postProgressEvent(int state) {
        // downloadData must be non-null, so events fire only after a task has been built. Each
        // event carries the DownloadData, the resource and downloadType as pageIndex.
        ResourceDownloadTask resourceDownloadTask = new ResourceDownloadTask(state, downloadData);
        resourceDownloadTask.setResource(resourceBean);
        resourceDownloadTask.setState(2);
        resourceDownloadTask.setErrorCode(2);
        resourceDownloadTask.title = downloadData.getUrl();
        resourceDownloadTask.data = downloadData;
        resourceDownloadTask.pageIndex = downloadType;
        EventBus.getDefault().post(resourceDownloadTask);
    }

    /**
     * 暂停任务
     */
    public void pauseTask() {
        // downloadData is null until a URL has been resolved, and a call before then does
        // nothing.
        if (downloadData == null) {
            return;
        }
        downloader.pause(downloadData.getUrl());
    }

    /**
     * 恢复任务
     */
    public void resumeTask() {
        if (downloadData == null) {
            return;
        }
        downloader.resume(downloadData.getUrl());
    }

    /**
     * 取消任务
     */
    public void cancelTask() {
        if (downloadData == null) {
            return;
        }
        downloader.cancel(downloadData.getUrl());
    }

}
