/*
 * Serializes the bookmark and annotation-file lists with a fresh Gson each time, and writes a JSON
 * string to a file as UTF-8, reporting success as a boolean instead of throwing.
 */
package com.dorlavio.szjc.sdk.read.utils;

import com.dorlavio.szjc.sdk.bean.FdfBean;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The sync lists as JSON files: the bookmark list (TextBookmarkList.json) and the annotation
 * file list (TextBookAnnot.json).
 */
public class JsonFileUtils {

    public static String toMarkJson(ArrayList<MarkBean> marks) {
        return new Gson().toJson(marks);
    }

    public static String toFdfJson(ArrayList<FdfBean> fdfs) {
        return new Gson().toJson(fdfs);
    }

    /** Writes json as UTF-8 to dir/fileName, replacing the file; false when it cannot be written. */
    public static boolean writeToFile(String json, String dir, String fileName) {
        // Missing parent folders are created first; if that fails, opening the stream throws and
        // the method returns false.
        File file = new File(dir, fileName);
        file.getParentFile().mkdirs();
        try {
            // Passing append false truncates any existing file, so afterwards the file holds
            // exactly json.
            Writer w = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
            try {
                w.write(json);
            } finally {
                // close runs even when write throws; an IOException from either call is logged and
                // turned into false.
                w.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
