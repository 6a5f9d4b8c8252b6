/*
 * Static helpers used across the sdk screens: pixel conversion and resource lookups through the
 * SzjcSdk context, file size text, a free-space check, deleting a book's files and database rows,
 * opening a file in another app, reading a file as text, and ordering chapters by their start page
 * code. SessionManager supplies the folders and the user id, and BookDatabase holds the rows.
 */
package com.dorlavio.szjc.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.bean.ChapterBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers of the sdk screens: sizes, resources, files of a book.
 */
public class CommonUtils {
    /** Below this much free space a download is not started. */
    private static final long LOW_STORAGE = 100L * 1024 * 1024;

    public static int dp2px(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3dp at
        // density 1.5 is 4.5, which gives 5.
        return (int) (dp * SzjcSdk.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 0B, 512B, 1.5KB, 12.34MB, 1.2GB. */
    public static String formatFileSize(long size) {
        // "#.##" keeps at most two decimals and drops trailing zeros: 1536 gives 1.5KB and 1024
        // gives 1KB.
        DecimalFormat f = new DecimalFormat("#.##");
        if (size < 1024) return size + "B";
        if (size < 1024 * 1024) return f.format(size / 1024.0) + "KB";
        if (size < 1024L * 1024 * 1024) return f.format(size / (1024.0 * 1024)) + "MB";
        return f.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String getStringRes(int id) {
        return SzjcSdk.getContext().getString(id);
    }

    @SuppressWarnings("deprecation")
    public static int getColorRes(int id) {
        return SzjcSdk.getContext().getResources().getColor(id);
    }

    public static boolean isStorageLow(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when no external files folder is available; the limit is
        // 100 MiB of usable space.
        if (dir == null) dir = context.getFilesDir();
        return dir.getUsableSpace() < LOW_STORAGE;
    }

    /** Removes a book's files: the PDF folder, the chapter resources and the whole-book resource zip. */
    public static void deleteBookFiles(String bookId) {
        SessionManager sm = SessionManager.getInstance();
        // bookId is appended straight to getPub51Dir and getResourceRootDir but after a
        // File.separator to getResourceDir, so the first two folder strings are expected to end
        // with a separator.
        delete(new File(sm.getPub51Dir() + bookId));
        delete(new File(sm.getResourceDir() + File.separator + bookId));
        delete(new File(sm.getResourceRootDir() + bookId + ".zip"));
    }

    /** Removes the user's rows of a deleted book; the book and chapter rows stay while another user holds it. */
    public static void deleteBookRows(String bookId) {
        String userId = SessionManager.getInstance().getUserId();
        // With more than one record, only deleteBookRelations runs for this user; with one or
        // none, deleteBook runs.
        if (BookDatabase.getInstance().countBookRecords(bookId) > 1) {
            BookDatabase.getInstance().deleteBookRelations(userId, bookId);
        } else {
            BookDatabase.getInstance().deleteBook(userId, bookId);
        }
    }

    private static void delete(File f) {
        // Children are deleted first because File.delete fails on a non-empty folder. listFiles
        // returns null for a plain file or a missing path, which ends the recursion; the results
        // of delete are not checked.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    /** Opens a local file in an app that shows its type. */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The authority must match a FileProvider declared as packageName + ".fileprovider", and
        // the file must lie inside one of its paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the type, a short toast is shown instead of an exception.
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static String readFileToString(String path) {
        return readFileWithEncoding(path, "UTF-8");
    }

    /** The file's text, or "" when it cannot be read. */
    public static String readFileWithEncoding(String path, String encoding) {
        // try-with-resources closes the stream on every path; a missing file, a read error or an
        // unsupported encoding name all end in "".
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(encoding);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Chapters in reading order by their start page code: front matter (10xx) first, then the body
     * pages by number, then back matter (3xxx).
     */
    public static List<ChapterBean> sortChapters(List<ChapterBean> chapters) {
        List<ChapterBean> sorted = new ArrayList<>(chapters);
        Collections.sort(sorted, new Comparator<ChapterBean>() {
            @Override
            public int compare(ChapterBean a, ChapterBean b) {
                // Keys compare as longs, and equal keys keep their input order because
                // Collections.sort is stable.
                long ka = key(a.getIndex_s()), kb = key(b.getIndex_s());
                return ka < kb ? -1 : ka == kb ? 0 : 1;
            }
        });
        return sorted;
    }

    /**
     * Example: "1002" gives -998998, "15" gives 15 and "3001" gives 1003001, so front matter sorts
     * before the body pages and back matter after them.
     */
    private static long key(String page) {
        long n;
        try {
            n = Long.parseLong(page.trim());
        } catch (RuntimeException e) {
            // A null or non-numeric code maps to Long.MAX_VALUE and sorts last.
            return Long.MAX_VALUE;
        }
        // Only four-character codes starting with "10" or "3" are shifted, so "1234" or "12" stay
        // as body page numbers.
        if (page.trim().length() == 4 && page.trim().startsWith("10")) return n - 1_000_000;
        if (page.trim().length() == 4 && page.trim().startsWith("3")) return n + 1_000_000;
        return n;
    }
}
