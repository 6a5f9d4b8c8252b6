/*
 * Holds the string codes for resource types and positions and the integer download states that the
 * downloader and the database updates share. Some state names share a value, for example
 * STATE_IDLE and STATE_PENDING are both 0, so a check against one matches the other.
 */
package com.dorlavio.szjc.sdk.download;

public class DownloadConstants {


    public static String TYPE_BOOK_02 = "02";
    public static String TYPE_BOOK_01 = "01";

    public static String RESOURCE_TYPE_1 = "1";
    public static String POSITION_1 = "1";
    public static String RESOURCE_TYPE_2 = "2";
    public static String RESOURCE_TYPE_3 = "3";


    public static int STATE_IDLE = 0;
    public static int STATE_PENDING = 0;
    public static int STATE_FINISHED = 1;
    //下载状态
    public static int STATE_RUNNING = 2;
    public static int STATE_PROGRESS = 3;
    public static int STATE_PAUSED = 2;

}
