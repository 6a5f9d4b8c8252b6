/*
 * Integer codes for a book row's book_type: 0 for a textbook, 1 for a periodical.
 */
package com.dorlavio.szjc.sdk.util;

/**
 * The book_type of a book row: textbooks are 0, periodicals 1 (the periodical shelf lists those).
 */
public class BookType {
    public static final int TEXTBOOK = 0;
    public static final int PERIODICAL = 1;
}
