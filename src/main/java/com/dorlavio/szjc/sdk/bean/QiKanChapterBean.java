/*
 * Maps one periodical chapter: its id, the periodical's tb_id, a name, the indexes index_s and
 * index_e, and res_size. The indexes are kept as strings, so any numeric comparison needs them
 * parsed first; res_size is a long with only a getter.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * A chapter of a periodical (chapters.json).
 */
public class QiKanChapterBean {
    private String id;
    private String tb_id;
    private String name;
    private String index_s;
    private String index_e;
    private long res_size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTb_id() {
        return tb_id;
    }

    public void setTb_id(String tb_id) {
        this.tb_id = tb_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public long getRes_size() {
        return res_size;
    }
}
