/*
 * Lets an upload supply the OkHttp request body it will send.
 */
package com.velvalix.frame.download.upload;

import okhttp3.RequestBody;

/**
 * description: RequestBody 提供者
 */
public interface RequestBodyProvider {
    RequestBody createRequestBody();
}
