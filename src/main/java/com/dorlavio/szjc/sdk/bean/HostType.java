/*
 * Names the four host roles as string constants, for use as lookup keys into the device reply.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * The roles a storage host has in getDevice.json (its keys).
 */
public class HostType {


    public static final String BookHost = "BookHost";
    public static final String UserHost = "UserHost";
    public static final String PicHost = "PicHost";
    public static final String ResHost = "ResHost";
}
