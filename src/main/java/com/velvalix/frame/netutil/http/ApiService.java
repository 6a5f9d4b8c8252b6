/*
 * Declares three calls that return the body as a String and take their full path from @Url, each
 * with a header map. They are a form-encoded POST of field params, a GET with query params, and a
 * POST with a raw string body.
 */
package com.velvalix.frame.netutil.http;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {
    @FormUrlEncoded
    @POST()
    Call<String> postForm(@HeaderMap Map<String, String> headers,
                          @Url String url, @FieldMap Map<String, String> params);

    @GET()
    Call<String> getWithQuery(@HeaderMap Map<String, String> headers,
                              @Url String url, @QueryMap Map<String, String> params);

    @POST()
    Call<String> postJson(@HeaderMap() Map<String, String> headers,
                          @Url String url, @Body String body);
}
