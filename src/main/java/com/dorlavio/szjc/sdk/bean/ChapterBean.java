/*
 * Models one chapter both as JSON or table data and as a node of a chapter tree built on the
 * device. The Cursor constructor and fillValues map the same ten columns, using BookBean's str,
 * num and lng helpers. After loading, callers link nodes with setChilds and setParent; chooses and
 * unChoose then walk down through childs to set or clear is_choose and report the nodes touched,
 * so the caller can keep its own list of chosen chapters in step.
 */
package com.dorlavio.szjc.sdk.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chapter (section) of a book: the server's chapter JSON and a row of the chapter table. The tree
 * links (parent, childs) and the choice flag live only on the device.
 */
public class ChapterBean implements Serializable {
    private String id;
    private String name;
    private String tb_id;
    private String pid;
    private int level;
    private int download_status;
    private String index_s;
    private String index_e;
    private String is_chapter;
    private long zip_size;
    /**
     * Transient, so both Java serialisation and Gson skip it; a copy made that way, or a freshly
     * loaded row, has null childs until setChilds is called.
     */
    private transient List<ChapterBean> childs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTb_id() {
        return tb_id;
    }

    public void setTb_id(String tb_id) {
        this.tb_id = tb_id;
    }

    public String getPid() {
        return pid;
    }

    public int getLevel() {
        return level;
    }

    public int getDownload_status() {
        return download_status;
    }

    public void setDownload_status(int download_status) {
        this.download_status = download_status;
    }

    public String getIndex_s() {
        return index_s;
    }

    public void setIndex_s(String index_s) {
        this.index_s = index_s;
    }

    public String getIndex_e() {
        return index_e;
    }

    public void setIndex_e(String index_e) {
        this.index_e = index_e;
    }

    public String getIs_chapter() {
        return is_chapter;
    }

    public long getZip_size() {
        return zip_size;
    }

    public void setZip_size(long zip_size) {
        this.zip_size = zip_size;
    }

    public List<ChapterBean> getChilds() {
        return childs;
    }

    public void setChilds(List<ChapterBean> childs) {
        this.childs = childs;
    }

    /**
     * Also transient and never set by the constructors, so a node has no parent until a caller
     * links it.
     */
    private transient ChapterBean parent;
    public transient boolean is_choose;

    public ChapterBean() {
    }

    /** One row of the chapter table. */
    public ChapterBean(Cursor c) {
        id = BookBean.str(c, "section_id");
        name = BookBean.str(c, "section_name");
        tb_id = BookBean.str(c, "book_id");
        pid = BookBean.str(c, "pid");
        level = BookBean.num(c, "level");
        download_status = BookBean.num(c, "download_status");
        index_s = BookBean.str(c, "index_s");
        index_e = BookBean.str(c, "index_e");
        is_chapter = BookBean.str(c, "is_chapter");
        zip_size = BookBean.lng(c, "zip_size");
    }

    public void fillValues(ContentValues v) {
        v.put("section_id", id);
        v.put("section_name", name);
        v.put("book_id", tb_id);
        v.put("pid", pid);
        v.put("level", level);
        v.put("download_status", download_status);
        v.put("index_s", index_s);
        v.put("index_e", index_e);
        v.put("is_chapter", is_chapter);
        v.put("zip_size", zip_size);
    }

    public ChapterBean getParent() {
        return parent;
    }

    public void setParent(ChapterBean parent) {
        this.parent = parent;
    }

    /** A chapter can be picked for download while it is not downloaded yet. */
    public boolean canChoose() {
        return download_status != 1;
    }

    /**
     * Marks this chapter and every choosable chapter below it as chosen; returns the ones below
     * that were not chosen before.
     */
    public List<ChapterBean> chooses() {
        is_choose = true;
        List<ChapterBean> added = new ArrayList<>();
        if (childs != null) {
            for (ChapterBean child : childs) {
                // The test runs before the recursive call, which is why a child already chosen is
                // not reported again; a downloaded child is not reported but still gets is_choose
                // set by its own chooses call.
                if (child.canChoose() && !child.is_choose) added.add(child);
                // Example: a node with child A (status 0, not chosen) whose own child B has status
                // 1 returns [A], and the node, A and B all end with is_choose true.
                added.addAll(child.chooses());
            }
        }
        return added;
    }

    /** Clears the choice on this chapter and every chapter below it; returns the ones below. */
    public List<ChapterBean> unChoose() {
        is_choose = false;
        List<ChapterBean> removed = new ArrayList<>();
        if (childs != null) {
            for (ChapterBean child : childs) {
                // Every descendant is returned, including ones that were not chosen, so the result
                // can be longer than what chooses reported.
                removed.add(child);
                removed.addAll(child.unChoose());
            }
        }
        return removed;
    }
}
