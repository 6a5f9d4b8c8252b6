/*
 * Exposes OkDownload's OkHttp connection factory under the name HttpClientConfig, adding nothing
 * to it.
 */
package com.velvalix.frame.download.task;

import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;

/** The downloader's connections go through OkHttp; HttpClientConfig carries the client builder. */
public class OkHttpConnection {
    public static class HttpClientConfig extends DownloadOkHttp3Connection.Factory {
    }
}
