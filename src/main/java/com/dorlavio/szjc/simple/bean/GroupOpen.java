/*
 * Pairs a searchable id with a display value. toString returns only the value, so an ArrayAdapter
 * or any view that renders items through toString shows the value; a null value gives null.
 */
package com.dorlavio.szjc.simple.bean;

public class GroupOpen {

    private String searchableId;
    private String searchableValue;

    public void setSearchableId(String searchableId) {
        this.searchableId = searchableId;
    }

    public void setSearchableValue(String searchableValue) {
        this.searchableValue = searchableValue;
    }

    public String getSearchableId() {
        return searchableId;
    }

    public String getSearchableValue() {
        return searchableValue;
    }

    @Override
    public String toString() {
        return searchableValue;
    }
}
