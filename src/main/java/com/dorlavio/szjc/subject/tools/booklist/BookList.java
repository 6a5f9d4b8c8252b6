/*
 * Gson target for booklist.json: a list of items whose names filterBooks in UpdateDialog matches
 * against requested books.
 */
package com.dorlavio.szjc.subject.tools.booklist;

import java.util.List;

public class BookList {
    private List<BookItem> items;

    public List<BookItem> getItems() {
        return items;
    }

    public static class BookItem {
        private String name;

        public String getName() {
            return name;
        }
    }
}
