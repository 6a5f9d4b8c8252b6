/*
 * Holds one upload's address, method tag, header map and payload, and turns the payload into an
 * OkHttp request body when UploadTask asks for it.
 */
package com.velvalix.frame.download.upload;

import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class FileUploadTask extends UploadTask {
    private File file;
    private byte[] bytes;
    private String mediaType;

    public FileUploadTask(String url, File file, byte[] bytes, String mediaType, String tag, Map<String, String> params) {
        this.url = url;
        this.file = file;
        this.bytes = bytes;
        this.mediaType = mediaType;
        this.tag = tag;
        this.params = params;
    }

    @Override
    public RequestBody createRequestBody() {
        // A null or empty media type becomes application/octet-stream, and that default is stored
        // back in the field, so later calls reuse it.
        mediaType = TextUtils.isEmpty(mediaType) ? "application/octet-stream" : mediaType;
        RequestBody body;
        // A non-null file wins over the byte array; the array is used only when no file was given.
        if (file != null) {
            body = RequestBody.create(MediaType.parse(mediaType), file);
        } else {
            body = RequestBody.create(MediaType.parse(mediaType), bytes);
        }
        return body;
    }
}
