/*
 * Uploads a local file to one of two back ends, chosen by the device's service type. For types 2,
 * 5 and 6 it first asks the Signature endpoint for a signed URL, then PUTs the raw file there,
 * tagged with the user id or, in offline mode, the registered name. Any other type sends the file
 * to the device's root URL, with headers that describe it as a single part. Each route returns the
 * RequestBodyProvider of the started transfer, which reports progress and result to the given
 * UploadCallback.
 */
package com.dorlavio.szjc.sdk.download;

import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.download.DownloadFactory;
import com.velvalix.frame.download.callback.UploadCallback;
import com.velvalix.frame.download.upload.RequestBodyProvider;
import com.velvalix.frame.netutil.http.HttpUtils;

import java.io.File;

import okhttp3.HttpUrl;

import org.json.JSONObject;

@NBSInstrumented
public class UploadHelper {
    public static RequestBodyProvider upload(File file, String localPath, DeviceEntity device, UploadCallback callback) {
        if (device.getService_type() == 2 || device.getService_type() == 6 || device.getService_type() == 5) {
            if (SessionManager.offlineMode) {
                // The path is normalised before signing: doubled slashes are collapsed and the
                // first slash is dropped, so "/books//a/b.ppub" becomes "books/a/b.ppub".
                return uploadToOssAsRegName(device.getId(), localPath.replace("//", "/").replaceFirst("/", ""), file, callback);
            } else {
                return uploadToOssAsUser(device.getId(), localPath.replace("//", "/").replaceFirst("/", ""), file, callback);
            }
        } else {
            return uploadToFileServer(localPath, file, callback);
        }
    }

    public static RequestBodyProvider uploadToFileServer(String localPath, File file, UploadCallback callback) {
        // The whole file goes as part 0 of 1, so FilePartSize equals FileLength.
        // FileUploadDestPath is localPath with the file name removed, so "/books/a/b.ppub" with
        // file b.ppub gives "/books/a/". FileName and FileExt split the name into "b" and ".ppub".
        RequestBodyProvider requestBody = DownloadFactory.createBuilder()
                .url(SessionManager.getInstance().getDeviceRootUrl())
                .file(file)
                .header("Connection", "close")
                .header("access_token", "")
                .header("FileName", stripExtension(file.getName()))
                .header("FileUploadDestPath", localPath.replace(file.getName(), ""))
                .header("FileExt", getExtension(file.getName()))
                .header("FileLength", "" + file.length())
                .header("FilePartCount", "1")
                .header("FilePartNum", "0")
                .header("FilePartSize", "" + file.length())
                .build()
                .start(callback);
        return requestBody;
    }

    public static RequestBodyProvider uploadToOssAsUser(String deviceId, String localPath, File file, UploadCallback callback) {
        ApiEndpoint endpoint = ApiEndpoint.Signature;
        String url;
        // ApiEndpoint.Signature is a shared constant with mutable params, so clearing, filling and
        // fetching happen under one lock. Without it, a concurrent upload could mix its devId or
        // fileName into this request.
        synchronized (endpoint) {
            endpoint.getParams().clear();
            endpoint.addParam("devId", deviceId);
            endpoint.addParam("signType", "2");
            endpoint.addParam("fileName", localPath);

            // fetch returns the reply as a string, so this method blocks until signing finishes;
            // UploadTask calls it from a pool thread.
            url = new HttpUtils.RequestBuilder<String>()
                    .config(ApiRequestBuilder.getInstance())
                    .endpoint(endpoint)
                    .fetch();
        }

        if(!TextUtils.isEmpty(url)) {
            RequestBodyProvider requestBody = null;
            try {
                JSONObject jo = NBSJSONObjectInstrumentation.init(url);
                url = jo.getString("RESULT_URL");

                HttpUrl httpUrl = HttpUrl.parse(url);
                String host = httpUrl.url().getHost();
                // The file is PUT as raw bytes to the signed URL, with the user id as the
                // x-oss-meta-author header.
                requestBody = DownloadFactory.createBuilder()
                        .url(url)
                        .file(file)
                        .method("PUT")
                        .header("Content-Type", "application/octet-stream")
                        .header("x-oss-meta-author", SessionManager.getInstance().getUserBean().getUser_id())
                        .build()
                        .start(callback);
            } catch (Exception e) {
                // A reply without RESULT_URL, a URL HttpUrl cannot parse, or a failure to start
                // all end here; the callback gets onError and the method returns null.
                e.printStackTrace();
                callback.onError(e.getMessage());
            }

            return requestBody;
        } else {
            return null;
        }
    }

    /**
     * Follows the same flow as uploadToOssAsUser, except that the registered name is sent as the
     * author header; upload picks this route in offline mode.
     */
    public static RequestBodyProvider uploadToOssAsRegName(String deviceId, String localPath, File file, UploadCallback callback) {
        ApiEndpoint endpoint = ApiEndpoint.Signature;
        String url;
        synchronized (endpoint) {
            endpoint.getParams().clear();
            endpoint.addParam("devId", deviceId);
            endpoint.addParam("signType", "2");
            endpoint.addParam("fileName", localPath);

            url = new HttpUtils.RequestBuilder<String>()
                    .config(ApiRequestBuilder.getInstance())
                    .endpoint(endpoint)
                    .fetch();
        }

        if(!TextUtils.isEmpty(url)) {
            RequestBodyProvider requestBody = null;
            try {
                JSONObject jo = NBSJSONObjectInstrumentation.init(url);
                url = jo.getString("RESULT_URL");

                HttpUrl httpUrl = HttpUrl.parse(url);
                String host = httpUrl.url().getHost();
                requestBody = DownloadFactory.createBuilder()
                        .url(url)
                        .file(file)
                        .method("PUT")
                        .header("Content-Type", "application/octet-stream")
                        .header("x-oss-meta-author", SessionManager.getInstance().getUserBean().getReg_name())
                        .build()
                        .start(callback);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(e.getMessage());
            }

            return requestBody;
        } else {
            return null;
        }
    }

    /**
     * Returns the suffix from the last dot, including the dot, so "a.tar.gz" gives ".gz". A name
     * with no dot, one ending in a dot such as "a.", or an empty or null name comes back
     * unchanged.
     */
    public static String getExtension(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int i = filename.lastIndexOf('.');

            if ((i >-1) && (i < (filename.length() - 1))) {
                return filename.substring(i);
            }
        }
        return filename;
    }

    /**
     * Returns the part before the last dot: "a.tar.gz" gives "a.tar", "a." gives "a" and ".bashrc"
     * gives an empty string. A name with no dot, or an empty or null name, comes back unchanged.
     */
    public static String stripExtension(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int i = filename.lastIndexOf('.');

            if ((i >-1) && (i < (filename.length()))) {
                return filename.substring(0, i);
            }
        }
        return filename;
    }
}
