/*
 * Plain mutable holder with no checks. The page view loads from bytes first, then path, then url,
 * and compares sources by identity to tell whether a finished download still belongs to the
 * current document.
 */
package com.velvalix.frame.pdf.model;

/**
 * Where a document comes from: a file path, its bytes or a URL, with an id and a name.
 */
public class DocumentSource {
    private String path;
    private byte[] bytes;
    private String url;
    private String docId;
    private String name;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
