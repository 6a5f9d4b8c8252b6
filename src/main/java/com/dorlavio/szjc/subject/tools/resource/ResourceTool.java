/*
 * Saves a user resource by embedding it in an HTML template. The file at path is read whole,
 * Base64 encoded and written into the template's "ggbBase64" value, and the template is then
 * rewritten in place. If the template is missing, the GGB tool update starts instead. The static
 * callback, once set, runs after every save that found its template, even if reading or writing
 * failed.
 */
package com.dorlavio.szjc.subject.tools.resource;

import android.app.Activity;
import android.util.Log;

import com.dorlavio.szjc.subject.tools.SubjectToolsManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;

public class ResourceTool {

    public interface SaveCallback {
        void onDone();
    }

    /**
     * Shared by all saves; set it before calling saveResource to be told when a save ends.
     */
    private static SaveCallback callback;

    public static void setCallback(SaveCallback cb) {
        callback = cb;
    }

    /**
     * 保存资源
     */
    public static void saveResource(Activity mActivity, String name, String path) {
        String writePath = SubjectToolsManager.getRootDir() + "resource/" + name;
        File fileTemplate = new File(writePath);
        if (!fileTemplate.exists()) {
            // 1001 is the cart type that UpdateDialog maps to GGB.tool; the save is abandoned here
            // and not retried after the update.
            UpdateDialog.updateTools(mActivity, null, "1001", null);
            return;
        }
        byte[] bt = new byte[0];

        File fileResource = new File(path);
        try {
            // If the resource cannot be read, bt stays empty and an empty Base64 string is
            // injected.
            bt = readBytes(fileResource);
        } catch (IOException e) {
            Log.d("ResTool", "toByteArray fail");
        }
        String res = Base64Util.encode(bt);
        // The template name must end in html; otherwise content comes back empty, and the template
        // is overwritten with nothing.
        String content = injectBase64(fileTemplate, res);
        try {
            File file = new File(writePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + writePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // setLength(0) clears the old template before the new content is written, and rwd mode
            // writes content synchronously to storage.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.setLength(0);
            raf.write(content.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
        if (callback != null) {
            callback.onDone();
        }
    }

    public static String injectBase64(File f, String s) {
        String result = "";
        // Directories and names that don't end in html yield an empty string.
        if (f.isDirectory() || !f.getName().endsWith("html")) {
            return result;
        }

        try {
            InputStream instream = new FileInputStream(f);
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";

                // 分行读取
                while ((line = buffreader.readLine()) != null) {
                    if (line.contains("\"ggbBase64\":")) {
                        // This replaces the key, any following spaces and an optional quoted
                        // value, e.g. "ggbBase64": "old", becomes "ggbBase64":"NEW",.
                        // quoteReplacement keeps any $ or \ in the value literal.
                        line = line.replaceAll("\"ggbBase64\":\\s*(\"[^\"]*\")?", Matcher.quoteReplacement("\"ggbBase64\":" + "\"" + s + "\""));
                    }
                    // Lines are joined again with \n, so the result always ends in a newline.
                    result += line + "\n";
                }
                instream.close();
            }
        } catch (java.io.FileNotFoundException e) {
            Log.d("ResTool", "The File doesn't not exist.");
        } catch (IOException e) {
            Log.d("ResTool", e.getMessage());
        }
        return result;
    }

    // 将信息转化出Byte数组
    private static byte[] readBytes(File file) throws IOException {
        // 判断文件是否存在
        if (!file.exists()) {
            // saveResource catches this as an IOException and carries on with no bytes.
            throw new FileNotFoundException("file not exists");
        }
        ByteArrayOutputStream bos = null;
        BufferedInputStream in = null;
        try {
            // The buffer is presized from the file length, then filled in 1024-byte chunks until
            // read returns -1.
            bos = new ByteArrayOutputStream((int) file.length());
            in = new BufferedInputStream(new FileInputStream(file));
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];
            int len = 0;
            while (-1 != (len = in.read(buffer, 0, buf_size))) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bos.close();
        }
    }
}
