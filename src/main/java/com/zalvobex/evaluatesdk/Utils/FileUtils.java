/*
 * Resolves a cache directory for this SDK and copies bundled assets into the file system.
 * getCacheRootDir uses the external cache when shared storage is mounted and the internal cache
 * otherwise, appending an evaluatesdk folder. getTempRecordPath and copyData build paths under
 * that folder. copyData copies the single asr.dat asset once and reuses the file afterwards, while
 * copyFilesFassets copies an asset path recursively.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static String getTempRecordPath(Context context) {
        String targetDir = getCacheRootDir(context);
        // Returns the same path on every call, for example <cache root>/evaluatesdk/temp.mp3; the
        // directory is not created here.
        String tempPath = targetDir + File.separator + "temp.mp3";
        return tempPath;
    }

    /**
     * 检测SD卡是否挂载
     */
    public static boolean sdCardIsAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getCacheRootDir(Context context) {
        String cacheRootDir;
        if (sdCardIsAvailable()) {
            cacheRootDir = getExternalCacheDir(context, "evaluatesdk");
        } else {
            // This internal fallback folder is not created here either; copyData creates it with
            // mkdirs.
            cacheRootDir = context.getCacheDir().getAbsolutePath() + File.separator + "evaluatesdk";
        }
        return cacheRootDir;
    }

    private static boolean hasExternalCacheDir() {
        // SDK level FROYO is API 8, the level at which Context.getExternalCacheDir became
        // available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    private static String getExternalCacheDir(Context context,String module) {
        if (hasExternalCacheDir() && null!=context) {
            File cache = context.getExternalCacheDir();
            // getExternalCacheDir can return null when storage is unusable, in which case the path
            // is built by hand under the external storage root.
            if (cache != null) {
                return cache.getPath()+ File.separator + module;
            }
        }
        String dir;
        if (null!=context){
            // For example, package com.example.app gives
            // /Android/data/com.example.app/cache/evaluatesdk, appended to the external storage
            // path.
            dir = "/Android/data/" + context.getPackageName() + "/cache/" +module;
        }else {
            dir = "/Android/data/com.zalvobex.pep.evaluate/cache/" +module;
        }
        return Environment.getExternalStorageDirectory().getPath()+dir;
    }

    public static String copyData(Context context) {
        String folder = null;
        folder = getCacheRootDir(context);
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdirs();
        }
        String targetPath = folder + File.separator + "asr.dat";
        File targetFile = new File(targetPath);
        // An existing file is kept as it is, so a changed asset is not copied again until the old
        // file is removed.
        if (!targetFile.exists()) {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                is = context.getAssets().open("asr.dat");
                os = new FileOutputStream(targetFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // Deleting the partial file means the next call sees no target and tries the copy
                // again.
                targetFile.delete();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The path is returned even when the copy failed, so the file at it may not exist.
        return targetPath;
    }
    public static void copyFilesFassets(Context context,String oldPath,String newPath) {
        try {
            String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            // AssetManager.list returns an empty array for a file, so a length of zero is taken to
            // mean a single file to copy.
            if (fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    // Each recursive call catches its own exceptions, so a failure copying one
                    // child is printed and its siblings are still copied.
                    copyFilesFassets(context,oldPath + "/" + fileName,newPath+"/"+fileName);//递归
                }
            } else {//如果是文件
                InputStream is = context.getAssets().open(oldPath);
                FileOutputStream fos = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int byteCount=0;
                while((byteCount=is.read(buffer))!=-1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
