package com.velvalix.frame.download.task;

import com.liulishuo.okdownload.core.c.g;

/**
 * description: 封装任务
 */
public class DownloadTask extends g {
}
