/*
 * Shows one PDF page at a time on top of the PDF SDK's view control and layers two overlays on it:
 * resource annotations (icons added as Screen annotations, each mapped to its AnnotData) and drawn
 * markup marks (ink, line, squiggly) kept in PDF coordinates and saved as FDF. openDocument takes
 * bytes, a path or a URL; URLs are downloaded on a worker thread and handed back through
 * mainHandler before open runs. open also scans the raw file text with regular expressions to
 * re-create the file's own content-bearing annotations through putAnnot. Touches go to the active
 * drawing tool, else to dragging the selected annotation, else to a GestureDetector that offers
 * taps, long presses and flings to the PageHandlers in order until one returns true. onDraw paints
 * marks, then the in-progress stroke, then icons, converting PDF points to display points each
 * frame.
 */
package com.velvalix.frame.pdf.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velvalix.frame.pdf.listener.ContentFilter;
import com.velvalix.frame.pdf.listener.PageChangeListener;
import com.velvalix.frame.pdf.listener.PdfEventListener;
import com.velvalix.frame.pdf.listener.ReaderListener;
import com.velvalix.frame.pdf.listener.TapGestureListener;
import com.velvalix.frame.pdf.model.AnnotData;
import com.velvalix.frame.pdf.model.DocumentSource;
import com.velvalix.frame.pdf.model.FdfDocument;
import com.velvalix.frame.pdf.search.SearchCancelListener;
import com.velvalix.frame.pdf.tree.TreePosition;
import com.velvalix.frame.pdf.type.AnnotType;
import com.velvalix.frame.pdf.type.ToolType;
import com.velvalix.frame.reader.icon.IconProvider;
import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.annots.Annot;
import com.zaltero.uiextensions.ToolHandler;
import com.zaltero.uiextensions.annots.ink.InkToolHandler;
import com.zaltero.uiextensions.annots.line.LineToolHandler;
import com.zaltero.uiextensions.annots.textmarkup.squiggly.SquigglyToolHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.io.FileInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.Matcher;

/**
 * The reader's page view over the PDF view: it opens a document, turns pages, draws the
 * resource annotations (icons at their rects) and the markup drawn with the tools (ink, line,
 * squiggly, eraser), saves the markup as FDF and hands taps, long presses and swipes to its
 * handlers and listeners.
 *
 * Coordinates: "display" is this view's own space, "page view" the fitted page with its corner
 * at (0, 0), "PDF" the page space in points with y up. A resource annotation's position is a
 * {@link TreePosition} in PDF space.
 */
public class PdfPageView extends PDFViewCtrl {
    private static final String TAG = "PdfPageView";
    /** Side of a resource icon, in PDF points. */
    private static final float ICON_SIZE = 28;
    /** How close (display pixels) the eraser must come to a stroke. */
    private static final float ERASE_RADIUS = 16;

    /** Doc states (getDocState). */
    public static final int STATE_EMPTY = 0;
    /**
     * getDocState returns only these two values, chosen by whether getDoc() is null; no state lies
     * between them.
     */
    public static final int STATE_OPEN = 2;

    /**
     * A handler plugged into the reader with addHandler. Each method returns true when it took the
     * event; hit is the resource annotation under the point, or null.
     */
    public interface PageHandler {
        /**
         * The default returns false, so a handler that does not override it passes the tap on to
         * the next handler and, after the last one, to the tap listener.
         */
        default boolean onTap(PdfPageView view, int pageIndex, PointF point, Annot hit) {
            return false;
        }

        /**
         * Returning true stops the long press from reaching the handlers registered after this
         * one.
         */
        default boolean onLongPress(PdfPageView view, int pageIndex, PointF point, Annot hit) {
            return false;
        }

        /**
         * Called only while the module named "Page Navigation Module" is enabled; otherwise flings
         * reach no handler.
         */
        default boolean onFling(PdfPageView view, float velocityX, float velocityY) {
            return false;
        }

        /** A resource annotation was dragged to a new rect (PDF space); annot is the new one. */
        default void onAnnotMoved(PdfPageView view, Annot annot, RectF pdfRect) {
        }

        /** Whether a resource annotation with this content is drawn and can be tapped. */
        default boolean isAnnotVisible(PdfPageView view, String content) {
            // isShown needs every handler to answer true, so one handler returning false hides the
            // annotation both from drawing and from hit testing.
            return true;
        }
    }

    /** The files readers wrote to the cache (copies of opened documents, downloads). */
    private static final Set<File> cacheFiles = new HashSet<>();

    /**
     * Bound to the main looper, so code posted here from the download thread or from
     * setContentFilter runs where views and dialogs may be touched.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    private final List<PageChangeListener> pageChangeListeners = new ArrayList<>();
    private final List<PdfEventListener> pdfEventListeners = new ArrayList<>();
    private final List<SearchCancelListener> searchCancelListeners = new ArrayList<>();
    private final List<PageHandler> handlers = new ArrayList<>();
    private final Set<String> modules = new HashSet<>();
    /**
     * Only Ink, Line and Squiggly get entries in the constructor, so getToolHandler returns null
     * for Eraser, Note and any other tool.
     */
    private final Map<ToolType, ToolHandler> toolHandlers = new EnumMap<>(ToolType.class);
    /**
     * Insertion order matters: onDraw paints in this order, so later annotations lie on top, and
     * findAnnotAt scans it backwards so the topmost one wins a hit.
     */
    private final Map<Annot, AnnotData> resourceAnnots = new LinkedHashMap<>();
    /**
     * The annotations re-created from the file itself; isShown checks membership here to pick
     * documentAnnotsVisible instead of annotsVisible.
     */
    private final Set<Annot> documentAnnots = new HashSet<>();
    /**
     * Committed strokes only, in PDF coordinates; the stroke being drawn lives in drawing until
     * the finger lifts.
     */
    private final List<FdfDocument.Mark> marks = new ArrayList<>();
    /**
     * Dialogs the view owns, so dismissDialogs and onDetachedFromWindow can close the ones still
     * showing.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    /**
     * Distance in pixels a finger must travel on the selected annotation before dragAnnot turns
     * the touch into a drag.
     */
    private final int touchSlop;

    private ReaderListener readerListener;
    private TapGestureListener tapListener;
    private IconProvider iconProvider;
    private ContentFilter contentFilter;
    private DocumentSource source;
    private ToolType currentTool;
    private int layoutMode = 1;
    private boolean annotsVisible = true;
    private boolean documentAnnotsVisible = true;
    /**
     * Set when a stroke is committed or erased; cleared on open and after a successful
     * saveAnnotations.
     */
    private boolean dirty;
    /**
     * Cleared on page change, tool change, removal and when hidden, so it refers to an annotation
     * that is shown or is null.
     */
    private Annot selectedAnnot;

