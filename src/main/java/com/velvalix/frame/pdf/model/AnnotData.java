/*
 * Immutable; getTreePath falls back to treePos when no separate path was given, and getPageNum
 * gives the same zero-based index as getPageIndex.
 */
package com.velvalix.frame.pdf.model;

/**
 * A resource annotation on a page: its position (see TreePosition), page index, content (the
 * resource as JSON) and icon type code.
 */
public class AnnotData {
    /**
     * Text of a PDF-space rect, readable with TreePosition.toRectF; e.g.
     * "100.0,730.0,130.0,700.0".
     */
    private final String treePos;
    private final int pageIndex;
    private final String content;
    private final String treePath;
    /**
     * Icon type code handed to the icon provider; content read from a document file gets one from
     * its file extension, e.g. 7 for a picture.
     */
    private final int type;

    /**
     * @param treePath the position the annotation was placed at when it differs from treePos;
     *                 null means the same
     */
    public AnnotData(String treePos, int pageIndex, String content, String treePath, int type) {
        this.treePos = treePos;
        this.pageIndex = pageIndex;
        this.content = content;
        this.treePath = treePath;
        this.type = type;
    }

    public String getTreePos() {
        return treePos;
    }

    public String getTreePath() {
        return treePath == null ? treePos : treePath;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageNum() {
        return pageIndex;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
