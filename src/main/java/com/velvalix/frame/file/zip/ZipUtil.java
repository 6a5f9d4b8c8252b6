/*
 * Extracts zip archives entry by entry and drops any entry whose canonical path leaves the
 * destination. Both public unzip methods share extract. The listener form turns an IOException
 * into onError plus a false result, while the plain form lets it reach the caller.
 */
package com.velvalix.frame.file.zip;

import com.velvalix.frame.file.unzip.UnzipListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Unpacking of zip archives (a .ppub package is one too). */
public class ZipUtil {

    /** Unpacks zipPath into destDir; throws when the archive cannot be read or written out. */
    public static void unzip(String destDir, String zipPath, boolean overwrite) throws IOException {
        // The archive path doubles as the task name, and with no listener there are no hooks and
        // no reports.
        extract(zipPath, zipPath, destDir, overwrite, null);
    }

    /**
     * Unpacks and reports to the listener (may be null, see UnzipListener for the rules). Entries
     * that would land outside destDir are left out. Returns true when the archive was unpacked.
     */
    public static boolean unzip(String name, String zipPath, String destDir, boolean overwrite, UnzipListener listener) {
        try {
            return extract(name, zipPath, destDir, overwrite, listener);
        } catch (IOException e) {
            if (listener != null) listener.onError(name, e.toString());
            return false;
        }
    }

    private static boolean extract(String name, String zipPath, String destDir, boolean overwrite,
                                   UnzipListener listener) throws IOException {
        if (listener != null) listener.onStart(name);
        File dest = new File(destDir).getCanonicalFile();
        // The trailing separator keeps a sibling directory such as out2 from counting as inside
        // out.
        String prefix = dest.getPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipPath)) {
            // At least 1, so an empty archive does not divide by zero; such an archive reports no
            // progress and then completes.
            int total = Math.max(1, zip.size());
            int done = 0;
            int lastPercent = -1;
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                // The canonical form resolves .. parts, so an entry named ../x lands outside dest
                // and fails the prefix test.
                File target = new File(dest, entry.getName()).getCanonicalFile();
                String path = target.getPath();
                if (listener != null && listener.isCanceled(name, path, entry.getName())) {
                    listener.onError(name, "canceled");
                    return false;
                }
                // Counted before the filters, so entries that are left out still add to the
                // percent of the next entry that is reported.
                done++;
                if (!path.startsWith(prefix) && !target.equals(dest)) continue;
                if (listener != null && listener.shouldSkip(name, path, entry.getName())) continue;
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (!target.exists() || (!(listener != null && listener.onConflict(name, entry.getName(), path)) && overwrite)) {
                    // Archives need not carry directory entries, so parent directories are created
                    // here.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    }
                }
                // With 3 entries this gives 33, 66 and 100; repeated values are not reported, so
                // 1000 entries make at most 101 calls.
                int percent = done * 100 / total;
                if (listener != null && percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(name, percent);
                }
            }
        }
        if (listener != null) {
            listener.onComplete(name);
            listener.onSuccess(name);
            listener.onFinish(name);
        }
        return true;
    }
}
