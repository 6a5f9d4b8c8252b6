/*
 * Carries a resource in two shapes: as the server's JSON fields and as a row of the bookresource
 * table. The Cursor constructor reads 52 columns into fields, and fillValues writes the same 52
 * columns into a ContentValues, so a row that is read and written again keeps every column.
 * Several column names differ from the field names: id is resource_id, title is resource_name,
 * tb_id is book_id, ori_tree_pos is ctree_pos, ori_tree_code is section_id and file_path is
 * download_path. A new field must be added to both methods under the same column name, or it is
 * lost on the next write.
 */
package com.dorlavio.szjc.sdk.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A book resource or a user's own resource (note, photo, annotation file): the server's resource JSON
 * and a row of the bookresource table. resource_position 1 = only on this device, 3 = synced.
 */
public class ResourceBean {
    /**
     * Held as a string in both shapes; nothing here parses or checks it.
     */
    private String id;
    private String title;
    private String tb_id;
    private String ori_tree_pos;
    private String zylx;
    private String zylx_name;
    private String ori_tree_code;
    private String zxxkc;
    private String zxxkc_name;
    private String rkxd;
    private String rkxd_name;
    /**
     * nj, yhlx, resource_format_name, create_file_flag, range_type, groupids, ex_linkcolor,
     * ex_linksort, status_modify_time and file_md5 have no accessors here, yet both the Cursor
     * constructor and fillValues still copy them, so they survive a row round trip.
     */
    private String nj;
    private String nj_name;
    private String fascicule;
    private String fascicule_name;
    /**
     * The field, its accessors and its column all use the spelling loacl_path, so all three must
     * change together.
     */
    private String loacl_path;
    private String file_path;
    /**
     * An int read through BookBean.num; a bean whose value was never set keeps 0, and fillValues
     * then writes 0, not NULL.
     */
    private int resource_status;
    private String user_id;
    private String resource_type;
    private String resource_format;
    private String resource_format_name;
    /**
     * The only long column, read through BookBean.lng, so values above 2^31-1 survive the round
     * trip.
     */
    private long file_size;
    private String mtgslx;
    private String file_format;
    private String create_file_flag;
    private String range_type;
    private String groupids;
    private String ex_linkcolor;
    private String ex_linktype;
    private String ex_linksort;
    /**
     * Times are kept as strings and copied without any conversion or parsing.
     */
    private String status_modify_time;
    private String s_modify_time;
    /**
     * Reached through getResourcePosition and setResourcePosition, whose names differ from the
     * field, while the column keeps the name resource_position.
     */
    private String resource_position;
    private String file_md5;
    /**
     * Another int column; like resource_status it defaults to 0 and is never written as NULL.
     */
    private int s_state;
    private String ori_tree_name;
    private String year;
    private String dzwjlx;
    private String dzwjlx_name;
    private String ex_gallery;
    private String ex_turnpage;
    private String ex_zynrlx;
    private String ex_zynrlx_name;
    private String yhlx;
    private String s_create_time;
    private String s_creator_name;
    private String s_modifier;
    private String s_modifier_name;
    private String s_creator;
    private String pvt_biz_type;
    private String ex_rely;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTb_id() {
        return tb_id;
    }

    public void setTb_id(String tb_id) {
        this.tb_id = tb_id;
    }

    public String getOri_tree_pos() {
        return ori_tree_pos;
    }

    public void setOri_tree_pos(String ori_tree_pos) {
        this.ori_tree_pos = ori_tree_pos;
    }

    public void setZylx(String zylx) {
        this.zylx = zylx;
    }

    public void setZylx_name(String zylx_name) {
        this.zylx_name = zylx_name;
    }

    public String getOri_tree_code() {
        return ori_tree_code;
    }

    public void setOri_tree_code(String ori_tree_code) {
        this.ori_tree_code = ori_tree_code;
    }

    public String getZxxkc() {
        return zxxkc;
    }

    public String getZxxkc_name() {
        return zxxkc_name;
    }

    public String getRkxd() {
        return rkxd;
    }

    public void setRkxd(String rkxd) {
        this.rkxd = rkxd;
    }

    public String getRkxd_name() {
        return rkxd_name;
    }

    public void setRkxd_name(String rkxd_name) {
        this.rkxd_name = rkxd_name;
    }

    public String getNj_name() {
        return nj_name;
    }

    public String getFascicule() {
        return fascicule;
    }

    public void setFascicule(String fascicule) {
        this.fascicule = fascicule;
    }

    public String getFascicule_name() {
        return fascicule_name;
    }

    public void setFascicule_name(String fascicule_name) {
        this.fascicule_name = fascicule_name;
    }

    public String getLoacl_path() {
        return loacl_path;
    }

