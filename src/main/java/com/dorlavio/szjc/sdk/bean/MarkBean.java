/*
 * Maps bookmarks between rows of the mark table and plain fields. The Cursor constructor reads
 * each column by name and uses the integer helper only for file_name, the one numeric field.
 * compareTo orders bookmarks by that filename number, not by the page_num string, so sorting a
 * list puts them in numeric page order.
 */
package com.dorlavio.szjc.sdk.bean;

import android.database.Cursor;

/**
 * A bookmark: one page of one book for one user (soft-deleted through delflg).
 */
public class MarkBean implements Comparable<MarkBean> {
    private String id;
    private String mark_name;
    private String tb_id;
    private String page_num;
    private int filename;
    private String userid;
    private String last_modify_time;
    private String delflg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMark_name() {
        return mark_name;
    }

    public void setMark_name(String mark_name) {
        this.mark_name = mark_name;
    }

    public String getTb_id() {
        return tb_id;
    }

    public void setTb_id(String tb_id) {
        this.tb_id = tb_id;
    }

    public String getPage_num() {
        return page_num;
    }

    public void setPage_num(String page_num) {
        this.page_num = page_num;
    }

    public int getFilename() {
        return filename;
    }

    public void setFilename(int filename) {
        this.filename = filename;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getLast_modify_time() {
        return last_modify_time;
    }

    public void setLast_modify_time(String last_modify_time) {
        this.last_modify_time = last_modify_time;
    }

    public String getDelflg() {
        return delflg;
    }

    public void setDelflg(String delflg) {
        this.delflg = delflg;
    }

    public MarkBean() {
    }

    /** One row of the mark table. */
    public MarkBean(Cursor c) {
        // Several column names differ from the field names (mark_id, book_id, user_id, del_flag),
        // so renaming a column means changing it in this constructor.
        id = BookBean.str(c, "mark_id");
        mark_name = BookBean.str(c, "mark_name");
        tb_id = BookBean.str(c, "book_id");
        page_num = BookBean.str(c, "page_num");
        // Read as an int because it is the sort key that compareTo uses.
        filename = BookBean.num(c, "file_name");
        userid = BookBean.str(c, "user_id");
        last_modify_time = BookBean.str(c, "last_modify_time");
        delflg = BookBean.str(c, "del_flag");
    }

    /** Bookmarks sort by page. */
    @Override
    public int compareTo(MarkBean other) {
        // Compares instead of subtracting, so extreme values cannot overflow; for example,
        // filename 3 against 7 gives -1 and 7 against 7 gives 0.
        return filename < other.filename ? -1 : filename == other.filename ? 0 : 1;
    }
}
