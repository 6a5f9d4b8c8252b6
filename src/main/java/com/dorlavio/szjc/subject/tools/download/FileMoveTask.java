/*
 * Decodes a downloaded archive into the cloud folder, then extracts it there through the shared
 * unzip manager. ResourceDownloader creates one of these for each finished download and runs it on
 * a pool thread. The type picks the target: TYPE_CART writes cartTool.zip under the cloud dir, and
 * the other types keep the download's name under the cloud data dir. When extraction finishes, the
 * raw download is deleted, and a cart extraction has its cartTool folder renamed to cardtool.
 */
package com.dorlavio.szjc.subject.tools.download;

import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.velvalix.frame.unzip.UnzipManager;
import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.file.unzip.UnzipListener;
import com.velvalix.frame.file.unzip.UnzipTask;

import java.io.File;

public class FileMoveTask implements Runnable {

    public static byte TYPE_DEFAULT = 0;
    public static byte TYPE_APPLY = 1;
    public static byte TYPE_CART = 2;

    File file;
    private byte type = TYPE_DEFAULT;

    public FileMoveTask(File file, byte type) {
        super();
        this.file = file;
        this.type = type;
    }

    @Override
    public void run() {
        if (file == null || !file.exists()) {
            return;
        }
        File s;
        // The extraction target folder is created first, so both the decode and the unzip have
        // somewhere to write.
        File dirFile = new File(type == TYPE_CART ? SubjectToolsManager.getCloudDir() : SubjectToolsManager.getCloudDataDir());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        if (type == TYPE_CART) {
            s = new File(SubjectToolsManager.getCloudDir(), "cartTool.zip");
        } else {
            s = new File(SubjectToolsManager.getCloudDataDir(), file.getName());
        }
        FileBytesReader.getInstance().decode(file, s);
        if (s.exists()) {
            s.exists();
        }
        // The unzip job is keyed by the raw download's name. It extracts the decoded copy s into
        // dirFile, not the raw file.
        UnzipManager.getInstance().addTask(file.getName(), new UnzipTask(s.getName(), s.getAbsolutePath(), dirFile.getAbsolutePath(), true, new UnzipListener() {

            @Override
            public void onStart(String filePath) {
            }

            @Override
            public void onProgress(String filePath, int total) {
            }

            @Override
            public void onError(String filePath, String error) {
            }

            @Override
            public boolean shouldSkip(String path, String subject, String book) {
                return false;
            }

            @Override
            public void onFinish(String path) {
                // This delete acts on the task's field, the raw download; the local file declared
                // below only shadows it inside the if block.
                file.delete();
                if (type == TYPE_CART) {
                    // 将cartTool改名为cardtool
                    File file = new File(SubjectToolsManager.getCloudDir(), "cartTool");
                    file.renameTo(new File(SubjectToolsManager.getCloudDir(), "cardtool"));
                }
            }
        }));
    }

}
