/*
 * Keeps one textbook's bookmarks in memory behind a singleton. loadMarks fills a map keyed by page
 * index, which the bean stores in its filename field. The edit methods change only those beans,
 * and save passes all of them to BookDatabase and then empties the manager. Deletion is a soft
 * flag, delflg "1" for deleted and "0" for active, so getMarks hides deleted marks while save
 * still writes them.
 */
package com.dorlavio.szjc.sdk.read.mark;

import android.annotation.SuppressLint;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.dorlavio.szjc.sdk.read.utils.PageIndexHelper;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.pdf.ReaderManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 书签管理器
 */
public class MarkManager {

    private static MarkManager instance;
    private BookPageInfo pageInfo;

    private List<MarkBean> marks = new ArrayList<>();
    /**
     * Working set keyed by page index; every read, edit and save goes through this map, while
     * marks only holds the last query result.
     */
    private HashMap<Integer, MarkBean> marksById = new HashMap<>();

    /**
     * Later calls return the same instance and replace its page info only when the argument is
     * non-null.
     */
    public static synchronized MarkManager getInstance(BookPageInfo pageInfo) {
        if (instance == null) {
            instance = new MarkManager(pageInfo);
        } else {
            if (pageInfo != null) {
                instance.pageInfo = pageInfo;
            }
        }
        return instance;
    }

    private MarkManager(BookPageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    /**
     * Map entries are overwritten but not removed first, so entries from an earlier book remain
     * unless clear or save ran in between.
     */
    public void loadMarks(String tbId) {
        marks = BookDatabase.getInstance().queryMarks(SessionManager.getInstance().getUserId(), tbId);
        for (int i = 0; i < marks.size(); i++) {
            marksById.put(marks.get(i).getFilename(), marks.get(i));
        }
    }

    /**
     * Finding a mark also stamps its modify time, even when it is deleted; an absent index returns
     * false.
     */
    public boolean isMarked(int index) {
        if (marksById.containsKey(index)) {

            marksById.get(index).setLast_modify_time(currentTime());

            if ("0".equals(marksById.get(index).getDelflg())) {
                return true;
            }
        }

        return false;
    }

    public void addOrUpdateMark(int index, String mark, String bookId) {
        if (marksById.containsKey(index)) {
            marksById.get(index).setDelflg("0");
            marksById.get(index).setMark_name(mark);
        } else {
            marksById.put(index, createMark(mark, bookId));
        }
    }

    public void deleteMark(int index) {
        // The index must already be in the map; otherwise get returns null and this line throws
        // NullPointerException.
        marksById.get(index).setDelflg("1");
    }

    public void save() {
        if (marksById != null && marksById.size() > 0) {
            ArrayList<MarkBean> ms = new ArrayList(marksById.values());
            BookDatabase.getInstance().saveMarks(ms);
        }
        // Runs even when nothing was saved, so loadMarks is needed again before the manager holds
        // any marks.
        clear();
    }

    public List<MarkBean> getMarks() {
        List<MarkBean> ms;
        if (marksById != null && marksById.size() > 0) {
            // Order follows the HashMap, not page order.
            ms = new ArrayList(marksById.values());
        } else {
            ms = new ArrayList();
        }

        Iterator<MarkBean> markIterator = ms.iterator();
        while (markIterator.hasNext()) {
            MarkBean mark = markIterator.next();
            if ("1".equals(mark.getDelflg())) markIterator.remove();
        }

        return ms;
    }

    public MarkBean createMark(String name, String tbId) {
        MarkBean mark = new MarkBean();
        mark.setUserid(SessionManager.getInstance().getUserId());
        mark.setTb_id(tbId);
        mark.setDelflg("0");
        mark.setLast_modify_time(currentTime());
        mark.setMark_name(name);
        // The id joins tbId and the raw index as text, so tbId "B7" on index 12 gives "B712";
        // filename keeps the raw index.
        mark.setPage_num(PageIndexHelper.toPageIndexString(ReaderManager.getInstance().getCurrentPage().getPageIndex()) + "");
        mark.setId(tbId + ReaderManager.getInstance().getCurrentPage().getPageIndex());
        mark.setFilename(ReaderManager.getInstance().getCurrentPage().getPageIndex());

        return mark;
    }

    @SuppressLint("SimpleDateFormat")
    public String currentTime() {
        // The pattern puts two spaces between date and time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public void clear() {
        if (marks != null) marks.clear();
        if (marksById != null) marksById.clear();
    }

}
