/*
 * Serializable download record for one book: id, name, version, path, bytes downloaded and its
 * chapters. totalSize is derived as the base size plus every chapter's zip size. It is
 * recalculated whenever either the base size or the chapter list is set, so the two setters may be
 * called in any order.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.bean.ChapterBean;

import java.io.Serializable;
import java.util.List;

public class BookDownloadInfo implements Serializable {

    int bookId;
    String name;
    String version;
    String path;
    long baseSize;//base size 大小
    long downloadedSize;
    /**
     * Worked example: baseSize 100 with chapters of 30 and 20 gives 150.
     */
    long totalSize = 0;//base size 加上所有chapter size

    List<ChapterBean> chapters;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public List<ChapterBean> getChapters() {
        return chapters;
    }

    /**
     * The list must be non-null because it is iterated at once. The sum restarts from baseSize, so
     * repeated calls do not accumulate.
     */
    public void setChapters(List<ChapterBean> chapters) {
        this.chapters = chapters;
        totalSize = baseSize;
        for (ChapterBean chapter : chapters) {
            totalSize += chapter.getZip_size();
        }
    }

    public String getName() {
        return name;
    }

    public long getBaseSize() {
        return baseSize;
    }

    /**
     * Chapters are added only if already set, so calling this before setChapters yields just the
     * base size until the chapters arrive.
     */
    public void setBaseSize(long baseSize) {
        this.baseSize = baseSize;
        totalSize = baseSize;
        if (this.chapters != null) {
            for (ChapterBean chapter : chapters) {
                totalSize += chapter.getZip_size();
            }
        }
    }

    public long getTotalSize() {
        return totalSize;
    }
}
