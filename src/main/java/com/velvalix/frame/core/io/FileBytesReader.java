/*
 * Singleton of byte-level file helpers: a static whole-file reader, a buffered copy, and a
 * package-to-zip step that is a signature check followed by that copy. decode and convert are
 * aliases of decodeFile, and read of readBytes.
 */
package com.velvalix.frame.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and copies files, and turns a book package (.ppub) into a zip.
 *
 * The .ppub format: a .ppub file IS a plain zip archive (no header, no encoding), holding the
 * files of one html resource folder. Turning it into a zip (decode, decodeFile, convert) copies
 * it unchanged to the target after checking that it starts like a zip ("PK" local-header or
 * empty-archive signature), so an error page saved under the package's name is not unpacked.
 */
public class FileBytesReader {
    private static final FileBytesReader instance = new FileBytesReader();

    public static FileBytesReader getInstance() {
        return instance;
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] readBytes(String path) {
        File f = new File(path);
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends.
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] read(String path) {
        return readBytes(path);
    }

    /** Copies src over dst; false when src cannot be read or dst written. */
    public boolean copyFile(File src, File dst) {
        if (src == null || !src.isFile()) return false;
        File parent = dst.getParentFile();
        // Creates missing parent folders; if that fails, opening dst throws and the method returns
        // false.
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // An 8 KiB buffer keeps memory use flat however large the file is.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            // Removes the partly written dst, so after a false return no truncated file is left
            // under that name.
            dst.delete();
            return false;
        }
    }

    /** Writes the zip held by the package src to dst; false when src is no zip or on an IO error. */
    public boolean decodeFile(File src, File dst) {
        // Short-circuits: when the signature check fails, dst is not touched.
        return isZip(src) && copyFile(src, dst);
    }

    public boolean decode(File src, File dst) {
        return decodeFile(src, dst);
    }

    public boolean convert(File src, File dst) {
        return decodeFile(src, dst);
    }

    private static boolean isZip(File f) {
        if (f == null || !f.isFile()) return false;
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[4];
            // A file shorter than four bytes, or not starting with 'P' 'K', is rejected.
            if (in.read(b) != 4 || b[0] != 'P' || b[1] != 'K') return false;
            // Bytes 3 and 4 mark a zip local file header; 5 and 6 an end-of-central-directory
            // record, which comes first only in an empty archive.
            return (b[2] == 3 && b[3] == 4) || (b[2] == 5 && b[3] == 6);
        } catch (IOException e) {
            return false;
        }
    }
}
