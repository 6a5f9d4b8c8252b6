/*
 * Static entry point that creates a new FileUploadBuilder on each call and keeps no state.
 */
package com.velvalix.frame.download;

import com.velvalix.frame.download.upload.FileUploadBuilder;

/**
 * 下载相关管理工厂
 */
public class DownloadFactory {

    /**
     * 生成一个上传文件对象
     *
     * @return 文件上传对象
     */
    public static FileUploadBuilder createBuilder() {
        return new FileUploadBuilder();
    }

}