    public void setLoacl_path(String loacl_path) {
        this.loacl_path = loacl_path;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public int getResource_status() {
        return resource_status;
    }

    public void setResource_status(int resource_status) {
        this.resource_status = resource_status;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getResource_type() {
        return resource_type;
    }

    public void setResource_type(String resource_type) {
        this.resource_type = resource_type;
    }

    public void setResource_format(String resource_format) {
        this.resource_format = resource_format;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public void setMtgslx(String mtgslx) {
        this.mtgslx = mtgslx;
    }

    public String getFile_format() {
        return file_format;
    }

    public void setFile_format(String file_format) {
        this.file_format = file_format;
    }

    public String getEx_linktype() {
        return ex_linktype;
    }

    public String getS_modify_time() {
        return s_modify_time;
    }

    public void setS_modify_time(String s_modify_time) {
        this.s_modify_time = s_modify_time;
    }

    /**
     * Returns the stored string as it is, so callers compare position codes as text, not as
     * numbers.
     */
    public String getResourcePosition() {
        return resource_position;
    }

    public void setResourcePosition(String resource_position) {
        this.resource_position = resource_position;
    }

    public int getS_state() {
        return s_state;
    }

    public void setS_state(int s_state) {
        this.s_state = s_state;
    }

    public void setOri_tree_name(String ori_tree_name) {
        this.ori_tree_name = ori_tree_name;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setDzwjlx(String dzwjlx) {
        this.dzwjlx = dzwjlx;
    }

    public void setDzwjlx_name(String dzwjlx_name) {
        this.dzwjlx_name = dzwjlx_name;
    }

    public String getEx_gallery() {
        return ex_gallery;
    }

    public String getEx_turnpage() {
        return ex_turnpage;
    }

    public void setEx_turnpage(String ex_turnpage) {
        this.ex_turnpage = ex_turnpage;
    }

    public void setEx_zynrlx(String ex_zynrlx) {
        this.ex_zynrlx = ex_zynrlx;
    }

    public String getEx_zynrlx_name() {
        return ex_zynrlx_name;
    }

    public void setEx_zynrlx_name(String ex_zynrlx_name) {
        this.ex_zynrlx_name = ex_zynrlx_name;
    }

    public void setS_create_time(String s_create_time) {
        this.s_create_time = s_create_time;
    }

    public String getS_creator_name() {
        return s_creator_name;
    }

    public void setS_creator_name(String s_creator_name) {
        this.s_creator_name = s_creator_name;
    }

    public void setS_modifier(String s_modifier) {
        this.s_modifier = s_modifier;
    }

    public String getS_modifier_name() {
        return s_modifier_name;
    }

    public void setS_modifier_name(String s_modifier_name) {
        this.s_modifier_name = s_modifier_name;
    }

    public void setS_creator(String s_creator) {
        this.s_creator = s_creator;
    }

    public String getPvt_biz_type() {
        return pvt_biz_type;
    }

    public void setPvt_biz_type(String pvt_biz_type) {
        this.pvt_biz_type = pvt_biz_type;
    }

    public void setEx_rely(String ex_rely) {
        this.ex_rely = ex_rely;
    }

    /**
     * Leaves every string null and the three numbers 0 until they are set.
     */
    public ResourceBean() {
    }

    /** One row of the bookresource table. */
    public ResourceBean(Cursor c) {
        // Each field is taken by column name, so the order of the columns does not matter, but the
        // cursor must be on a row; str, num or lng is chosen to match the field's type.
        id = BookBean.str(c, "resource_id");
        title = BookBean.str(c, "resource_name");
        tb_id = BookBean.str(c, "book_id");
        ori_tree_pos = BookBean.str(c, "ctree_pos");
        zylx = BookBean.str(c, "zylx");
        zylx_name = BookBean.str(c, "zylx_name");
        ori_tree_code = BookBean.str(c, "section_id");
        zxxkc = BookBean.str(c, "zxxkc");
        zxxkc_name = BookBean.str(c, "zxxkc_name");
        rkxd = BookBean.str(c, "rkxd");
        rkxd_name = BookBean.str(c, "rkxd_name");
        nj = BookBean.str(c, "nj");
        nj_name = BookBean.str(c, "nj_name");
        fascicule = BookBean.str(c, "fascicule");
        fascicule_name = BookBean.str(c, "fascicule_name");
        loacl_path = BookBean.str(c, "loacl_path");
        file_path = BookBean.str(c, "download_path");
        // resource_status and s_state are the int columns and file_size is the long one; every
        // other column is read as a string.
        resource_status = BookBean.num(c, "resource_status");
        user_id = BookBean.str(c, "user_id");
        resource_type = BookBean.str(c, "resource_type");
        resource_format = BookBean.str(c, "resource_format");
        resource_format_name = BookBean.str(c, "resource_format_name");
        file_size = BookBean.lng(c, "file_size");
        mtgslx = BookBean.str(c, "mtgslx");
        file_format = BookBean.str(c, "file_format");
        create_file_flag = BookBean.str(c, "create_file_flag");
        range_type = BookBean.str(c, "range_type");
        groupids = BookBean.str(c, "groupids");
        ex_linkcolor = BookBean.str(c, "ex_linkcolor");
        ex_linktype = BookBean.str(c, "ex_linktype");
        ex_linksort = BookBean.str(c, "ex_linksort");
        status_modify_time = BookBean.str(c, "status_modify_time");
        s_modify_time = BookBean.str(c, "s_modify_time");
        // Read as a string like the rest; the position codes stay text.
        resource_position = BookBean.str(c, "resource_position");
        file_md5 = BookBean.str(c, "file_md5");
        s_state = BookBean.num(c, "s_state");
        ori_tree_name = BookBean.str(c, "ori_tree_name");
        year = BookBean.str(c, "year");
        dzwjlx = BookBean.str(c, "dzwjlx");
        dzwjlx_name = BookBean.str(c, "dzwjlx_name");
        ex_gallery = BookBean.str(c, "ex_gallery");
        // ex_turnpage and ex_gallery are copied as raw strings with no parsing; their contents are
        // left to callers.
        ex_turnpage = BookBean.str(c, "ex_turnpage");
        ex_zynrlx = BookBean.str(c, "ex_zynrlx");
        ex_zynrlx_name = BookBean.str(c, "ex_zynrlx_name");
        yhlx = BookBean.str(c, "yhlx");
        s_create_time = BookBean.str(c, "s_create_time");
        s_creator_name = BookBean.str(c, "s_creator_name");
        s_modifier = BookBean.str(c, "s_modifier");
        s_modifier_name = BookBean.str(c, "s_modifier_name");
        s_creator = BookBean.str(c, "s_creator");
        pvt_biz_type = BookBean.str(c, "pvt_biz_type");
        ex_rely = BookBean.str(c, "ex_rely");
    }

    /**
     * Adds the 52 columns to v under the same names the Cursor constructor reads. It never clears
     * v, so keys already in it stay, and a key with the same name is replaced, because
     * ContentValues keeps one value per key. The two ints and the long are put as numbers and
     * everything else as strings; a null field is put as a null value.
     */
    public void fillValues(ContentValues v) {
        // The id is just one more key here; whether an insert replaces or clashes with an existing
        // row depends on the caller's database call, not on this method.
        v.put("resource_id", id);
        v.put("resource_name", title);
        v.put("book_id", tb_id);
        v.put("ctree_pos", ori_tree_pos);
        v.put("zylx", zylx);
        v.put("zylx_name", zylx_name);
        v.put("section_id", ori_tree_code);
        v.put("zxxkc", zxxkc);
        v.put("zxxkc_name", zxxkc_name);
        v.put("rkxd", rkxd);
        v.put("rkxd_name", rkxd_name);
        v.put("nj", nj);
        v.put("nj_name", nj_name);
        v.put("fascicule", fascicule);
        v.put("fascicule_name", fascicule_name);
        v.put("loacl_path", loacl_path);
        // file_path is written under download_path to match the read of that column; changing only
        // one side would make the path vanish on the next load.
        v.put("download_path", file_path);
        v.put("resource_status", resource_status);
        v.put("user_id", user_id);
        v.put("resource_type", resource_type);
        v.put("resource_format", resource_format);
        v.put("resource_format_name", resource_format_name);
        v.put("file_size", file_size);
        v.put("mtgslx", mtgslx);
        v.put("file_format", file_format);
        v.put("create_file_flag", create_file_flag);
        v.put("range_type", range_type);
        v.put("groupids", groupids);
        v.put("ex_linkcolor", ex_linkcolor);
        v.put("ex_linktype", ex_linktype);
        v.put("ex_linksort", ex_linksort);
        v.put("status_modify_time", status_modify_time);
        v.put("s_modify_time", s_modify_time);
        v.put("resource_position", resource_position);
        v.put("file_md5", file_md5);
        v.put("s_state", s_state);
        v.put("ori_tree_name", ori_tree_name);
        v.put("year", year);
        v.put("dzwjlx", dzwjlx);
        v.put("dzwjlx_name", dzwjlx_name);
        v.put("ex_gallery", ex_gallery);
        v.put("ex_turnpage", ex_turnpage);
        v.put("ex_zynrlx", ex_zynrlx);
        v.put("ex_zynrlx_name", ex_zynrlx_name);
        v.put("yhlx", yhlx);
        v.put("s_create_time", s_create_time);
        v.put("s_creator_name", s_creator_name);
        v.put("s_modifier", s_modifier);
        v.put("s_modifier_name", s_modifier_name);
        v.put("s_creator", s_creator);
        v.put("pvt_biz_type", pvt_biz_type);
        // ex_rely is the last of the 52 keys; this count must match the constructor's 52 reads for
        // every field to round-trip.
        v.put("ex_rely", ex_rely);
    }
}
