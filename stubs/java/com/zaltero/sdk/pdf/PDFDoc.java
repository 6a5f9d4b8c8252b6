// Stand-in for the PDF SDK's document (the PDF renderer SDK is not served by any registry).
// It reads the file's object structure only: the page count is the number of distinct page
// objects (also those packed in compressed object streams), the page size the first MediaBox.
// Page content is not parsed or rendered.
package com.zaltero.sdk.pdf;

import com.zaltero.sdk.PDFException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PDFDoc {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern OBJ_STM = Pattern.compile("/Type\\s*/ObjStm\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s*\\]");
    private static final Pattern INT = Pattern.compile("/(N|First)\\s+(\\d+)");

    private final String path;
    private final PDFPage[] pages;
    private float pageWidth = 595;   // A4 in points, when the file names no MediaBox
    private float pageHeight = 842;
    private boolean boxFound;

    public PDFDoc(String path) throws PDFException {
        this.path = path;
        byte[] data = read(path);
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new PDFException(PDFException.e_ErrFormat, "not a PDF file: " + path);
        }
        Set<Integer> pageObjects = new HashSet<>();
        Matcher m = OBJ.matcher(text);
        int pos = header;
        while (m.find(pos)) {
            int start = m.end();
            int end = text.indexOf("endobj", start);
            if (end < 0) {
                end = text.length();
            }
            int stream = text.indexOf("stream", start);
            boolean hasStream = stream >= 0 && stream < end;
            String dict = text.substring(start, hasStream ? stream : end);
            if (PAGE.matcher(dict).find()) {
                pageObjects.add(Integer.valueOf(m.group(1)));
                readBox(dict);
            } else if (hasStream && OBJ_STM.matcher(dict).find()) {
                readObjectStream(dict, text, stream + 6, end, pageObjects);
            }
            pos = Math.max(end, start);
        }
        if (!boxFound) {
            readBox(text);
        }
        if (pageObjects.isEmpty()) {
            throw new PDFException(PDFException.e_ErrFormat, "no pages found in " + path);
        }
        pages = new PDFPage[pageObjects.size()];
    }

    private static byte[] read(String path) throws PDFException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new PDFException(PDFException.e_ErrFile, "no such file: " + path);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            throw new PDFException(PDFException.e_ErrFile, "cannot read " + path + ": " + e.getMessage());
        }
    }

    private void readBox(String dict) {
        if (boxFound) {
            return;
        }
        Matcher b = MEDIA_BOX.matcher(dict);
        if (b.find()) {
            float w = Math.abs(Float.parseFloat(b.group(3)) - Float.parseFloat(b.group(1)));
            float h = Math.abs(Float.parseFloat(b.group(4)) - Float.parseFloat(b.group(2)));
            if (w > 0 && h > 0) {
                pageWidth = w;
                pageHeight = h;
                boxFound = true;
            }
        }
    }

    /** Inflates a FlateDecode object stream and records the page objects packed in it. */
    private void readObjectStream(String dict, String text, int dataStart, int objEnd, Set<Integer> pageObjects) {
        if (!dict.contains("/FlateDecode")) {
            return;
        }
        int n = -1;
        int first = -1;
        Matcher im = INT.matcher(dict);
        while (im.find()) {
            if (im.group(1).equals("N")) {
                n = Integer.parseInt(im.group(2));
            } else {
                first = Integer.parseInt(im.group(2));
            }
        }
        int dataEnd = text.indexOf("endstream", dataStart);
        if (n <= 0 || first < 0 || dataEnd < 0 || dataEnd > objEnd) {
            return;
        }
        if (text.startsWith("\r\n", dataStart)) {
            dataStart += 2;
        } else if (text.startsWith("\n", dataStart) || text.startsWith("\r", dataStart)) {
            dataStart += 1;
        }
        String content = inflate(text.substring(dataStart, dataEnd).getBytes(StandardCharsets.ISO_8859_1));
        if (content == null || content.length() < first) {
            return;
        }
        String[] header = content.substring(0, first).trim().split("\\s+");
        for (int i = 0; i + 1 < header.length && i / 2 < n; i += 2) {
            try {
                int num = Integer.parseInt(header[i]);
                int from = first + Integer.parseInt(header[i + 1]);
                int to = i + 3 < header.length ? first + Integer.parseInt(header[i + 3]) : content.length();
                if (from >= 0 && from <= to && to <= content.length()) {
                    String obj = content.substring(from, to);
                    if (PAGE.matcher(obj).find()) {
                        pageObjects.add(num);
                        readBox(obj);
                    }
                }
            } catch (NumberFormatException e) {
                return;
            }
        }
    }

    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        StringBuilder out = new StringBuilder();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int len = inflater.inflate(buf);
                if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.append(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return out.toString();
    }

    public String getPath() {
        return path;
    }

    public int getPageCount() {
        return pages.length;
    }

    public synchronized PDFPage getPage(int index) throws PDFException {
        if (index < 0 || index >= pages.length) {
            throw new PDFException(PDFException.e_ErrParam, "page index out of range: " + index);
        }
        if (pages[index] == null) {
            pages[index] = new PDFPage(this, index, pageWidth, pageHeight);
        }
        return pages[index];
    }
}