    /**
     * The stroke under construction; onDraw paints it, and drawWithTool adds it to marks on
     * ACTION_UP.
     */
    private FdfDocument.Mark drawing;
    /**
     * Previous eraser point in display space; null at the start of each eraser touch so the first
     * call tests just the touched point.
     */
    private PointF lastErase;
    /**
     * Page found under ACTION_DOWN; -1 when the touch began off the page, which makes the rest of
     * that gesture ignored.
     */
    private int drawingPage = -1;
    /**
     * True only once the finger passed the touch slop; while true onDraw paints dragRect instead
     * of the annotation's stored rect.
     */
    private boolean draggingAnnot;
    /**
     * Last display point of the drag; null when the touch did not start inside the selected
     * annotation.
     */
    private PointF dragStart;
    /**
     * Display-space rect moved by each drag step and turned back into PDF space on release.
     */
    private RectF dragRect;

    public PdfPageView(Context context) {
        super(context);
        // Scaled for the screen density, so the drag threshold is the same physical distance on
        // every device.
        touchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout passes without a second tap, so a double
                // tap never reaches the page handlers.
                return dispatchTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps skip the page handlers and go only to the tap listener.
                return tapListener != null && tapListener.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return tapListener != null && tapListener.onDoubleTapEvent(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // dispatchLongPress ignores the press while a tool is active.
                dispatchLongPress(new PointF(e.getX(), e.getY()));
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The module name must match exactly as passed to enableModule.
                if (!modules.contains("Page Navigation Module")) {
                    return false;
                }
                // Iterates a copy so a handler may call addHandler during dispatch without
                // breaking the loop.
                for (PageHandler h : new ArrayList<>(handlers)) {
                    if (h.onFling(PdfPageView.this, vx, vy)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Created once; newMark reads their colour, opacity and thickness when a stroke starts, so
        // a change made in the middle of a stroke applies to the next one.
        toolHandlers.put(ToolType.Ink, new InkToolHandler());
        toolHandlers.put(ToolType.Line, new LineToolHandler());
        toolHandlers.put(ToolType.Squiggly, new SquigglyToolHandler());
        registerPageEventListener(new IPageEventListener() {
            @Override
            public void onPageChanged(int oldPageIndex, int curPageIndex) {
                // The selection belongs to the old page, and dragAnnot works on the page stored in
                // its data, so it is dropped.
                selectedAnnot = null;
                // Each listener hears invisible(old), visible(new) and changed, in that order,
                // before the next listener hears anything.
                for (PageChangeListener l : new ArrayList<>(pageChangeListeners)) {
                    l.onPageInvisible(oldPageIndex);
                    l.onPageVisible(curPageIndex);
                    l.onPageChanged(oldPageIndex, curPageIndex);
                }
            }
        });
    }

    // ---- document ----

    /**
     * Opens the document of source: its bytes, else its path, else its URL (fetched first, with a
     * progress dialog). The event listeners hear onDocumentOpened once it is open.
     */
    public void openDocument(final DocumentSource source) {
        // Stored first; the posted open and download callbacks compare against it and drop their
        // result when another document has been opened or the view closed since.
        this.source = source;
        // Precedence is bytes, then path, then URL; the first non-null one is used.
        if (source.getBytes() != null) {
            // The cache name is fixed, so opening another source given as bytes overwrites the
            // same file.
            File copy = new File(getContext().getCacheDir(), "reader/opened.pdf");
            try {
                writeFile(copy, source.getBytes());
                synchronized (cacheFiles) {
                    // Recorded so clearCache can delete it later; synchronized because download
                    // threads add to the same set.
                    cacheFiles.add(copy);
                }
                open(copy.getPath(), source);
            } catch (IOException e) {
                failed(source, e);
            }
        } else if (source.getPath() != null) {
            open(source.getPath(), source);
        } else if (source.getUrl() != null) {
            final ProgressDialog progress = new ProgressDialog(getContext());
            progress.setMessage("正在打开文档…");
            progress.setCancelable(true);
            // The progress dialog is shown, and tracked, only for an Activity that is not
            // finishing; otherwise the download runs without it.
            if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                progress.show();
                dialogs.add(progress);
            }
            // The name comes from the URL's hashCode in hex, so the same URL reuses the same file:
            // a hash of 255 gives "reader/ff.pdf", and a negative hash such as -1 gives
            // "ffffffff.pdf".
            final File target = new File(getContext().getCacheDir(), "reader/" + Integer.toHexString(source.getUrl().hashCode()) + ".pdf");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocking network and file work, which is why it runs on its own thread
                        // named "reader-download".
                        download(source.getUrl(), target);
                        synchronized (cacheFiles) {
                            cacheFiles.add(target);
                        }
                        // Back on the main thread because the dialog, the dialog list and open
                        // must be used there.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                dialogs.remove(progress);
                                // When source changed during the download, the file stays cached
                                // for clearCache but is not opened.
                                if (PdfPageView.this.source == source) {
                                    open(target.getPath(), source);
                                }
                            }
                        });
                    } catch (final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the progress dialog is closed and failed logs the
                                // error and shows a short message.
                                progress.dismiss();
                                dialogs.remove(progress);
                                failed(source, e);
                            }
                        });
                    }
                }
            }, "reader-download").start();
        } else {
            // A source with none of bytes, path or URL is reported the same way as an open
            // failure.
            failed(source, new IOException("no path, bytes or URL"));
        }
    }

    private void open(String path, final DocumentSource opened) {
        try {
            // Opens with no password; on a PDFException the overlay state below stays as it was
            // and only the failure is reported.
            openDoc(path, null);
        } catch (PDFException e) {
            failed(opened, e);
            return;
        }
        // The old document's annotations and marks refer to its pages, so all overlay state is
        // reset before anything from the new file is loaded.
        resourceAnnots.clear();
        documentAnnots.clear();
        marks.clear();
        selectedAnnot = null;
        dirty = false;
        currentTool = null;
        // Must follow openDoc: it needs getPageCount, and putAnnot needs getDoc to add annotations
        // to pages.
        loadDocumentAnnots(path);
        invalidate();
        // Posted rather than called, so listeners hear it after open returns; it is dropped if the
        // document has been closed or replaced by then.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getDoc() == null || PdfPageView.this.source != opened) {
                    return;
                }
                for (PdfEventListener l : new ArrayList<>(pdfEventListeners)) {
                    l.onDocumentOpened(opened);
                }
            }
        });
    }

    /**
     * The document's own annotations that carry content (the book's resources): each page's
     * /Annots with their /Rect and /Contents, put on the page as annotations shown like the others.
     */
    private void loadDocumentAnnots(String path) {
        String text;
        try {
            File file = new File(path);
            // The whole file is read into memory; its length is cast to int for the buffer size.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            // ISO-8859-1 maps each byte to one char, so every byte of the file survives into the
            // text the patterns below search.
            text = new String(data, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            Log.e(TAG, "cannot read annotations of " + path, e);
            return;
        }
        Map<String, String> objects = new HashMap<>();
        List<String> pages = new ArrayList<>();
        // Matches each "N G obj ... endobj" lazily across lines; group 1 is the object number and
        // group 2 its body, and the generation number is ignored.
        Matcher m = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL).matcher(text);
        while (m.find()) {
            String dict = m.group(2);
            // Cuts the body at "stream", so later patterns search the dictionary and not the
            // binary stream data: "<< /Length 5 >> stream..." becomes "<< /Length 5 >> ".
            int stream = dict.indexOf("stream");
            if (stream >= 0) {
                dict = dict.substring(0, stream);
            }
            objects.put(m.group(1), dict); // an incremental update's later copy of an object replaces it
        }
        // the pages in the order of the page tree, from the catalog that the last trailer names
        String catalog = null;
        // Each /Root reference found replaces the catalog, so the last one in the file wins.
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
        while (root.find()) {
            catalog = objects.get(root.group(1));
        }
        // With no catalog the pattern searches an empty string, finds no page tree and no
        // annotations are loaded.
        Matcher tree = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(catalog == null ? "" : catalog);
        List<String> nodes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (tree.find()) {
            nodes.add(tree.group(1));
        }
        // Depth-first walk with nodes as a stack: children go to its front in /Kids order, so
        // pages come out in reading order. Root Kids [3 0 R 7 0 R], node 3 Kids [4 0 R 5 0 R]: the
        // stack goes [3,7], [4,5,7], giving pages 4, 5, 7.
        while (!nodes.isEmpty()) {
            String dict = objects.get(nodes.remove(0));
            if (dict == null) {
                continue;
            }
            // The negative lookahead accepts /Type /Page but rejects /Type /Pages, which separates
            // leaves from inner nodes.
            if (dict.matches("(?s).*/Type\\s*/Page(?![A-Za-z]).*")) {
                pages.add(dict);
                continue;
            }
            Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(dict);
            Matcher kid = Pattern.compile("(\\d+)\\s+\\d+\\s+R").matcher(kids.find() ? kids.group(1) : "");
            List<String> children = new ArrayList<>();
            while (kid.find()) {
                // Each kid number enters the stack at most once, which ends cycles and repeated
                // references.
                if (seen.add(kid.group(1))) {
                    children.add(kid.group(1));
                }
            }
            nodes.addAll(0, children);
        }
        // i is used as the page index, and pages past the view's page count are ignored.
        for (int i = 0; i < pages.size() && i < getPageCount(); i++) {
            // Only an inline /Annots array is read; when no bracketed array follows /Annots the
            // page is skipped.
            Matcher annots = Pattern.compile("/Annots\\s*\\[([^\\]]*)\\]").matcher(pages.get(i));
            if (!annots.find()) {
                continue;
            }
            Matcher ref = Pattern.compile("(\\d+)\\s+\\d+\\s+R").matcher(annots.group(1));
            while (ref.find()) {
                String dict = objects.get(ref.group(1));
                Matcher rect = dict == null ? null
                        : Pattern.compile("/Rect\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(dict);
                String content = dict == null ? null : pdfString(dict);
                // An entry is skipped when its object, its four-number /Rect or a non-empty
                // /Contents is missing.
                if (rect == null || !rect.find() || content == null || content.isEmpty()) {
                    continue;
                }
                float l = Float.parseFloat(rect.group(1)), b = Float.parseFloat(rect.group(2));
                float r = Float.parseFloat(rect.group(3)), t = Float.parseFloat(rect.group(4));
                // Normalised with left < right and top > bottom (y up): /Rect [100 700 128 672]
                // gives left 100, top 700, right 128, bottom 672.
                RectF pos = new RectF(Math.min(l, r), Math.max(b, t), Math.max(l, r), Math.min(b, t));
                // Each one becomes a new Screen annotation through putAnnot and is recorded as a
                // document annotation, with its icon type derived from the content.
                documentAnnots.add(putAnnot(new AnnotData(TreePosition.fromRect(pos), i, content, null, typeOf(content)), pos));
            }
        }
    }

    /** The /Contents string of an annotation dictionary: hex (UTF-16 with its BOM) or literal. */
    private static String pdfString(String dict) {
        // A hex string has its whitespace removed and is read two digits per byte; an odd last
        // digit is dropped by the halving.
        Matcher hex = Pattern.compile("/Contents\\s*<([0-9A-Fa-f\\s]*)>").matcher(dict);
        if (hex.find()) {
            String h = hex.group(1).replaceAll("\\s", "");
            byte[] b = new byte[h.length() / 2];
            for (int k = 0; k < b.length; k++) {
                b[k] = (byte) Integer.parseInt(h.substring(2 * k, 2 * k + 2), 16);
            }
            // A leading FE FF marks UTF-16BE: "FEFF0041" gives bytes FE FF 00 41 and decodes to
            // "A".
            if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
                return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
            }
            // Without that mark each byte becomes one char, as the file text was read.
            return new String(b, StandardCharsets.ISO_8859_1);
        }
        // A literal string runs lazily to the first ")" not preceded by a backslash; only \(, \)
        // and \\ are unescaped, other escapes stay as written.
        Matcher lit = Pattern.compile("/Contents\\s*\\((.*?)(?<!\\\\)\\)", Pattern.DOTALL).matcher(dict);
        return lit.find() ? lit.group(1).replace("\\(", "(").replace("\\)", ")").replace("\\\\", "\\") : null;
    }

    /** The icon type of a content by its file's extension (5 audio, 6 video, 7 picture, 8 page, 9 note, 10 other). */
    private static int typeOf(String content) {
        // Reads a "filepath":"..." entry and takes the letters after its last dot before the
        // closing quote: "a/b.MP4" gives "mp4" and type 6; no entry gives "" and type 10.
        Matcher m = Pattern.compile("\"filepath\"\\s*:\\s*\"[^\"]*\\.(\\w+)\"").matcher(content);
        String ext = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
        // String.matches needs the whole extension to match one alternative, so "mp3x" falls
        // through to 10.
        if (ext.matches("mp3|wav|wma")) {
            return 5;
        } else if (ext.matches("mp4|wmv|avi|mov|flv|3gp")) {
            return 6;
        } else if (ext.matches("png|jpg|jpeg|gif|bmp|images")) {
            return 7;
        } else if (ext.equals("html")) {
            return 8;
        } else if (ext.matches("txt|note")) {
            return 9;
        }
        return 10;
    }

    private void failed(DocumentSource source, Exception e) {
        // Logs the path, else the URL; a source given as bytes has its path logged when set,
        // otherwise the URL value.
        Log.e(TAG, "cannot open " + (source.getPath() != null ? source.getPath() : source.getUrl()), e);
        Toast.makeText(getContext(), "文档打开失败", Toast.LENGTH_SHORT).show();
    }

    private static void download(String url, File target) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each give up after 30 seconds with an IOException.
        c.setConnectTimeout(30000);
        c.setReadTimeout(30000);
        try {
            // Any code other than 200 throws before the target file is created.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            }
            target.getParentFile().mkdirs();
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                // The file is closed even when the copy throws; a partial file then stays on disk.
                out.close();
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        // Creates the cache subdirectory on first use.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Deletes the files readers wrote to the cache. */
    public static void clearCache() {
        // Static and shared by every reader view; synchronized because download threads add to the
        // set while this may run.
        synchronized (cacheFiles) {
            for (File f : cacheFiles) {
                f.delete();
            }
            cacheFiles.clear();
        }
    }

    /** Closes the document; the event listeners hear onDocumentClosed. */
    public void closeDocument() {
        // Captured before source is cleared so the listeners are told which document closed.
        DocumentSource closed = source;
        // Dialogs are dismissed even when no document is open.
        dismissDialogs();
        if (getDoc() != null) {
            // Listeners hear onDocumentClosed only when a document was actually open.
            closeDoc();
            for (PdfEventListener l : new ArrayList<>(pdfEventListeners)) {
                l.onDocumentClosed(closed);
            }
        }
        // A null source makes any pending download or posted open callback drop its result.
        source = null;
        resourceAnnots.clear();
        documentAnnots.clear();
        marks.clear();
    }

    public void addPdfEventListener(PdfEventListener listener) {
        // Null and already registered listeners are ignored, so each listener hears each event
        // once.
        if (listener != null && !pdfEventListeners.contains(listener)) {
            pdfEventListeners.add(listener);
        }
    }

    public void removePdfEventListeners() {
        pdfEventListeners.clear();
    }

    public int getDocState() {
        // Based only on whether the SDK holds a document.
        return getDoc() == null ? STATE_EMPTY : STATE_OPEN;
    }

    public int getTotalPages() {
        return getPageCount();
    }

    public PDFPage getPdfPage(int pageIndex) throws PDFException {
        if (getDoc() == null) {
            // Guards the page lookups used by putAnnot, removeAnnot, addAnnot and onDraw when
            // nothing is open.
            throw new PDFException(PDFException.e_ErrParam, "no document open");
        }
        return getDoc().getPage(pageIndex);
    }

    /** The current page index (the reader's current page). */
    public int getPageIndex() {
        return getCurrentPage();
    }

    public void goToPage(int pageIndex) {
        gotoPage(pageIndex);
    }

    // ---- layout ----

    /** 1: one page, 4: two pages side by side (this view shows the current page alone). */
    public void setLayoutMode(int mode) {
        layoutMode = mode;
        invalidate();
    }

    public void setOrientation(int mode) {
        setLayoutMode(mode);
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public int getDisplayMode() {
        return layoutMode;
    }

    public Rect getPageRect(int pageIndex) {
        return getPageViewRect(pageIndex);
    }

    public Rect getPageBounds(int pageIndex) {
        return getPageViewRect(pageIndex);
    }

    /** The index of the page shown under a display point, or -1. */
    public int hitTestPage(PointF point) {
        if (getDoc() == null) {
            return -1;
        }
        // Only the current page is tested, and the point is truncated to int pixels first.
        int page = getCurrentPage();
        return getPageViewRect(page).contains((int) point.x, (int) point.y) ? page : -1;
    }

    // ---- coordinates (each name does one conversion; the pairs noted are inverses) ----

    /** PDF to display. */
    public void pdfToDisplay(PointF pdf, PointF display, int pageIndex) {
        // The first conversion writes into display, which the second then converts in place.
        convertPdfPtToPageViewPt(pdf, display, pageIndex);
        convertPageViewPtToDisplayViewPt(display, display, pageIndex);
    }

    /** Display to PDF. */
    public void displayToPdf(PointF display, PointF pdf, int pageIndex) {
        convertDisplayViewPtToPageViewPt(display, pdf, pageIndex);
        convertPageViewPtToPdfPt(pdf, pdf, pageIndex);
    }

    /** PDF rect (top above bottom) to a display rect. */
    public RectF pdfRectToDisplay(RectF pdf, int pageIndex) {
        // A fresh rect is returned, so the caller's pdf rect is not changed.
        RectF out = new RectF();
        convertPdfRectToPageViewRect(pdf, out, pageIndex);
        convertPageViewRectToDisplayViewRect(out, out, pageIndex);
        return out;
    }

    /** Display rect to a PDF rect (top above bottom). */
    public RectF displayRectToPdf(RectF display, int pageIndex) {
        RectF out = new RectF();
        convertDisplayViewRectToPageViewRect(display, out, pageIndex);
        convertPageViewRectToPdfRect(out, out, pageIndex);
        return out;
    }

    /** Page view to PDF (inverse: toDevice). */
    public void toPage(RectF src, RectF dst, int pageIndex) {
        convertPageViewRectToPdfRect(src, dst, pageIndex);
    }

    /** PDF to page view (inverse: toPage). */
    public void toDevice(RectF src, RectF dst, int pageIndex) {
        convertPdfRectToPageViewRect(src, dst, pageIndex);
    }

    /** Page view to PDF (inverse: toDevicePoint). */
    public void toPagePoint(PointF src, PointF dst, int pageIndex) {
        convertPageViewPtToPdfPt(src, dst, pageIndex);
    }

    /** PDF to page view (inverse: toPagePoint). */
    public void toDevicePoint(PointF src, PointF dst, int pageIndex) {
        convertPdfPtToPageViewPt(src, dst, pageIndex);
    }

    /** Page view to display (inverse: toViewPoint). */
    public void toDisplayPoint(PointF src, PointF dst, int pageIndex) {
        convertPageViewPtToDisplayViewPt(src, dst, pageIndex);
    }

    /** Display to page view (inverse: toDisplayPoint). */
    public void toViewPoint(PointF src, PointF dst, int pageIndex) {
        convertDisplayViewPtToPageViewPt(src, dst, pageIndex);
    }

    /** Display to page view (inverse: finishPoint). */
    public void snapPoint(PointF src, PointF dst, int pageIndex) {
        convertDisplayViewPtToPageViewPt(src, dst, pageIndex);
    }

    /** Page view to display (inverse: snapPoint). */
    public void finishPoint(PointF src, PointF dst, int pageIndex) {
        convertPageViewPtToDisplayViewPt(src, dst, pageIndex);
    }

    /** PDF to page view (inverse: convertPointToPdf). */
    public void convertPointToPage(PointF src, PointF dst, int pageIndex) {
        convertPdfPtToPageViewPt(src, dst, pageIndex);
    }

    /** Page view to PDF (inverse: convertPointToPage). */
    public void convertPointToPdf(PointF src, PointF dst, int pageIndex) {
        convertPageViewPtToPdfPt(src, dst, pageIndex);
    }

    /** Display to page view (inverse: convertPointToScreen). */
    public void convertPointToView(PointF src, PointF dst, int pageIndex) {
        convertDisplayViewPtToPageViewPt(src, dst, pageIndex);
    }

    /** Page view to display (inverse: convertPointToView). */
    public void convertPointToScreen(PointF src, PointF dst, int pageIndex) {
        convertPageViewPtToDisplayViewPt(src, dst, pageIndex);
    }

    /** Page view to PDF (inverse: convertRectToView). */
    public void convertRectToPdf(RectF src, RectF dst, int pageIndex) {
        convertPageViewRectToPdfRect(src, dst, pageIndex);
    }

    /** PDF to page view (inverse: convertRectToPdf). */
    public void convertRectToView(RectF src, RectF dst, int pageIndex) {
        convertPdfRectToPageViewRect(src, dst, pageIndex);
    }

    /** PDF to page view. */
    public void convertRectToPage(RectF src, RectF dst, int pageIndex) {
        convertPdfRectToPageViewRect(src, dst, pageIndex);
    }

    /** Page view to display. */
    public void convertRectToScreen(RectF src, RectF dst, int pageIndex) {
        convertPageViewRectToDisplayViewRect(src, dst, pageIndex);
    }

    // ---- listeners, handlers, modules ----

    public void setReaderListener(ReaderListener listener) {
        readerListener = listener;
    }

    public void setTapListener(TapGestureListener listener) {
        tapListener = listener;
    }

    public void setTapGestureListener(TapGestureListener listener) {
        tapListener = listener;
    }

    public void setGestureListener(TapGestureListener listener) {
        tapListener = listener;
    }

    public void addPageChangeListener(PageChangeListener listener) {
        if (listener != null && !pageChangeListeners.contains(listener)) {
            pageChangeListeners.add(listener);
        }
    }

    /** A {@link PageHandler}; an {@link IconProvider} gives the resource icons. */
    public void addHandler(Object handler) {
        // One object may be both a PageHandler and an IconProvider; a repeated handler is not
        // added twice, and a new IconProvider replaces the old one.
        if (handler instanceof PageHandler && !handlers.contains(handler)) {
            handlers.add((PageHandler) handler);
        }
        if (handler instanceof IconProvider) {
            iconProvider = (IconProvider) handler;
            invalidate();
        }
    }

    public void enableModule(String name) {
        // Names are matched exactly; the only one this view reads is "Page Navigation Module".
        modules.add(name);
    }

    public boolean isModuleEnabled(String name) {
        return modules.contains(name);
    }

    public void setContentFilter(final ContentFilter filter) {
        // may be called from a worker thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set on the main thread, so onDraw reads the filter only on the thread that
                // changes it.
                contentFilter = filter;
                invalidate();
            }
        });
    }

    // ---- search (the stand-in document has no text: a search finds nothing) ----

    public void setSearchCancelListener(SearchCancelListener listener) {
        addSearchCancelListener(listener);
    }

    public void addSearchCancelListener(SearchCancelListener listener) {
        if (listener != null && !searchCancelListeners.contains(listener)) {
            searchCancelListeners.add(listener);
        }
    }

    /** Ends the search and tells the search listeners. */
    public void cancelSearch() {
        // Copied and cleared before notifying, so each listener hears onSearchCancel once and one
        // that re-registers during the call stays for the next search.
        List<SearchCancelListener> listeners = new ArrayList<>(searchCancelListeners);
        searchCancelListeners.clear();
        for (SearchCancelListener l : listeners) {
            l.onSearchCancel();
        }
    }

    public void clearSearch() {
        // Drops the listeners without calling them.
        searchCancelListeners.clear();
        invalidate();
    }

    // ---- tools ----

    public void setCurrentTool(ToolType tool) {
        currentTool = tool;
        // The selection is dropped because dragging and annotation hits are not used while a
        // drawing tool is active.
        selectedAnnot = null;
        invalidate();
    }

    public void setToolType(ToolType tool) {
        setCurrentTool(tool);
    }

    public ToolType getCurrentTool() {
        return currentTool;
    }

    public ToolHandler getToolHandler(ToolType tool) {
        return toolHandlers.get(tool);
    }

    /** Makes the tool of handler current; null leaves the current tool. */
    public void setToolHandler(ToolHandler handler) {
        ToolType tool = null;
        for (Map.Entry<ToolType, ToolHandler> e : toolHandlers.entrySet()) {
            // Compared by identity; a handler not among the three built here leaves tool mode by
            // setting null.
            if (e.getValue() == handler) {
                tool = e.getKey();
            }
        }
        setCurrentTool(tool);
    }

    public void exitTool() {
        // The stroke in progress is discarded without being added to marks.
        drawing = null;
        setCurrentTool(null);
    }

    public void resetEmpty() {
        exitTool();
    }

    public void reset() {
        exitTool();
    }

    // ---- resource annotations ----

    /** Adds the resource annotations; those without a position are skipped. */
    public void addAnnots(List<AnnotData> annots) {
        for (AnnotData data : annots) {
            // toRectF returning null means the data has no position, and that entry is skipped.
            RectF rect = TreePosition.toRectF(data.getTreePos());
            if (rect != null) {
                putAnnot(data, rect);
            }
        }
        invalidate();
    }

    public void loadAnnots(List<AnnotData> annots) {
        addAnnots(annots);
    }

    /** Adds a resource annotation centred on a display point of a page. */
    public AnnotData addAnnot(int pageIndex, PointF point, String content, int type) {
        // Returns null when no document is open or the page index is out of range.
        if (getDoc() == null || pageIndex < 0 || pageIndex >= getPageCount()) {
            return null;
        }
        PointF pdf = new PointF();
        displayToPdf(point, pdf, pageIndex);
        float w, h;
        try {
            PDFPage page = getPdfPage(pageIndex);
            w = page.getWidth();
            h = page.getHeight();
        } catch (PDFException e) {
            return null;
        }
        float half = ICON_SIZE / 2;
        // Clamps the centre so the icon stays inside the page: on a 612-point-wide page with half
        // 14, pdf.x 5 becomes 14, giving left 0 and right 28; y is clamped the same way against
        // the height.
        float x = Math.max(half, Math.min(w - half, pdf.x));
        float y = Math.max(half, Math.min(h - half, pdf.y));
        // Built top above bottom, matching the PDF y-up layout used by the other rects.
        RectF rect = new RectF(x - half, y + half, x + half, y - half);
        AnnotData data = new AnnotData(TreePosition.fromRect(rect), pageIndex, content, null, type);
        putAnnot(data, rect);
        invalidate();
        return data;
    }

    public AnnotData createAnnot(int pageIndex, PointF point, String content, int type) {
        return addAnnot(pageIndex, point, content, type);
    }

    /** Adds a resource annotation at a display point of the page under it (or the current page). */
    public AnnotData addAnnotAt(PointF point, String content, int type) {
        int page = hitTestPage(point);
        // Off the page the current page is used, and the point is still converted against that
        // page.
        return addAnnot(page < 0 ? getCurrentPage() : page, point, content, type);
    }

    public AnnotData createAnnot(PointF point, String content, int type) {
        return addAnnotAt(point, content, type);
    }

    private Annot putAnnot(AnnotData data, RectF rect) {
        // Returns null for no document or a page index out of range, so callers must accept a null
        // annotation.
        if (getDoc() == null || data.getPageIndex() < 0 || data.getPageIndex() >= getPageCount()) {
            return null;
        }
        try {
            // The smaller y goes second and the larger fourth, so a rect in either vertical
            // orientation yields the same annotation rect.
            Annot annot = getPdfPage(data.getPageIndex()).addAnnot(AnnotType.Screen.getValue(),
                    new com.zaltero.sdk.common.fxcrt.RectF(rect.left, Math.min(rect.top, rect.bottom), rect.right, Math.max(rect.top, rect.bottom)));
            annot.setContent(data.getContent());
            // The new Annot becomes the key; callers keep the returned one, for example to select
            // it after a drag.
            resourceAnnots.put(annot, data);
            return annot;
        } catch (PDFException e) {
            Log.e(TAG, "cannot add annotation", e);
            return null;
        }
    }

    /** Removes a resource annotation from its page. */
    public void removeAnnot(Annot annot) {
        // Removed from both maps first; the page annotation itself is removed only when it was a
        // resource annotation.
        AnnotData data = resourceAnnots.remove(annot);
        documentAnnots.remove(annot);
        if (data != null) {
            try {
                getPdfPage(data.getPageIndex()).removeAnnot(annot);
            } catch (PDFException e) {
                Log.e(TAG, "cannot remove annotation", e);
            }
        }
        if (selectedAnnot == annot) {
            selectedAnnot = null;
        }
        invalidate();
    }

    /** True for the document's own annotations (the book's resources), false for the ones added. */
    public boolean isDocumentAnnot(Annot annot) {
        return documentAnnots.contains(annot);
    }

    public AnnotData getAnnotData(Annot annot) {
        return resourceAnnots.get(annot);
    }

    /** The resource annotations on a page. */
    private List<Annot> getAnnots(int pageIndex) {
        List<Annot> out = new ArrayList<>();
        // Linear scan in insertion order; annotations of other pages are skipped.
        for (Map.Entry<Annot, AnnotData> e : resourceAnnots.entrySet()) {
            if (e.getValue().getPageIndex() == pageIndex) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** The annotation's rect in PDF space (top above bottom). */
    public RectF getAnnotRect(Annot annot) {
        try {
            com.zaltero.sdk.common.fxcrt.RectF r = annot.getRect();
            // Copies the SDK rect field by field; null on a PDFException.
            return new RectF(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
        } catch (PDFException e) {
            return null;
        }
    }

    /** The visible resource annotation under a display point, or null. */
    public Annot findAnnotAt(int pageIndex, PointF point) {
        // -1 is what hitTestPage returns for a point off the page.
        if (pageIndex < 0) {
            return null;
        }
        List<Annot> annots = getAnnots(pageIndex);
        // Backwards, so the annotation drawn last, on top, is the one hit.
        for (int i = annots.size() - 1; i >= 0; i--) {
            Annot a = annots.get(i);
            if (isShown(a) && pdfRectToDisplay(getAnnotRect(a), pageIndex).contains(point.x, point.y)) {
                return a;
            }
        }
        return null;
    }

    private boolean isShown(Annot annot) {
        // Annotations from the file obey documentAnnotsVisible; those added later obey
        // annotsVisible.
        if (!(documentAnnots.contains(annot) ? documentAnnotsVisible : annotsVisible)) {
            return false;
        }
        AnnotData data = resourceAnnots.get(annot);
        // Annotations that are not resource annotations are never shown by this view.
        if (data == null) {
            return false;
        }
        // Every handler must accept the content; one refusal hides it.
        for (PageHandler h : handlers) {
            if (!h.isAnnotVisible(this, data.getContent())) {
                return false;
            }
        }
        return true;
    }

    public void setSelectedAnnot(Annot annot) {
        selectedAnnot = annot;
        invalidate();
    }

    /** Selects an annotation (null clears the selection). */
    public void setListener(Annot annot) {
        setSelectedAnnot(annot);
    }

    /** Shows or hides all resource annotations. */
    public void setAnnotsVisible(boolean visible) {
        setAnnotVisible(visible, visible);
    }

    public void setAnnotVisible(boolean visible) {
        setAnnotsVisible(visible);
    }

    /**
     * Shows or hides the resource annotations; the document's own (the book's resources) are shown
     * only when the book's resources are enabled too.
     */
    public void setAnnotVisible(boolean visible, boolean resourcesEnabled) {
        annotsVisible = visible;
        // The file's annotations need both flags: (true, false) shows added annotations and hides
        // the file's own.
        documentAnnotsVisible = visible && resourcesEnabled;
        // A selection that has just become hidden is dropped so it cannot be dragged or outlined.
        if (selectedAnnot != null && !isShown(selectedAnnot)) {
            selectedAnnot = null;
        }
        invalidate();
    }

    public void applyAnnotVisibility(boolean visible, boolean resourcesEnabled) {
        setAnnotVisible(visible, resourcesEnabled);
    }


    // ---- markup (FDF) ----

    /** Adds the markup of an FDF file (none when it does not exist). */
    public void addFdfDocument(FdfDocument fdf) {
        try {
            for (FdfDocument.Mark m : fdf.read()) {
                // Marks for pages outside the document are dropped; the rest are appended to the
                // marks already present, and dirty is not set.
                if (m.page >= 0 && m.page < getPageCount()) {
                    marks.add(m);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + fdf.getPath(), e);
        }
        invalidate();
    }

    /** Writes the markup, less the annotation types named, to an FDF file. */
    public void saveAnnotations(String path, int... excludedTypes) {
        List<FdfDocument.Mark> out = new ArrayList<>();
        for (FdfDocument.Mark m : marks) {
            // Maps the subtype to an annotation type value; any subtype other than ink or line
            // counts as squiggly.
            int type = FdfDocument.INK.equals(m.subtype) ? AnnotType.Ink.getValue()
                    : FdfDocument.LINE.equals(m.subtype) ? AnnotType.Line.getValue() : AnnotType.Squiggly.getValue();
            boolean excluded = false;
            // saveAnnotations(path, Ink value) writes only the line and squiggly marks; excluded
            // marks stay in memory.
            for (int t : excludedTypes) {
                excluded |= t == type;
            }
            if (!excluded) {
                out.add(m);
            }
        }
        try {
            new FdfDocument(path).write(out);
            // Cleared only when the write succeeds, so a failed save leaves the view marked as
            // changed.
            dirty = false;
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + path, e);
        }
    }

    public void exportAnnots(String path, int... excludedTypes) {
        saveAnnotations(path, excludedTypes);
    }

    public List<FdfDocument.Mark> getMarks(int pageIndex) {
        List<FdfDocument.Mark> out = new ArrayList<>();
        for (FdfDocument.Mark m : marks) {
            // Filters the committed marks; the stroke in progress is not included.
            if (m.page == pageIndex) {
                out.add(m);
            }
        }
        return out;
    }

    /** True when markup was drawn or erased since the document was opened or last saved. */
    public boolean isDirty() {
        return dirty;
    }

    public boolean isModified() {
        return dirty;
    }

    // ---- leaving ----

    /**
     * Back: leaves the tool or the selection first; else the listeners hear onDocumentWillSave
     * and onDocumentSaved and the reader listener is asked to close the reader.
     */
    public void handleBack() {
        // Back steps out one level at a time: first the tool, then the selection, and only then
        // the save notifications and closing.
        if (currentTool != null) {
            exitTool();
            return;
        }
        if (selectedAnnot != null) {
            setSelectedAnnot(null);
            return;
        }
        for (PdfEventListener l : new ArrayList<>(pdfEventListeners)) {
            l.onDocumentWillSave(true);
        }
        for (PdfEventListener l : new ArrayList<>(pdfEventListeners)) {
            l.onDocumentSaved(source, "0");
        }
        if (readerListener != null) {
            readerListener.closeReader();
        }
    }

    public void exitReader() {
        handleBack();
    }

    public boolean handleKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // Only the first back event counts; held-key repeats and other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return false;
    }

    /** Dismisses the dialogs the reader has open. */
    public void dismissDialogs() {
        // Iterates a copy, since dismissing may trigger callbacks while the list is being walked.
        for (Dialog d : new ArrayList<>(dialogs)) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        dialogs.clear();
    }

    /** Shows a dialog that belongs to the reader (dismissDialogs closes it). */
    public void showDialog(Dialog dialog) {
        // Tracked before showing so dismissDialogs can close it.
        dialogs.add(dialog);
        dialog.show();
    }

    public void refresh() {
        invalidate();
    }

    public void redraw() {
        invalidate();
    }

    public void refreshAnnots() {
        invalidate();
    }

    // ---- touch ----

    private boolean dispatchTap(MotionEvent e) {
        PointF point = new PointF(e.getX(), e.getY());
        // -1 when the tap is off the page; handlers still get the tap with that index.
        int page = hitTestPage(point);
        // No annotation is hit while a tool is set; only the Note tool reaches gestures with a
        // tool set.
        Annot hit = currentTool == null ? findAnnotAt(page, point) : null;
        for (PageHandler h : new ArrayList<>(handlers)) {
            if (h.onTap(this, page, point, hit)) {
                return true;
            }
        }
        // A tap no handler took clears the selection before the tap listener is asked.
        if (selectedAnnot != null) {
            setSelectedAnnot(null);
        }
        return tapListener != null && tapListener.onSingleTapConfirmed(e);
    }

    private void dispatchLongPress(PointF point) {
        // Long presses are ignored while any tool, including Note, is set.
        if (currentTool != null) {
            return;
        }
        int page = hitTestPage(point);
        Annot hit = findAnnotAt(page, point);
        for (PageHandler h : new ArrayList<>(handlers)) {
            if (h.onLongPress(this, page, point, hit)) {
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every tool except Note draws; Note falls through to the selection drag and the gestures.
        if (currentTool != null && currentTool != ToolType.Note) {
            drawWithTool(e);
            return true;
        }
        // The drag gets the event first; when it declines, the same event still goes to the
        // gestures.
        if (selectedAnnot != null && dragAnnot(e)) {
            return true;
        }
        gestures.onTouchEvent(e);
        // Claims every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Drags the selected resource annotation: a touch that starts on it and moves further than the
     * touch slop moves it; a touch that does not move is left to the gestures (tap, long press).
     */
    private boolean dragAnnot(MotionEvent e) {
        AnnotData data = resourceAnnots.get(selectedAnnot);
        if (data == null) {
            return false;
        }
        int page = data.getPageIndex();
        PointF p = new PointF(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is recorded only when it lands inside the annotation's shown rect, and
                // returns false so the gestures also see it.
                RectF shown = pdfRectToDisplay(getAnnotRect(selectedAnnot), page);
                dragStart = shown.contains(p.x, p.y) ? p : null;
                draggingAnnot = false;
                dragRect = shown;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragStart == null) {
                    return false;
                }
                if (!draggingAnnot) {
                    // Below the slop the touch is still a possible tap or long press.
                    if (Math.hypot(p.x - dragStart.x, p.y - dragStart.y) <= touchSlop) {
                        return false;
                    }
                    draggingAnnot = true;
                    // A cancel sent to the detector stops the touch from also being taken as a tap
                    // or long press once it becomes a drag.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    gestures.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Moves the rect by the finger's step since the last point.
                dragRect.offset(p.x - dragStart.x, p.y - dragStart.y);
                dragStart = p;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch that never became a drag is left to the gestures.
                if (!draggingAnnot) {
                    dragStart = null;
                    return false;
                }
                draggingAnnot = false;
                dragRect.offset(p.x - dragStart.x, p.y - dragStart.y);
                dragStart = null;
                Rect bounds = getPageViewRect(page);
                // Pushes the rect back inside the page: page left 0 right 500, rect left -20 right
                // 30 gives dx = 20 + 0, so the rect becomes 0 to 50.
                dragRect.offset(Math.max(0, bounds.left - dragRect.left) + Math.min(0, bounds.right - dragRect.right),
                        Math.max(0, bounds.top - dragRect.top) + Math.min(0, bounds.bottom - dragRect.bottom));
                RectF pdf = displayRectToPdf(dragRect, page);
                // Normalised to top above bottom, the same form the other PDF rects use.
                RectF pos = new RectF(pdf.left, Math.max(pdf.top, pdf.bottom), pdf.right, Math.min(pdf.top, pdf.bottom));
                dragRect = null;
                Annot old = selectedAnnot;
                // The move replaces the annotation: the old one is removed, a new one is added
                // with the same content and type, selected, and reported to every handler.
                removeAnnot(old);
                Annot moved = putAnnot(new AnnotData(TreePosition.fromRect(pos), page, data.getContent(), null, data.getType()), pos);
                setSelectedAnnot(moved);
                for (PageHandler h : new ArrayList<>(handlers)) {
                    h.onAnnotMoved(this, moved, pos);
                }
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only while a drag is in
                // progress.
                return draggingAnnot;
        }
    }

    private void drawWithTool(MotionEvent e) {
        PointF p = new PointF(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The stroke belongs to the page under the down point for the whole gesture.
                drawingPage = hitTestPage(p);
                drawing = null;
                if (drawingPage < 0) {
                    return;
                }
                // The eraser builds no mark; it removes marks near each point it visits.
                if (currentTool == ToolType.Eraser) {
                    lastErase = null;
                    erase(p);
                    return;
                }
                drawing = newMark(currentTool, drawingPage);
                addPoint(drawing, p, false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawingPage < 0) {
                    return;
                }
                if (currentTool == ToolType.Eraser) {
                    erase(p);
                } else if (drawing != null) {
                    // Ink appends each point; line and squiggly keep their start and move their
                    // end.
                    addPoint(drawing, p, currentTool != ToolType.Ink);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentTool == ToolType.Eraser && drawingPage >= 0) {
                    erase(p);
                }
                if (drawing != null) {
                    addPoint(drawing, p, currentTool != ToolType.Ink);
                    // A mark is committed only with at least two points, four floats.
                    if (drawing.points.length >= 4) {
                        marks.add(drawing);
                        dirty = true;
                    }
                }
                drawing = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch drops the stroke without committing it.
                drawing = null;
                break;
            default:
                break;
        }
        // Redraws on every event so the stroke or erasure shows as it happens.
        invalidate();
    }

    private FdfDocument.Mark newMark(ToolType tool, int page) {
        FdfDocument.Mark m = new FdfDocument.Mark();
        m.page = page;
        // Style is copied from the tool handler when the stroke starts; later changes to the
        // handler do not alter committed marks.
        if (tool == ToolType.Ink) {
            InkToolHandler h = (InkToolHandler) toolHandlers.get(ToolType.Ink);
            m.subtype = FdfDocument.INK;
            m.color = h.getColor();
            m.opacity = h.getOpacity();
            m.width = h.getThickness();
        } else if (tool == ToolType.Line) {
            LineToolHandler h = (LineToolHandler) toolHandlers.get(ToolType.Line);
            m.subtype = FdfDocument.LINE;
            m.color = h.getColor();
            m.width = h.getThickness();
        } else {
            SquigglyToolHandler h = (SquigglyToolHandler) toolHandlers.get(ToolType.Squiggly);
            m.subtype = FdfDocument.SQUIGGLY;
            m.color = h.getColor();
            m.opacity = h.getOpacity();
            m.width = 1.5f;
        }
        return m;
    }

    /** Adds a display point (as PDF) to a mark; a line or squiggly keeps its start and moves its end. */
    private void addPoint(FdfDocument.Mark m, PointF display, boolean replaceEnd) {
        PointF pdf = new PointF();
        // Stored in PDF coordinates so marks keep their place on the page across zoom and scroll.
        displayToPdf(display, pdf, m.page);
        float[] p = m.points;
        float[] q;
        // For a line [x0,y0,x1,y1] the end is replaced in a copy of the array; [x0,y0] becomes
        // [x0,y0,x,y]; for ink, [x0,y0] grows to [x0,y0,x,y].
        if (replaceEnd && p.length >= 4) {
            q = p.clone();
        } else if (replaceEnd && p.length == 2) {
            q = new float[]{p[0], p[1], 0, 0};
        } else {
            q = new float[p.length + 2];
            System.arraycopy(p, 0, q, 0, p.length);
        }
        q[q.length - 2] = pdf.x;
        q[q.length - 1] = pdf.y;
        m.points = q;
    }

    /** Erases the strokes the eraser passed over since its last point. */
    private void erase(PointF display) {
        // On the first call from and display are the same point, so only that point is tested.
        PointF from = lastErase == null ? display : lastErase;
        lastErase = display;
        // Samples the path every half radius, 8 pixels: a 40-pixel move gives 5 steps and tests 6
        // points at 0, 8, ..., 40.
        int steps = (int) Math.max(1, Math.hypot(display.x - from.x, display.y - from.y) / (ERASE_RADIUS / 2));
        for (int i = 0; i <= steps; i++) {
            PointF at = new PointF(from.x + (display.x - from.x) * i / steps, from.y + (display.y - from.y) * i / steps);
            Iterator<FdfDocument.Mark> it = marks.iterator();
            while (it.hasNext()) {
                FdfDocument.Mark m = it.next();
                // Only marks on the page where the eraser touch started are removed, through the
                // iterator so the loop can continue.
                if (m.page == drawingPage && near(m, at)) {
                    it.remove();
                    dirty = true;
                }
            }
        }
    }

    private boolean near(FdfDocument.Mark m, PointF display) {
        PointF a = new PointF();
        PointF b = new PointF();
        // Tests each segment in display space; a mark with a single point has no segment and is
        // never erased.
        for (int k = 0; k + 3 < m.points.length; k += 2) {
            pdfToDisplay(new PointF(m.points[k], m.points[k + 1]), a, m.page);
            pdfToDisplay(new PointF(m.points[k + 2], m.points[k + 3]), b, m.page);
            if (distance(display, a, b) <= ERASE_RADIUS) {
                return true;
            }
        }
        return false;
    }

    private static float distance(PointF p, PointF a, PointF b) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float len = dx * dx + dy * dy;
        // Projects p onto the segment with t clamped to 0..1; a zero-length segment uses a.
        // p(5,5), a(0,0), b(10,0) gives t 0.5, nearest (5,0), distance 5.
        float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len));
        float x = a.x + t * dx - p.x, y = a.y + t * dy - p.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDoc() == null) {
            return;
        }
        int page = getCurrentPage();
        Rect pageRect = getPageViewRect(page);
        float scale;
        try {
            // Display pixels per PDF point, used for stroke widths: a 1224-pixel-wide page of 612
            // points gives 2.
            scale = pageRect.width() / getPdfPage(page).getWidth();
        } catch (PDFException e) {
            return;
        }
        // Marks are drawn first, then the stroke in progress, then icons, so icons lie on top.
        for (FdfDocument.Mark m : getMarks(page)) {
            drawMark(canvas, m, scale);
        }
        if (drawing != null && drawing.page == page) {
            drawMark(canvas, drawing, scale);
        }
        for (Annot a : getAnnots(page)) {
            if (!isShown(a)) {
                continue;
            }
            AnnotData data = resourceAnnots.get(a);
            // During a drag the selected icon follows dragRect instead of its stored rect.
            RectF r = a == selectedAnnot && draggingAnnot ? dragRect : pdfRectToDisplay(getAnnotRect(a), page);
            Bitmap icon = iconProvider == null ? null : iconProvider.getDefaultTypeIcon(data.getType());
            // drawMark changes the alpha, so it is reset before each icon.
            paint.setAlpha(255);
            if (icon != null) {
                canvas.drawBitmap(icon, null, r, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
                canvas.drawRect(r, paint);
            }
            // Annotations whose content the filter accepts get an extra outline.
            if (contentFilter != null && contentFilter.accept(data.getContent())) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
                canvas.drawRect(r, paint);
            }
            // The selection outline is drawn 3 pixels outside the icon.
            if (a == selectedAnnot) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
                canvas.drawRect(r.left - 3, r.top - 3, r.right + 3, r.bottom + 3, paint);
            }
        }
    }

    private void drawMark(Canvas canvas, FdfDocument.Mark m, float scale) {
        // A mark without even one point draws nothing.
        if (m.points.length < 2) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(m.color);
        // Opacity runs 0 to 100 and is scaled to 0 to 255 after setColor: 100 gives 255, 50 gives
        // 128.
        paint.setAlpha(Math.round(m.opacity * 2.55f));
        // At least 1 pixel wide, so thin strokes stay visible when zoomed out.
        paint.setStrokeWidth(Math.max(1, m.width * scale));
        Path path = new Path();
        PointF d = new PointF();
        pdfToDisplay(new PointF(m.points[0], m.points[1]), d, m.page);
        path.moveTo(d.x, d.y);
        // A squiggly is drawn as a zigzag from start to end, with a wave of max(3, 3·scale)
        // pixels: at scale 2 the wave is 6, so a 60-pixel line gets 10 steps, each offset by ±3.
        if (FdfDocument.SQUIGGLY.equals(m.subtype) && m.points.length >= 4) {
            PointF end = new PointF();
            pdfToDisplay(new PointF(m.points[2], m.points[3]), end, m.page);
            float len = (float) Math.hypot(end.x - d.x, end.y - d.y);
            float wave = Math.max(3, 3 * scale);
            int steps = Math.max(1, (int) (len / wave));
            for (int i = 1; i <= steps; i++) {
                float t = i / (float) steps;
                float off = (i % 2 == 0 ? -wave : wave) / 2;
                path.lineTo(d.x + (end.x - d.x) * t, d.y + (end.y - d.y) * t + off);
            }
        } else {
            // Ink and line are drawn as a polyline through their points in order.
            for (int k = 2; k + 1 < m.points.length; k += 2) {
                pdfToDisplay(new PointF(m.points[k], m.points[k + 1]), d, m.page);
                path.lineTo(d.x, d.y);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dialogs the view owns are closed when it leaves its window, so none outlive it.
        dismissDialogs();
    }
}
