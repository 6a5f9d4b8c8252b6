package com.dorlavio.szjc.sdk.api;

/**
 * 数字教材 SDK 请求结果回调接口。
 *
 * @param <T> 返回结果数据类型
 */
public interface ResultCallback<T> {
    /** 请求成功回调。 */
    void onResult(T result);
    /** 请求失败回调。 */
    void onFailure(String error);
}
