/*
 * Reads and writes FDF files as text with regular expressions rather than a full parser. read
 * loads the file as Latin-1 text, finds each "N 0 obj ... endobj" block, keeps Ink, Line and
 * Squiggly annotations and pulls page, colour, opacity, width and points from them; write emits a
 * catalog object referring to objects 2 to n+1 and one annotation object per mark. Both sides use
 * the same keys, so marks written here read back with their numbers rounded to two decimals.
 */
package com.velvalix.frame.pdf.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An FDF file (the PDF annotation exchange format) holding markup annotations: free-hand ink,
 * lines and squiggly underlines, each with its page, colour, opacity and width. Coordinates are
 * PDF page space (points, y up).
 */
public class FdfDocument {
    public static final String INK = "Ink";
    public static final String LINE = "Line";
    public static final String SQUIGGLY = "Squiggly";

    /**
     * Lazy and DOTALL, so each block ends at its own endobj across lines; objects with a
     * generation other than 0 are not seen.
     */
    private static final Pattern OBJ = Pattern.compile("\\d+\\s+0\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern SUBTYPE = Pattern.compile("/Subtype\\s*/(\\w+)");
    private static final Pattern PAGE = Pattern.compile("/Page\\s+(\\d+)");
    /**
     * /CA also starts with /C, but the required '[' keeps opacity from matching as a colour.
     */
    private static final Pattern COLOR = Pattern.compile("/C\\s*\\[([^\\]]*)\\]");
    private static final Pattern OPACITY = Pattern.compile("/CA\\s+([-\\d.]+)");
    private static final Pattern WIDTH = Pattern.compile("/W\\s+([-\\d.]+)");
    /**
     * Captures only the first stroke of an InkList, as the group stops at the first ']'.
     */
    private static final Pattern INK_LIST = Pattern.compile("/InkList\\s*\\[\\s*\\[([^\\]]*)\\]");
    private static final Pattern LINE_POINTS = Pattern.compile("/L\\s*\\[([^\\]]*)\\]");
    private static final Pattern QUAD_POINTS = Pattern.compile("/QuadPoints\\s*\\[([^\\]]*)\\]");

    /** One markup annotation. points: x0, y0, x1, y1, ... (a line and a squiggly have two points). */
    public static class Mark {
        public String subtype;
        public int page;
        /**
         * Android ARGB int; read sets the alpha to 0xFF and write keeps only the RGB part.
         */
        public int color;
        /**
         * Percent 0 to 100; the default is fully opaque.
         */
        public int opacity = 100;
        public float width = 1;
        public float[] points = new float[0];
    }

    private final String path;

    public FdfDocument(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The marks in the file; none when it does not exist. */
    public List<Mark> read() throws IOException {
        List<Mark> marks = new ArrayList<>();
        File file = new File(path);
        if (!file.isFile()) {
            return marks;
        }
        // The whole file goes into memory; the loop repeats because one read may return fewer
        // bytes than asked, and stops at end of stream.
        byte[] data = new byte[(int) file.length()];
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        try {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        // Latin-1 maps each byte to one char, so binary bytes survive and offsets match the file.
        Matcher obj = OBJ.matcher(new String(data, StandardCharsets.ISO_8859_1));
        while (obj.find()) {
            String dict = obj.group(1);
            Matcher sub = SUBTYPE.matcher(dict);
            // Blocks with no /Subtype, such as the catalog object, are skipped.
            if (!sub.find()) {
                continue;
            }
            Mark mark = new Mark();
            mark.subtype = sub.group(1);
            float[] pts;
            if (INK.equals(mark.subtype)) {
                pts = numbers(INK_LIST, dict);
            } else if (LINE.equals(mark.subtype)) {
                pts = numbers(LINE_POINTS, dict);
            } else if (SQUIGGLY.equals(mark.subtype)) {
                float[] q = numbers(QUAD_POINTS, dict);
                // Of the eight numbers the last four are the underline's end points, the pair
                // write puts last; e.g. [10 23 90 23 10 20 90 20] gives the points (10,20) and
                // (90,20). A shorter list leaves the mark with no points, and it is dropped below.
                pts = q.length >= 8 ? new float[]{q[4], q[5], q[6], q[7]} : new float[0];
            } else {
                continue;
            }
            mark.points = pts;
            float[] page = numbers(PAGE, dict);
            // No /Page means page 0.
            mark.page = page.length > 0 ? (int) page[0] : 0;
            float[] c = numbers(COLOR, dict);
            if (c.length == 3) {
                // Only an RGB triple counts; components 0..1 scale to 0..255 behind full alpha,
                // e.g. [1 0.5 0] gives 0xFFFF8000.
                mark.color = 0xFF000000 | channel(c[0]) << 16 | channel(c[1]) << 8 | channel(c[2]);
            }
            float[] ca = numbers(OPACITY, dict);
            if (ca.length > 0) {
                // A fraction to percent, e.g. 0.5 gives 50; no /CA keeps 100.
                mark.opacity = Math.round(ca[0] * 100);
            }
            float[] w = numbers(WIDTH, dict);
            if (w.length > 0) {
                mark.width = w[0];
            }
            // At least two points are needed; anything shorter is not a drawable mark.
            if (mark.points.length >= 4) {
                marks.add(mark);
            }
        }
        return marks;
    }

    /** Writes the marks to the file, replacing it. */
    public void write(List<Mark> marks) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Object 1 lists the annotations as "2 0 R 3 0 R ..."; mark i is written below as object i
        // + 2 so the references match.
        StringBuilder sb = new StringBuilder("%FDF-1.2\n1 0 obj\n<< /FDF << /Annots [");
        for (int i = 0; i < marks.size(); i++) {
            sb.append(i + 2).append(" 0 R ");
        }
        sb.append("] >> >>\nendobj\n");
        for (int i = 0; i < marks.size(); i++) {
            Mark m = marks.get(i);
            float[] p = m.points;
            // Bounding box of all the points; the extreme start values let the first point set
            // every edge.
            float l = Float.MAX_VALUE, b = Float.MAX_VALUE, r = -Float.MAX_VALUE, t = -Float.MAX_VALUE;
            for (int k = 0; k + 1 < p.length; k += 2) {
                l = Math.min(l, p[k]);
                r = Math.max(r, p[k]);
                b = Math.min(b, p[k + 1]);
                t = Math.max(t, p[k + 1]);
            }
            // Grown by half the stroke width on each side so the stroke fits; e.g. points
            // (10,20)-(90,20) with width 2 give /Rect [9.00 19.00 91.00 21.00].
            float h = m.width / 2;
            sb.append(i + 2).append(" 0 obj\n<< /Type /Annot /Subtype /").append(m.subtype)
                    .append(" /Page ").append(m.page)
                    .append(" /Rect [").append(num(l - h)).append(' ').append(num(b - h)).append(' ')
                    .append(num(r + h)).append(' ').append(num(t + h)).append(']')
                    .append(" /C [").append(num(((m.color >> 16) & 0xFF) / 255f)).append(' ')
                    .append(num(((m.color >> 8) & 0xFF) / 255f)).append(' ')
                    .append(num((m.color & 0xFF) / 255f)).append(']')
                    .append(" /CA ").append(num(m.opacity / 100f))
                    .append(" /BS << /W ").append(num(m.width)).append(" >>");
            // Any subtype other than Ink or Line is written in the squiggly form.
            if (INK.equals(m.subtype)) {
                sb.append(" /InkList [[").append(join(p)).append("]]");
            } else if (LINE.equals(m.subtype)) {
                sb.append(" /L [").append(join(p)).append(']');
            } else {
                // the underline's quadrilateral: upper edge one width above the line, lower edge on it
                sb.append(" /QuadPoints [").append(num(p[0])).append(' ').append(num(p[1] + m.width * 3)).append(' ')
                        .append(num(p[2])).append(' ').append(num(p[3] + m.width * 3)).append(' ')
                        .append(join(p)).append(']');
            }
            sb.append(" >>\nendobj\n");
        }
        sb.append("trailer\n<< /Root 1 0 R >>\n%%EOF\n");
        // false truncates an existing file; Latin-1 matches the charset read decodes with.
        Writer w = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.ISO_8859_1);
        try {
            w.write(sb.toString());
        } finally {
            w.close();
        }
    }

    private static int channel(float v) {
        // Clamped so out-of-range components still make a valid byte; e.g. 1.2 gives 255, -0.1
        // gives 0.
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    private static String num(float v) {
        // Locale.US fixes '.' as the decimal mark, which the number patterns and Float.parseFloat
        // need; e.g. 0.333 becomes "0.33".
        return String.format(Locale.US, "%.2f", v);
    }

    private static String join(float[] p) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < p.length; k++) {
            if (k > 0) {
                sb.append(' ');
            }
            sb.append(num(p[k]));
        }
        return sb.toString();
    }

    private static float[] numbers(Pattern p, String dict) {
        Matcher m = p.matcher(dict);
        if (!m.find()) {
            return new float[0];
        }
        // Splits the first match on whitespace and skips tokens that are not numbers, e.g. "a 1 2"
        // gives [1, 2]; no match gives an empty array.
        String[] parts = m.group(1).trim().split("\\s+");
        List<Float> values = new ArrayList<>();
        for (String s : parts) {
            try {
                values.add(Float.parseFloat(s));
            } catch (NumberFormatException ignored) {
                // not a number: skipped
            }
        }
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }
}
