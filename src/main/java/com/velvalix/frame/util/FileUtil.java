/*
 * File helpers: directory creation that reports whether it made something, recursive deletion that
 * renames each file to a timestamped name before deleting it, and a stream copy of one file into
 * another. The external storage root path is read once, when the class loads.
 */
package com.velvalix.frame.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文件操作工具类
 */
public class FileUtil {

    private static String TAG = "FileUtil";
    private static final ReentrantLock lock = new ReentrantLock();
    //因为SDCARD的路径经常用到,所以记录下来,不用每次都要通过查询系统来获取
    final static String sdcardPath = Environment.getExternalStorageDirectory()
    		.getAbsolutePath();

    /**
     * 根据参数值创建目录
     * @param dir
     * @return boolean
     * 如果原来不存在该目录，则返回true，
     * 如果原来存在，则返回false
     */
    public static boolean createDirectory(String dir) {
        // Returns true only when the directory was newly made. Empty input, an existing directory,
        // a failed mkdirs, or a last path segment equal to the text "null" (as in
        // "/data/cache/null") all give false, and that last case creates nothing.
        if (StringUtil.isNotEmpty(dir)) {
            if (!"null".equals(dir.substring(dir.lastIndexOf("/") + 1))) {
                File filepath = new File(dir);
                if (!filepath.exists()) {
                    return filepath.mkdirs();
                }
            }
        }
        return false;
    }


    /*
    * 删除文件
    * */
    public static void deleteFile(String path) {
        File file = new File(path);
        deleteFile(file);
    }

    /*
    *
    * 删除文件或目录,文件先重命名再删除
    * */
    public static void deleteFile(File file) {

        if (file == null) {
            return;
        }

        boolean exist = file.exists();

        if (exist) {
            if (file.isFile()) {
                String path = file.getAbsolutePath();
                // The current millisecond time is appended to the full path, so "/x/a.txt" becomes
                // "/x/a.txt" followed by the millisecond digits, and that renamed file is then
                // deleted.
                File rfile = new File(path + System.currentTimeMillis());
                file.renameTo(rfile);
                rfile.delete();
            } else if (file.isDirectory()) {
                // listFiles may return null, which is treated as no children. Children are removed
                // first because File.delete cannot remove a non-empty directory.
                File files[] = file.listFiles();
                int len = files == null ? 0 : files.length;
                for (int i = 0; i < len; i++) {
                    deleteFile(files[i].getAbsolutePath());
                }
                file.delete();
            }
        }
    }

     // 复制单个文件
     public static boolean copyFile(File f1, File f2)
	 {
			// Copies in 7 KB chunks and overwrites f2. Any exception is printed and the method
			// returns false.
			try {
				InputStream in = new FileInputStream(f1);
				FileOutputStream out = new FileOutputStream(f2);
				int per_size = 7 * 1024;// 每次读取只有7K
				byte[] buffer = new byte[per_size];
				int len = 0;
				// The loop stops once read reports end of file with -1.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
	 }

}
