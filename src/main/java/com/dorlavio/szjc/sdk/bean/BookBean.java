/*
 * Carries one book between three forms: the server's JSON, a Cursor row of the local textbook
 * table, and ContentValues for writing that table back. The Cursor constructor and fillBookData
 * name the same columns, so a book that is read and written again keeps those values, while
 * fillSimpleData writes only the four listing columns. Reads go through the static str, num and
 * lng helpers, which ChapterBean also uses, so an absent column never throws. A few fields
 * (res_size, the s_ names, ex_content_version, invide) have no column and are filled only from
 * JSON.
 */
package com.dorlavio.szjc.sdk.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A textbook or periodical: the server's textbook JSON and a row of the local textbook table.
 * isBookFinish and isUpdate are worked out on the device (chapters all downloaded, a newer version on the server).
 */
public class BookBean {
    private String id;
    private String name;
    private String cover_url;
    private long textbook_size_mobile;
    private long resource_size_mobile;
    private String zxxkc;
    private String zxxkc_name;
    private String rkxd;
    private String rkxd_name;
    private String nj;
    private String nj_name;
    private String fascicule;
    private String fascicule_name;
    /**
     * No getter: source, like local_path, last_read_page, last_read_time and ex_rely, is only
     * carried through the table by the Cursor constructor and fillBookData.
     */
    private String source;
    private String version;
    /**
     * Stored in and read from the download_status column as an int; a row with NULL there reads
     * back as 0.
     */
    private int download_status;
    private String local_path;
    private String download_path;
    private int last_read_page;
    private String last_read_time;
    private int ex_books;
    private int ex_booke;
    private int ex_pages;
    private String ex_rely;
    private String year;
    private String publication_time;
    private String sub_heading;
    private String series;
    private String ed;
    private String publisher;
    private int res_version;
    private int tb_version;
    private int book_type;
    /**
     * Not among the table columns, so a BookBean built from a Cursor always has 0 here.
     */
    private int res_size;
    private String s_modify_time;
    private String s_creator_name;
    private String s_modifier_name;
    /**
     * Only set by JSON parsing; neither the Cursor constructor nor fillBookData touches it, so a
     * book loaded from the table has null.
     */
    private String ex_content_version;
    /**
     * Has no setter or column, so it is false unless the JSON sets it.
     */
    private boolean invide;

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

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public long getTextbook_size_mobile() {
        return textbook_size_mobile;
    }

    public void setTextbook_size_mobile(long textbook_size_mobile) {
        this.textbook_size_mobile = textbook_size_mobile;
    }

    public long getResource_size_mobile() {
        return resource_size_mobile;
    }

