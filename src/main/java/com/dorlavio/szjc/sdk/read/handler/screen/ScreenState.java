/*
 * Two public static flags shared by every reader. hideSelfBuilt reports hiding when either flag is
 * true, and ScreenHandler reads it on each visibility check.
 */
package com.dorlavio.szjc.sdk.read.handler.screen;

/**
 * Whether the user's self-built resources are hidden on the page (the "隐藏自建资源" button); the
 * tablet reader sets showDiy, the phone and resource readers showDiv.
 */
public class ScreenState {
    public static boolean showDiv;
    public static boolean showDiy;

    static boolean hideSelfBuilt() {
        return showDiv || showDiy;
    }
}
