package com.dorlavio.szjc.sdk.util;

import android.app.Activity;

/**
 * The reader configuration (ConfigBean as JSON): which buttons and panels the readers offer. Ink,
 * highlighter and notes need the PDF engine's drawing tools and are off.
 */
public class ConfigFileUtil {

    /** Configuration of the book readers. */
    public static String readConfig(Activity activity) {
        return "{\"back\":true,\"addBookMark\":true,\"sync\":true,\"search\":false,\"more\":true,"
                + "\"moreMenu\":{\"Share\":false,\"transList\":true},\"chapterOrMarkList\":true,\"resourceCatalog\":true,"
                + "\"note\":false,\"ink\":false,\"highLight\":false,\"showOrHideAnnot\":true}";
    }

    /** Configuration of the resource PDF reader: only the way back. */
    public static String readConfigJson(Activity activity) {
        return "{\"back\":true}";
    }
}
