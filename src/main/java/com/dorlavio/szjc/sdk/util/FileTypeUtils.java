/*
 * Guesses a text file's encoding from at most its first 4096 bytes. A UTF-16 byte order mark
 * decides first; otherwise the bytes are strictly decoded as UTF-8, and any malformed sequence
 * makes the answer GBK. trimUtf8 keeps a character cut off by the buffer end from counting as
 * malformed.
 */
package com.dorlavio.szjc.sdk.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Tells the character encoding of a text file (a note or a plain text resource).
 */
public class FileTypeUtils {

    /** "UTF-8", "UTF-16LE" or "UTF-16BE" from a byte order mark or valid UTF-8, else "GBK". */
    public static String getFileTypeLabel(String path) {
        byte[] head = new byte[4096];
        int n;
        try (InputStream in = new FileInputStream(path)) {
            n = in.read(head);
        } catch (IOException e) {
            // A file that cannot be opened or read is reported as UTF-8.
            return "UTF-8";
        }
        if (n >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) return "UTF-16LE";
        if (n >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) return "UTF-16BE";
        // Checked after the marks: an empty file, where read gives -1, counts as UTF-8.
        if (n <= 0) return "UTF-8";
        try {
            // Only a full buffer can end mid-character, since the file may go on; a shorter read
            // is the whole file and is decoded as it is.
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(head, 0, n < head.length ? n : trimUtf8(head, n)));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    /** Leaves out a multi-byte character cut off at the end of the buffer. */
    private static int trimUtf8(byte[] b, int n) {
        int i = n - 1;
        while (i > 0 && n - i < 4 && (b[i] & 0xc0) == 0x80) i--;
        int lead = b[i] & 0xff;
        int len = lead >= 0xf0 ? 4 : lead >= 0xe0 ? 3 : lead >= 0xc0 ? 2 : 1;
        // Example: n = 4096 and the last byte is a 3-byte lead such as 0xE4. The loop stops at i =
        // 4095, len is 3, and 4095 + 3 > 4096, so 4095 is returned and the lead byte is left out.
        return i + len <= n ? n : i;
    }
}
