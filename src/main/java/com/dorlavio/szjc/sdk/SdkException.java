package com.dorlavio.szjc.sdk;

/**
 * 异常
 * General SdkException
 */
public class SdkException extends Exception{

}
