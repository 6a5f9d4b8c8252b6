/*
 * Value describing one file to fetch; only the address can change after construction.
 */
package com.velvalix.frame.download.core;

/** One file of a DownloadGroup: its id, address, and the name and folder it is saved under. */
public class DownloadItem {
    private final String id;
    private String url;
    private final String name;
    private final String dir;

    public DownloadItem(String id, String url, String name, String dir) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.dir = dir;
    }

    public String getId() { return id; }

    public String getUrl() { return url; }

    /**
     * A new url takes effect only if set before GroupDownloader reaches this item, since the
     * request is built from it then.
     */
    public void setUrl(String url) { this.url = url; }

    public String getName() { return name; }

    public String getDir() { return dir; }
}
