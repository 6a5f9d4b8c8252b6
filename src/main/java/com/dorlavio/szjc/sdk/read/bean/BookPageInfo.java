/*
 * Mutable data holder: its public int fields start at 0, and nothing checks that they are in
 * order.
 */
package com.dorlavio.szjc.sdk.read.bean;

/**
 * The book's page numbering: the reader page where the body starts (startPage) and ends
 * (endPage), and the printed number of the first body page (minPageIndex).
 */
public class BookPageInfo {
    public int startPage;
    public int endPage;
    public int minPageIndex;
}
