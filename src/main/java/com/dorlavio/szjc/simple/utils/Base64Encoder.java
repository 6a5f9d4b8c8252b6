/*
 * Base64 of a string's UTF-8 bytes on a single line; null text throws a NullPointerException.
 */
package com.dorlavio.szjc.simple.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 登录密码的编码：用户名与密码拼接后的 UTF-8 字节做 Base64（不换行）。
 */
public class Base64Encoder {

    public static String prjEncode(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
