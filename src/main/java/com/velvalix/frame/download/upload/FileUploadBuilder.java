/*
 * Collects an upload's address, method tag, headers and file through chained calls and turns them
 * into a FileUploadTask. setFile clears any byte array, so a file set here takes precedence; the
 * collected headers become the task's params, which HttpClient sends as request headers.
 */
package com.velvalix.frame.download.upload;

import java.io.File;

public class FileUploadBuilder extends RequestBuilder<FileUploadBuilder> {
    private File file;
    private byte[] bytes;
    private String mediaType;

    public FileUploadBuilder setFile(File file) {
        this.bytes = null;
        this.file = file;
        return FileUploadBuilder.this;
    }

    public FileUploadBuilder file(File file) {
        return setFile(file);
    }

    public FileUploadTask build() {
        return new FileUploadTask(url, file, bytes, mediaType, tag, headers);
    }
}
