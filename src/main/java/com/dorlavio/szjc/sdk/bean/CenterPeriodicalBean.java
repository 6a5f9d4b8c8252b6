/*
 * Maps one periodical issue: its own id, the periodicalID of the periodical it belongs to, its
 * name, byte sizes, page range fields, issue date fields and last modifier. All values come from
 * JSON; the setters cover only id, name, the ex_ range fields and the modifier fields.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * A periodical issue of the periodical list (and of its book.json).
 */
public class CenterPeriodicalBean {
    private String id;
    private String periodicalID;
    private String name;
    private long book_size;
    private long res_zip_size;
    /**
     * ex_books, ex_booke and ex_pages are strings here while BookBean holds them as int, so
     * copying them across needs a parse that can fail on non-numeric text.
     */
    private String ex_books;
    private String ex_booke;
    private String ex_pages;
    /**
     * per_amount is the one numeric issue field; per_month, per_pub_date and per_year stay
     * strings.
     */
    private int per_amount;
    private String per_month;
    private String per_pub_date;
    private String per_year;
    private String s_modifier_name;
    private String s_modify_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPeriodicalID() {
        return periodicalID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBook_size() {
        return book_size;
    }

    public long getRes_zip_size() {
        return res_zip_size;
    }

    public String getEx_books() {
        return ex_books;
    }

    public void setEx_books(String ex_books) {
        this.ex_books = ex_books;
    }

    public String getEx_booke() {
        return ex_booke;
    }

    public void setEx_booke(String ex_booke) {
        this.ex_booke = ex_booke;
    }

    public String getEx_pages() {
        return ex_pages;
    }

    public void setEx_pages(String ex_pages) {
        this.ex_pages = ex_pages;
    }

    public int getPer_amount() {
        return per_amount;
    }

    public String getPer_month() {
        return per_month;
    }

    public String getPer_pub_date() {
        return per_pub_date;
    }

    public String getPer_year() {
        return per_year;
    }

    public String getS_modifier_name() {
        return s_modifier_name;
    }

    public void setS_modifier_name(String s_modifier_name) {
        this.s_modifier_name = s_modifier_name;
    }

    public String getS_modify_time() {
        return s_modify_time;
    }

    public void setS_modify_time(String s_modify_time) {
        this.s_modify_time = s_modify_time;
    }
}
