/*
 * Unpacks one archive file, choosing the path by its name, and returns nothing to the caller. A
 * ".ppub" file is first turned by FileBytesReader.convert into a sibling ".zip"; only if that
 * succeeds is the original deleted and the zip extracted into its grandparent directory. Names
 * containing ".zip" and names ending in ".images" are extracted into their own directory. Every
 * failure is printed and swallowed.
 */
package com.dorlavio.szjc.sdk.sync;

import java.io.File;
import java.io.IOException;

import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.file.zip.ZipUtil;

/**
 * zip 或者ppub 文件后缀的解压任务
 */

public class ArchiveExtractTask implements Runnable {

    private File sourceFile;
    /**
     * Passed unchanged to every ZipUtil.unzip call.
     */
    private boolean overwrite;

    private String logTag = "FileDecode";


    public ArchiveExtractTask(File sourceFile,boolean overwrite) {
        this.sourceFile = sourceFile;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        if (this.sourceFile.getName().endsWith(".ppub")) {
            // Builds the sibling zip path, for example /a/b/x.ppub becomes /a/b/x.zip;
            // String.replace swaps every ".ppub" in the name.
            File zipFile = new File(this.sourceFile.getParentFile().getAbsolutePath() + "/" + this.sourceFile.getName().replace(".ppub", ".zip"));
            if (!zipFile.exists()) {
                try {
                    zipFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (FileBytesReader.getInstance().convert(this.sourceFile, zipFile)) {
                this.sourceFile.delete();
                try {
                    // Extraction target is two levels up from the zip, so /a/b/x.zip unpacks into
                    // /a.
                    ZipUtil.unzip(zipFile.getParentFile().getParentFile().getAbsolutePath(), zipFile.getAbsolutePath(), overwrite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (this.sourceFile.getName().contains(".zip")) {
            try {
                // This test runs before the ".images" test and matches ".zip" anywhere in the
                // name.
                ZipUtil.unzip(this.sourceFile.getParentFile().getAbsolutePath(), this.sourceFile.getAbsolutePath(),overwrite);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(this.sourceFile.getName().endsWith(".images")){
            try {
                ZipUtil.unzip(this.sourceFile.getParentFile().getAbsolutePath(), this.sourceFile.getAbsolutePath(),overwrite);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
