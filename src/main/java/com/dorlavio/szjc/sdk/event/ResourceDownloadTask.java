/*
 * Extends DownloadTask with a ResourceBean, which is set only through setResource and cannot be
 * read here. It also adds a public pageIndex that starts at 0. Construction takes an id and
 * DownloadData and leaves the title null.
 */
package com.dorlavio.szjc.sdk.event;

import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.velvalix.frame.download.data.DownloadData;

/**
 * Resource download task
 **/

public class ResourceDownloadTask extends DownloadTask {

    public void setResource(ResourceBean resource) {
        this.resource = resource;
    }

    public int pageIndex;

    public ResourceDownloadTask(int taskId, DownloadData downloadData) {
        super(taskId, downloadData);
    }

    private ResourceBean resource;
}