    public void setResource_size_mobile(long resource_size_mobile) {
        this.resource_size_mobile = resource_size_mobile;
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

    public void setSource(String source) {
        this.source = source;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getDownload_status() {
        return download_status;
    }

    public void setDownload_status(int download_status) {
        this.download_status = download_status;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getDownload_path() {
        return download_path;
    }

    public void setDownload_path(String download_path) {
        this.download_path = download_path;
    }

    public int getEx_books() {
        return ex_books;
    }

    public void setEx_books(int ex_books) {
        this.ex_books = ex_books;
    }

    public int getEx_booke() {
        return ex_booke;
    }

    public void setEx_booke(int ex_booke) {
        this.ex_booke = ex_booke;
    }

    public int getEx_pages() {
        return ex_pages;
    }

    public void setEx_pages(int ex_pages) {
        this.ex_pages = ex_pages;
    }

    public void setEx_rely(String ex_rely) {
        this.ex_rely = ex_rely;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPublication_time() {
        return publication_time;
    }

    public void setPublication_time(String publication_time) {
        this.publication_time = publication_time;
    }

    public String getSub_heading() {
        return sub_heading;
    }

    public void setSub_heading(String sub_heading) {
        this.sub_heading = sub_heading;
    }

    public String getSeries() {
        return series;
    }

    public String getEd() {
        return ed;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public int getRes_version() {
        return res_version;
    }

    public void setRes_version(int res_version) {
        this.res_version = res_version;
    }

    public int getTb_version() {
        return tb_version;
    }

    public void setTb_version(int tb_version) {
        this.tb_version = tb_version;
    }

    public int getBook_type() {
        return book_type;
    }

    public void setBook_type(int book_type) {
        this.book_type = book_type;
    }

    public int getRes_size() {
        return res_size;
    }

    public String getS_modify_time() {
        return s_modify_time;
    }

    public void setS_modify_time(String s_modify_time) {
        this.s_modify_time = s_modify_time;
    }

    public String getS_creator_name() {
        return s_creator_name;
    }

    public void setS_creator_name(String s_creator_name) {
        this.s_creator_name = s_creator_name;
    }

    public String getS_modifier_name() {
        return s_modifier_name;
    }

    public void setS_modifier_name(String s_modifier_name) {
        this.s_modifier_name = s_modifier_name;
    }

    public String getEx_content_version() {
        return ex_content_version;
    }

    public boolean isInvide() {
        return invide;
    }

    /**
     * Both flags are transient, so Gson and Java serialisation skip them; they start false on
     * every new instance and are never stored in the table.
     */
    public transient boolean isBookFinish;
    public transient boolean isUpdate;

    /**
     * Declaring the Cursor constructor removes Java's implicit no-argument one, so this empty
     * constructor is what lets new BookBean() and JSON parsing create an instance with every field
     * at its default.
     */
    public BookBean() {
    }

    /** One row of the textbook table (column names as in TextbookDatabaseHelper). */
    public BookBean(Cursor c) {
        // Each value is looked up by column name rather than position, so the query may select any
        // subset of columns; any column it leaves out gives null or 0.
        id = str(c, "book_id");
        name = str(c, "book_name");
        cover_url = str(c, "cover_image_url");
        textbook_size_mobile = lng(c, "book_size");
        resource_size_mobile = lng(c, "resource_size");
        zxxkc = str(c, "zxxkc");
        zxxkc_name = str(c, "zxxkc_name");
        rkxd = str(c, "rkxd");
        rkxd_name = str(c, "rkxd_name");
        nj = str(c, "nj");
        nj_name = str(c, "nj_name");
        fascicule = str(c, "fascicule");
        fascicule_name = str(c, "fascicule_name");
        source = str(c, "source");
        version = str(c, "version");
        // num maps both a missing column and SQL NULL to 0, so a row with no download_status reads
        // the same as status 0.
        download_status = num(c, "download_status");
        local_path = str(c, "local_path");
        download_path = str(c, "download_path");
        last_read_page = num(c, "last_read_page");
        last_read_time = str(c, "last_read_time");
        ex_books = num(c, "ex_books");
        ex_booke = num(c, "ex_booke");
        ex_pages = num(c, "ex_pages");
        ex_rely = str(c, "ex_rely");
        year = str(c, "year");
        publication_time = str(c, "publication_time");
        sub_heading = str(c, "sub_heading");
        series = str(c, "series");
        ed = str(c, "ed");
        publisher = str(c, "publisher");
        res_version = num(c, "res_version");
        tb_version = num(c, "tb_version");
        book_type = num(c, "book_type");
    }

    /** Every textbook column. */
    public void fillBookData(ContentValues v) {
        // Writes the same column names the Cursor constructor reads, so reading a row and writing
        // it back keeps every stored field; a null String is put as a null value.
        v.put("book_id", id);
        v.put("book_name", name);
        v.put("cover_image_url", cover_url);
        v.put("book_size", textbook_size_mobile);
        v.put("resource_size", resource_size_mobile);
        v.put("zxxkc", zxxkc);
        v.put("zxxkc_name", zxxkc_name);
        v.put("rkxd", rkxd);
        v.put("rkxd_name", rkxd_name);
        v.put("nj", nj);
        v.put("nj_name", nj_name);
        v.put("fascicule", fascicule);
        v.put("fascicule_name", fascicule_name);
        v.put("source", source);
        v.put("version", version);
        v.put("download_status", download_status);
        v.put("local_path", local_path);
        v.put("download_path", download_path);
        v.put("last_read_page", last_read_page);
        v.put("last_read_time", last_read_time);
        v.put("ex_books", ex_books);
        v.put("ex_booke", ex_booke);
        v.put("ex_pages", ex_pages);
        v.put("ex_rely", ex_rely);
        v.put("year", year);
        v.put("publication_time", publication_time);
        v.put("sub_heading", sub_heading);
        v.put("series", series);
        v.put("ed", ed);
        v.put("publisher", publisher);
        v.put("res_version", res_version);
        v.put("tb_version", tb_version);
        v.put("book_type", book_type);
    }

    /** The identity and listing columns only. */
    public void fillSimpleData(ContentValues v) {
        // Every other column is left out of the values, so an update with them changes only id,
        // name, cover URL and status and keeps the rest of the row; an insert leaves the other
        // columns unset.
        v.put("book_id", id);
        v.put("book_name", name);
        v.put("cover_image_url", cover_url);
        v.put("download_status", download_status);
    }

    static String str(Cursor c, String col) {
        // getColumnIndex returns -1 for a column the query did not select, so such a column gives
        // null here instead of a failing getString call.
        int i = c.getColumnIndex(col);
        return i < 0 ? null : c.getString(i);
    }

    static int num(Cursor c, String col) {
        // Both an absent column and a SQL NULL give 0, so callers cannot tell them from a stored
        // 0; for example, a row whose ex_pages is NULL gives ex_pages 0.
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
    }

    static long lng(Cursor c, String col) {
        // Same rule as num but with getLong, used for the byte sizes book_size, resource_size and
        // zip_size, which are held as long.
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }
}
