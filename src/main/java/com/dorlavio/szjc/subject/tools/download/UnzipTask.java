/*
 * Unpacks one downloaded file on a worker thread, choosing the action by name. A .ppub is first
 * decoded into a sibling .zip, which is then extracted. A name containing .zip or ending in
 * .images is extracted into its own folder, and any other file is left as is. Failures are printed
 * and swallowed, so the caller is never told of them.
 */
package com.dorlavio.szjc.subject.tools.download;

import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.file.zip.ZipUtil;

import java.io.File;
import java.io.IOException;

public class UnzipTask implements Runnable {
    private String TAG = "STFileDecode";
    private File file;
    private boolean overwrite;

    public UnzipTask(File file, boolean overwrite) {
        super();
        this.file = file;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        //解压缩
        if (file.getName().endsWith(".ppub")) {
            // e.g. /x/data/book.ppub becomes /x/data/book.zip; replace swaps every ".ppub" in the
            // name, not just the ending.
            File newFile = new File(file.getParentFile().getAbsolutePath() + "/" + file.getName().replace(".ppub", ".zip"));

            if (!newFile.exists()) {
                try {
                    newFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            boolean success = FileBytesReader.getInstance().decode(file, newFile);
            if (success) {
                // The .ppub is deleted only after a successful decode; on failure both files stay.
                file.delete();
                try {
                    // Extraction targets the grandparent folder, /x in the example above, not the
                    // folder that holds the zip.
                    ZipUtil.unzip(newFile.getParentFile().getParentFile().getAbsolutePath(), newFile.getAbsolutePath(), overwrite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (file.getName().contains(".zip")) {
            try {
                ZipUtil.unzip(file.getParentFile().getAbsolutePath(), file.getAbsolutePath(), overwrite);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (file.getName().endsWith(".images")) {
            try {
                ZipUtil.unzip(file.getParentFile().getAbsolutePath(), file.getAbsolutePath(), overwrite);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
