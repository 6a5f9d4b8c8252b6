/*
 * Copies a downloaded archive into a folder chosen by its type, then queues an unzip of that copy
 * into the same folder. The cart-tool type goes to the pub 110 directory under the fixed name
 * cartTool.zip. Any other type keeps its own name in the pub 110 data directory. When the unzip
 * succeeds, the downloaded file is deleted. For the cart-tool type, the extracted cartTool folder
 * is also renamed to cardtool.
 */
package com.dorlavio.szjc.sdk.sync;

import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.unzip.UnzipManager;
import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.file.unzip.UnzipListener;
import com.velvalix.frame.file.unzip.UnzipTask;

import java.io.File;

public class CartToolUnzipTask implements Runnable {

    public static byte TYPE_NONE = 0;
    public static byte TYPE_RESOURCE = 1;
    public static byte TYPE_CART_TOOL = 2;

    private byte type = TYPE_NONE;


    File file;
    public CartToolUnzipTask(File file, byte type){
        this.file = file;
        this.type = type;
    }

    @Override
    public void run() {
        // A null or vanished file ends the task before any folder is created or any unzip is
        // queued.
        if(file==null||!file.exists()){
            return;
        }

        File desDir = new File(type == TYPE_CART_TOOL?SessionManager.getInstance().getPub110Dir():SessionManager.getInstance().getPub110DataDir());
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        File targetDir = null;
        if (type == TYPE_CART_TOOL) {
            targetDir = new File(SessionManager.getInstance().getPub110Dir(), "cartTool.zip");
        } else {
            targetDir = new File(SessionManager.getInstance().getPub110DataDir(), file.getName());
        }
        FileBytesReader.getInstance().copyFile(file, targetDir);
        targetDir.exists();
        // The unzip is registered under the downloaded file's name, reads the copy's absolute path
        // and writes into desDir. Only onSuccess acts, so after a failed unzip both the download
        // and the copy stay on disk.
        UnzipManager.getInstance().addTask(file.getName(), new UnzipTask(targetDir.getName(), targetDir.getAbsolutePath(), desDir.getAbsolutePath(), true, new UnzipListener() {
            @Override
            public void onSuccess(String taskPoolKey) {
                file.delete();
                if (type == TYPE_CART_TOOL) {
                    File oldFile = new File(SessionManager.getInstance().getPub110Dir(), "cartTool");
                    File newFile = new File(SessionManager.getInstance().getPub110Dir(), "cardtool");
                    // Gives the extracted folder the cardtool name; JsCacheThread checks and
                    // deletes that folder when deciding whether to fetch the cart tool again.
                    oldFile.renameTo(newFile);
                }
            }

            @Override
            public void onStart(String taskPoolKey) {

            }

            @Override
            public void onProgress(String taskPoolKey, int percent) {

            }

            @Override
            public void onError(String taskPoolKey, String error) {

            }

            @Override
            public boolean isCanceled(String taskPoolKey, String
                    unZipResultPath, String zipInputStreamPath) {
                return false;
            }
        }));
    }
}
