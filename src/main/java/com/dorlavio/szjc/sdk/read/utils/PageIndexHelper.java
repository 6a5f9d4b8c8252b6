package com.dorlavio.szjc.sdk.read.utils;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;

/**
 * Page index conversion and chapter lookup utilities.
 */
public class PageIndexHelper {

    /**
     * Shared static state. It must be set before any conversion here except toLocalPageIndex,
     * which handles null.
     */
    private static BookPageInfo pageInfo;

    /** Sets the book page info used for all index conversions */
    public static void setPageInfo(BookPageInfo info) {
        pageInfo = info;
    }

    /** Returns the book page info */
    public static BookPageInfo getPageInfo() {
        return pageInfo;
    }

    /** Converts a chapter ID to a PDF page index */
    public static int getChapterPageIndex(String chapterId) {
        ChapterBean chapter = BookDatabase.getInstance().getChapter(chapterId);
        int startPage = pageInfo.startPage;
        int minIndex = pageInfo.minPageIndex;
        int indexVal = Integer.parseInt(chapter.getIndex_s());
        if (indexVal >= 1000 && indexVal < 2000) {
            return (indexVal % 1000) - 1;
        }
        if (indexVal >= 3000) {
            return ((indexVal % 3000) - 1) + pageInfo.endPage;
        }
        return (Integer.parseInt(chapter.getIndex_s()) + startPage) - minIndex - 1;
    }

    /** Returns the chapter's page index without adding the start page offset */
    public static int getChapterPageIndexRaw(String chapterId) {
        ChapterBean chapter = BookDatabase.getInstance().getChapter(chapterId);
        int minIndex = pageInfo.minPageIndex;
        int indexVal = Integer.parseInt(chapter.getIndex_s());
        if (indexVal >= 1000 && indexVal < 2000) {
            return (indexVal % 1000) - 1;
        }
        if (indexVal >= 3000) {
            return ((indexVal % 3000) - 1) + pageInfo.endPage;
        }
        return (Integer.parseInt(chapter.getIndex_s()) - minIndex) - 1;
    }

    /** Returns the number of pages a chapter spans */
    public static int getChapterPageCount(String chapterId) {
        // Plain difference of the two indexes: index_s 5 and index_e 9 give 4.
        ChapterBean chapter = BookDatabase.getInstance().getChapter(chapterId);
        return Integer.parseInt(chapter.getIndex_e()) - Integer.parseInt(chapter.getIndex_s());
    }

    /** Returns the chapter of a book that contains the given PDF page index */
    public static ChapterBean getExtraChapter(String bookId, int pageIndex) {
        BookBean bookBean = BookDatabase.getInstance().getBook(bookId);
        if (bookBean == null) {
            return null;
        }
        int exBooks = bookBean.getEx_books();
        int exPages = bookBean.getEx_pages();
        int exBooke = bookBean.getEx_booke();
        int fakeIndex;
        // Rebuilds the encoded index from a PDF page. Example: page 0 gives 1001. For a body page,
        // pageIndex 12 with exBooks 10 and exPages 1 gives 3.
        if (pageIndex < exBooks) {
            fakeIndex = 1001 + pageIndex;
        } else if (pageIndex < exBooks || pageIndex > exBooke) {
            fakeIndex = 3000 + pageIndex - exBooke;
        } else {
            fakeIndex = (pageIndex - exBooks) + exPages;
        }
        return BookDatabase.getInstance().getLastChapterInRange(bookId, "" + fakeIndex);
    }
    /** Converts PDF page index to local page index */
    public static int toLocalPageIndex(int pageIndex) {
        // With no page info the index passes through unchanged. -1 means before startPage and -2
        // means after endPage.
        if (pageInfo == null) {
            return pageIndex;
        }
        if (pageIndex < pageInfo.startPage) {
            return -1;
        }
        if (pageIndex > pageInfo.endPage) {
            return -2;
        }
        return (pageIndex - pageInfo.startPage) + pageInfo.minPageIndex;
    }

    /** Converts page index to display string */
    public static String toPageIndexString(int pageIndex) {
        int localIndex;
        // Example: page 3 before startPage gives "1003". With endPage 200, page 203 gives "3003".
        if (pageIndex < pageInfo.startPage) {
            localIndex = pageIndex + 1000;
        } else if (pageIndex > pageInfo.endPage) {
            localIndex = 3000 + pageIndex - pageInfo.endPage;
        } else {
            localIndex = (pageIndex - pageInfo.startPage) + pageInfo.minPageIndex;
        }
        return "" + localIndex;
    }
}
