/*
 * Keeps one shared SQLite database for the SDK's books, chapters, resources and marks, opened
 * lazily from the SDK context through TextbookDatabaseHelper. Every read goes through rawQuery and
 * every write through insertRow, updateRow or execSql, which catch and log database exceptions, so
 * callers get an empty cursor, 0 or false instead of a throw. Saves use an update-then-insert
 * pattern: updateRow is tried on the key columns, and insertRow runs only when no row was
 * affected. Batch saves wrap that pattern in a transaction whose begin, success mark and end must
 * run in that order, with the end in a finally block.
 */
package com.dorlavio.szjc.sdk.base.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.event.ByteValue;
import com.dorlavio.szjc.sdk.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 数据库管理类
 */
public class BookDatabase {
    /**
     * The single process-wide instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static BookDatabase instance;
    /**
     * Cached writable handle; once set, every later getDatabase call returns it, so the helper is
     * built at most once.
     */
    private SQLiteDatabase database;
    /**
     * Column set for the empty MatrixCursor that rawQuery returns when no real cursor can be made,
     * so callers can always iterate and close without a null check.
     */
    public String[] emptyColumns = new String[]{"default"};

    /**
     * Creates the instance lazily with a check, a class lock and a second check, so two threads
     * racing on the first call build only one object.
     */
    public static BookDatabase getInstance() {
        if (instance == null) {
            synchronized (BookDatabase.class) {
                if (instance == null)
                    instance = new BookDatabase();
            }
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        synchronized (BookDatabase.class) { // not on this, which synchronized writes hold while they wait for a transaction to end
            if (database == null) {
                // getWritableDatabase opens the file for writing, creating or upgrading the schema
                // through the helper when needed; the handle is then reused for the life of the
                // process.
                TextbookDatabaseHelper textbookDatabaseHelper = new TextbookDatabaseHelper(SzjcSdk.getContext());
                database = textbookDatabaseHelper.getWritableDatabase();
            }
        }
        return database;
    }

    /**
     * 保存教材章信息到数据库 如果存在则覆盖
     */
    public boolean upsertBook(BookBean tb) {
        return upsertBook(tb, true);
    }

    /**
     * With fill true the row gets the columns from fillBookData, otherwise only those from
     * fillSimpleData, and an update then leaves every other column as it was. Returns true
     * whatever the update or insert did, because their failures are only logged.
     */
    public boolean upsertBook(BookBean book, boolean fill) {
        ContentValues values = new ContentValues();
        if (fill) {
            book.fillBookData(values);
        } else {
            book.fillSimpleData(values);
        }
        int affected = updateRow("textbook", values, "book_id = ? ", new String[]{book.getId()});
        // A book id with no textbook row gives 0 affected rows, so the insert runs; an exception
        // caught inside updateRow also gives 0, and an insert is tried then as well.
        if (affected <= 0) {
            insertRow("textbook", null, values);
        }
        return true;
    }

    /**
     * 保存教材章信息到数据库 如果存在则覆盖
     */
    public boolean upsertBookFull(BookBean tb) {
        // Behaves like upsertBook(tb, true): all book columns are written, and true is returned
        // even when neither write succeeded.
        ContentValues values = new ContentValues();
        tb.fillBookData(values);
        int affected = updateRow("textbook", values, "book_id = ? ", new String[]{tb.getId()});
        if (affected <= 0) {
            insertRow("textbook", null, values);
        }
        return true;
    }

    /**
     * 获取标注
     *
     * @param userId 用户id
     * @param bookId 图书id
     */
    public List<ResourceBean> queryNoteResources(String userId, String bookId, String orderRule) {
        List<ResourceBean> resources = new ArrayList<>();
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and book_id=? and resource_type=? and file_format = '.note'",
                new String[]{userId, bookId, orderRule});
        // rawQuery never returns null, so this loop simply runs zero times when the query failed
        // or matched nothing.
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }

    public List<ResourceBean> findResourcesStub(String userId, String bookId, int position) {
        return null;
    }

    /**
     * Note resources of one book at one resource_position; the bind array is ordered user,
     * position, book to match the placeholders.
     */
    public List<ResourceBean> queryResourcesByPosition(String userId, String bookId, String position) {
        List<ResourceBean> resources = new ArrayList<>();
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and  resource_position=? and book_id=? and file_format ='.note'",
                new String[]{userId, position, bookId});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }

    /**
     * 未下载完成的chapter下载
     *
     * @param bookId 图书id
     */
    public List<ChapterBean> queryUndownloadedChapters(String bookId) {
        List<ChapterBean> allChapters = new ArrayList<ChapterBean>();
        // The <> 1 test also drops rows whose download_status is NULL, because any comparison with
        // NULL is never true in SQL, so such chapters are not listed as pending.
        String sql = "select * from chapter where book_id = ? and download_status <> 1 ";
        Cursor cursor = rawQuery(sql, new String[]{bookId});
        while (cursor.moveToNext()) {
            ChapterBean chapterBean = new ChapterBean(cursor);
            allChapters.add(chapterBean);
        }
        cursor.close();
        return allChapters;

    }

    /**
     * 通过id获取资源
     *
     * @param resourceId 资源id
     */
    public ResourceBean getResourceById(String resourceId) {
        ResourceBean ResourceBean = null;
        Cursor cursor = rawQuery("select * from bookresource where resource_id=? ", new String[]{resourceId});
        // When several rows share the id, for example one per user, each pass overwrites the bean,
        // so the last row returned wins; null means no row matched.
        while (cursor.moveToNext()) {
            ResourceBean = new ResourceBean(cursor);
        }
        cursor.close();
        return ResourceBean;
    }

    /**
     * 按位置获取标注
     *
     * @param userId 用户id
     */
    public List<ResourceBean> queryNoteResourcesByPosition(String userId, String position) {
        // Same filter as queryResourcesByPosition but over all of the user's books, since book_id
        // is not bound.
        List<ResourceBean> resources = new ArrayList<>();
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and  resource_position=? and file_format='.note'",
                new String[]{userId, position});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }

    public List<ResourceBean> queryResourcesBySection(String userId, String bookId, String selectedType, String section_id) {
        List<ResourceBean> resources = new ArrayList<>();
        // file_format is not filtered here, so note and non-note resources of the section both
        // come back.
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and book_id=? and resource_type=? and section_id=?",
                new String[]{userId, bookId, selectedType, section_id});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }

    public List<ResourceBean> queryLinkedResources(String userId, String bookId) {
        List<ResourceBean> resources = new ArrayList<>();
        // Only type '1' resources that have a ctree_pos value are returned.
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and book_id=? and ctree_pos is not null and resource_type='1'",
                new String[]{userId, bookId});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }

    public List<ResourceBean> queryNonNoteResources(String userId, String bookId, String selectedType) {
        List<ResourceBean> resources = new ArrayList<>();
        // file_format <> '.note' also leaves out rows whose file_format is NULL, so such rows show
        // up neither here nor in the note queries.
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and book_id=? and resource_type=? and file_format <> '.note'",
                new String[]{userId, bookId, selectedType});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }

    public boolean deleteResource(String resource_id) {
        // Removes the row for every user holding this resource id; returns false only when execSql
        // caught an exception.
        return execSql("delete from bookresource where resource_id=?", new Object[]{resource_id});
    }

    public List<BookBean> queryBookshelf(String userId) {
        List<BookBean> textBooks = new ArrayList<BookBean>();
        // The WHERE on bookID.user_id throws away the NULL-filled rows a left join would add, so
        // only textbooks on this user's shelf are listed, newest last_read_time first as written
        // by updateLastReadTime.
        Cursor cursor = rawQuery("SELECT *  FROM textbook left join  bookID on textbook.book_id = bookID.book_id where bookID.user_id = ?" +
                "order by last_read_time desc", new String[]{userId});

        while (cursor.moveToNext()) {
            BookBean bookBean = new BookBean(cursor);
            // One extra count query per shelf book. Example: three chapters with one still at
            // download_status 0 gives 1, so the book is unfinished; a book with no chapter rows
            // gives 0 and counts as finished.
            int bookUncompleteCount = countUnfinishedChapters(bookBean.getId());
            if (bookUncompleteCount > 0) {
                bookBean.isBookFinish = false;
            } else {
                bookBean.isBookFinish = true;
            }
            textBooks.add(bookBean);
        }
        cursor.close();
        return textBooks;
    }

    /**
     * 图书在书架中是否存在
     *
     * @param userId 用户id
     * @param bookId 图书id
     */
    public boolean existsBookRecord(String userId, String bookId) {
        Cursor cursor = rawQuery("SELECT *  FROM bookID where user_id = ? and book_id=?", new String[]{userId, bookId});
        // Any matching bookID row, including a duplicate, makes moveToFirst succeed and the method
        // return true.
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            cursor.close();
        }
        return false;
    }

    /**
     * 获取图书的前依赖
     *
     * @param bookId 图书id
     * @return 前依赖id
     */
    public String getExRely(String bookId) {
        String exRely = null;
        String selectSql = "select ex_rely from textbook where book_id = ?";
        Cursor cursor = rawQuery(selectSql, new String[]{bookId});
        // null comes back both when the book has no textbook row and when its ex_rely column is
        // NULL.
        if (cursor.moveToFirst()) {
            exRely = cursor.getString(0);
        }
        cursor.close();
        return exRely;

    }

    public List<String> listExRelys() {
        List<String> exRelys = new ArrayList<String>();

        // GROUP BY yields each distinct ex_rely value once; a NULL value appears as a single null
        // entry in the list.
        String selectSql = "select ex_rely from textbook GROUP BY ex_rely";
        Cursor cursor = rawQuery(selectSql, null);
        while (cursor.moveToNext()) {
            exRelys.add(cursor.getString(0));
        }
        cursor.close();
        return exRelys;

    }

    /**
     * 通过id获取图书
     */
    public BookBean getBook(String id) {
        BookBean tb = null;
        Cursor cursor = rawQuery("select * from textbook where book_id=? ", new String[]{id});
        // Only the first matching row is turned into a bean; null when the id is not stored.
        if (cursor.moveToFirst()) {
            tb = new BookBean(cursor);
        }
        cursor.close();
        return tb;
    }

    /**
     * 获取上次打开页
     */
    public int getLastReadPage(String id, String key) {
        int last_read_page = 0;
        Cursor cursor = rawQuery("select last_read_page from textbook where book_id=? ", new String[]{id});
        // A missing book reads as page 0, the same value as a stored page 0.
        if (cursor.moveToFirst()) {
            last_read_page = cursor.getInt(0);
        }
        cursor.close();
        return last_read_page;
    }

    /**
     * 保存上次打开页
     */
    public boolean updateLastReadPage(int page, String key, String id) {
        int mod = page;
        // The page number is written into the SQL text, while the book id is bound as an argument.
        return execSql("update textbook set last_read_page='" + mod + " 'where book_id=?", new Object[]{id});
    }

    /**
     * 更新下载标志
     */
    public synchronized boolean updateBookDownloadStatus(int downloadStatus, String id) {
        // synchronized on this instance, so calls to this method run one at a time; the int is
        // spliced in as a quoted literal and the book id is bound.
        return execSql("update textbook set download_status='" + downloadStatus + "' where book_id=?", new Object[]{id});
    }

    /**
     * 更新章内容下载标志
     */
    public boolean updateChapterDownloadStatusByBook(int downloadStatus, String id) {
        // Sets one status on every chapter row of the book at once; for example, 1 makes
        // countUnfinishedChapters return 0 for that book.
        return execSql("update chapter set download_status='" + downloadStatus + "' where book_id=?", new Object[]{id});
    }


    /**
     * 查询原文标注数据
     */
    public List<MarkBean> queryMarks(String userId, String tbId) {
        List<MarkBean> list = new ArrayList<MarkBean>();
        // Marks come back sorted by file_name in ascending order.
        Cursor cursor = rawQuery("select * from mark where user_id=? and book_id=? ORDER BY file_name ASC", new String[]{userId, tbId});
        while (cursor.moveToNext()) {
            MarkBean item = new MarkBean(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    public void saveMarks(List<MarkBean> markBeans) {
        SQLiteDatabase db = getDatabase();
        // beginTransaction runs before the try, so if it throws, the exception reaches the caller
        // and no endTransaction runs.
        db.beginTransaction();
        try {
            for (int i = 0; i < markBeans.size(); i++) {
                saveMark(markBeans.get(i));
            }
            // Reached only when no saveMark call threw; otherwise the finally block ends the
            // transaction unmarked and every mark of this batch is rolled back.
            setTransactionSuccessfulSafely();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely();
        }
    }


    public void saveMark(MarkBean mark) {
        ContentValues values = new ContentValues();
        values.put("mark_id", mark.getId());
        values.put("mark_name", mark.getMark_name());
        values.put("book_id", mark.getTb_id());
        values.put("page_num", mark.getPage_num());
        values.put("file_name", Integer.valueOf(mark.getFilename()));
        values.put("user_id", mark.getUserid());
        values.put("last_modify_time", mark.getLast_modify_time());
        values.put("del_flag", mark.getDelflg());
        // The update matches on the session user id from SessionManager and the mark id, while the
        // stored user_id comes from mark.getUserid().
        int affected = updateRow("mark", values, "user_id=? and mark_id=?",
                new String[]{SessionManager.getInstance().getUserId(), mark.getId()});
        if (affected <= 0) {
            SQLiteDatabase db = getDatabase();
            // Inserts through the database directly, so unlike insertRow there is no read-only
            // check or logging here.
            db.insert("mark", null, values);
        }


    }

    /**
     * 获取图书未下载完成的chapter数量
     *
     * @param bookId 图书id
     */
    public int countUnfinishedChapters(String bookId) {
        int unDownloadCount = 0;
        String sql = "select count(*) from chapter where book_id = ?  and download_status <> 1 ";
        Cursor cursor = rawQuery(sql, new String[]{bookId});
        // count(*) returns exactly one row even when nothing matches, holding 0, so moveToFirst
        // succeeds on a real cursor.
        cursor.moveToFirst();
        unDownloadCount = (int) cursor.getLong(0);
        cursor.close();
        return unDownloadCount;
    }

    /**
     * 删除图书相关数据
     *
     * @param bookId 书架记录id
     * @return 是否成功
     */
    public boolean deleteBook(String userId, String bookId) {
        // Book, resource and chapter rows are removed for all users, while shelf and mark rows are
        // removed only for this user.
        String deleteSql1 = "delete from bookID where book_id = ? and user_id=?";
        String deleteSql2 = "delete from textbook where book_id=?";
        String deleteSql3 = "delete from bookresource where book_id=?";
        String deleteSql4 = "delete from chapter where book_id=?";
        String deleteSql5 = "delete from mark where user_id=? and book_id=?";

        // 任一语句失败即停止执行后续语句
        boolean result = execSql(deleteSql1, new Object[]{bookId, userId})
                && execSql(deleteSql2, new Object[]{bookId})
                && execSql(deleteSql3, new Object[]{bookId})
                && execSql(deleteSql4, new Object[]{bookId})
                && execSql(deleteSql5, new Object[]{userId, bookId});
        // Posted with code 2 whatever the result, so subscribers are told even when the chain
        // stopped after a failed delete.
        EventBus.getDefault().post(new ByteValue((byte) 2));
        return result;
    }

    /**
     * 获取书籍记录数量
     *
     * @param bookId 图书id
     */
    public int countBookRecords(String bookId) {
        int count = 0;
        // There is no user filter, so this counts shelf records of the book across all users, for
        // example 2 when two users shelved it.
        String sql = "select count(*) from bookID where book_id = ?";
        Cursor cursor = rawQuery(sql, new String[]{bookId});
        cursor.moveToFirst();
        count = (int) cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * 删除图书相关数据
     *
     * @param bookId 书架记录id
     * @return 是否成功
     */
    public boolean deleteBookRelations(String userId, String bookId) {
        // Removes only this user's shelf row, resources and marks, leaving the shared textbook and
        // chapter rows in place.
        String deleteSql1 = "delete from bookID where book_id = ? and user_id=?";
        String deleteSql3 = "delete from bookresource where user_id=? and book_id=?";
        String deleteSql5 = "delete from mark where user_id=? and book_id=?";
        // 任一语句失败即停止执行后续语句
        boolean result = execSql(deleteSql1, new Object[]{bookId, userId})
                && execSql(deleteSql3, new Object[]{userId, bookId})
                && execSql(deleteSql5, new Object[]{userId, bookId});
        EventBus.getDefault().post(new ByteValue((byte) 2));
        return result;
    }

    public void saveResources(List<ResourceBean> resourceBeans) {
        try {
            beginTransactionSafely();
            for (int i = 0; i < resourceBeans.size(); i++) {
                // Failures inside updateRow and insertRow are caught there and the loop goes on,
                // so the batch commits without those rows; an exception from elsewhere skips the
                // success mark, and the end in finally rolls the batch back.
                upsertResource(resourceBeans.get(i));
            }
            setTransactionSuccessfulSafely();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely();
        }
    }

    /**
     * 保存资源数据到数据库
     */
    public boolean upsertResource(ResourceBean dl) {
        ContentValues values = new ContentValues();
        dl.fillValues(values);
        // Matches on the session user id from SessionManager, so the same resource id saved under
        // another user gets its own row.
        int affected = updateRow("bookresource", values, "resource_id=? and user_id=?",
                new String[]{dl.getId(), SessionManager.getInstance().getUserId()});
        if (affected <= 0) {
            insertRow("bookresource", null, values);
        }
        return true;
    }

    /**
     * 根据资源id更新下载状态
     *
     * @param status 下载状态
     * @param userId 用户id
     * @param id     资源id
     * @return 是否成功
     */
    public boolean updateResourceStatus(int status, String userId, String id) {
        // The status is spliced in unquoted as a number; true is returned even when no row
        // matched, since only a caught exception gives false.
        return execSql("update bookresource set resource_status=" + status + " where resource_id=? and user_id=?",
                new Object[]{id, userId});
    }

    /**
     * 更新资源下载位置和状态
     */
    public void updateResourcePosition(String userId, String id, int status, String position) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("resource_position", position);
        contentValues.put("resource_status", status);
        // The affected count is dropped and nothing is inserted on no match, so this only changes
        // resources saved earlier.
        updateRow("bookresource", contentValues, "user_id=? and resource_id=?", new String[]{userId, id});
    }

    /**
     * 查询用户 resource_status=1 且 resource_position='3' 的非标注资源
     */
    public List<ResourceBean> queryPendingResources(String userId) {
        List<ResourceBean> waitingResourceList = new ArrayList<ResourceBean>();
        // The != '.note' test also excludes rows whose file_format is NULL.
        Cursor cursor = rawQuery(
                "select * from bookresource where user_id=? and resource_status=1 and resource_type='1' and resource_position='3' and file_format !='.note'",
                new String[]{userId});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            waitingResourceList.add(resourceBean);
        }
        cursor.close();
        return waitingResourceList;
    }

    public List<ResourceBean> queryResourcesByStatus(String userId, String bookId, String status) {
        List<ResourceBean> waitingResourceList = new ArrayList<ResourceBean>();
        String sql;
        String[] selectArgs;
        // TextUtils.isEmpty is true for both null and "", and then resources of every book are
        // returned; each argument array follows its own query's placeholder order.
        if (TextUtils.isEmpty(bookId)) {
            sql = "select * from bookresource where user_id=? and  resource_status=? and resource_type=1 and file_format !='.note'";
            selectArgs = new String[]{userId, status};
        } else {
            selectArgs = new String[]{userId, status, bookId};
            sql = "select * from bookresource where user_id=? and  resource_status=? and book_id=?" +
                    " and resource_type=1 and file_format !='.note'";
        }

        Cursor cursor = rawQuery(sql, selectArgs);
        while (cursor.moveToNext()) {
            ResourceBean ResourceBean = new ResourceBean(cursor);
            waitingResourceList.add(ResourceBean);
        }
        cursor.close();
        return waitingResourceList;
    }

    public boolean upsertChapter(ChapterBean dl) {
        ContentValues values = new ContentValues();
        dl.fillValues(values);
        // Keyed on section_id alone, with no book or user condition, so saving a chapter
        // overwrites any stored chapter with the same section_id, whatever book it belongs to.
        int affected = updateRow("chapter", values, "section_id=? ", new String[]{dl.getId()});
        if (affected <= 0) {
            insertRow("chapter", null, values);
        }
        return true;
    }

    public void saveChapters(List<ChapterBean> chapterBeans) {
        try {
            // Same transaction sequence as saveResources: errors caught in updateRow or insertRow
            // do not stop the batch, other exceptions roll it back.
            beginTransactionSafely();
            for (int i = 0; i < chapterBeans.size(); i++) {
                upsertChapter(chapterBeans.get(i));
            }
            setTransactionSuccessfulSafely();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely();
        }
    }

    public List<ChapterBean> queryChapters(String bookId) {
        List<ChapterBean> chapters = new ArrayList<ChapterBean>();
        // Chapters come back sorted by section_id.
        Cursor cursor = rawQuery("select * from chapter where book_id=? order by section_id ",
                new String[]{bookId});
        while (cursor.moveToNext()) {
            ChapterBean chapterBean = new ChapterBean(cursor);
            chapters.add(chapterBean);
        }
        cursor.close();
        return chapters;

    }

    public ChapterBean getChapter(String sectionId) {
        ChapterBean paBlocks = null;
        Cursor cursor = rawQuery("select * from chapter where section_id=?", new String[]{sectionId});
        // Only the first row for the section id is used; null when none exists.
        if (cursor.moveToFirst()) {
            paBlocks = new ChapterBean(cursor);
        }
        cursor.close();
        return paBlocks;

    }

    public boolean updateChapterDownloadStatus(int downloadStatus, String sectionId) {
        // Changes a single chapter; any status other than 1 makes it count again in
        // countUnfinishedChapters and queryUndownloadedChapters.
        return execSql("update chapter set download_status='" + downloadStatus + "' where section_id=?",
                new Object[]{sectionId});
    }


    /**
     * 查询索引所在范围的最后一个章节
     */
    public ChapterBean getLastChapterInRange(String bookId, String index_s) {
        ChapterBean paBlocks = null;
        // Both placeholders take index_s, so a row matches when index_s <= value <= index_e.
        // Example: value 15 matches a chapter spanning 10 to 20 but not one spanning 21 to 30.
        Cursor cursor = rawQuery("select * from chapter where index_e>=? and index_s<=? " +
                "and book_id=?", new String[]{index_s, index_s, bookId});
        // With overlapping ranges each pass overwrites the bean, so the result is the last row
        // SQLite returns, as the query has no ORDER BY.
        while (cursor.moveToNext()) {
            paBlocks = new ChapterBean(cursor);
        }
        cursor.close();
        return paBlocks;
    }


    /**
     * 按位置获取指定格式以外的资源
     */
    public List<ResourceBean> queryResourcesByPositionNonNote(String userId, String position, String format) {
        List<ResourceBean> resources = new ArrayList<>();
        // The excluded format is bound as an argument; rows with a NULL file_format are excluded
        // too.
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and  resource_position=? and file_format != ?",
                new String[]{userId, position, format});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }


    public List<ResourceBean> queryResourcesByPositionAndNote(String userId, String bookId, String position, boolean selectNote) {
        List<ResourceBean> resources = new ArrayList<>();

        String sql = "select * from bookresource where user_id=? and  resource_position=? and book_id=? and file_format ='.note'";
        // selectNote chooses between = and != on '.note'; both queries share the placeholder order
        // user, position, book, and rows with NULL file_format match neither.
        if (!selectNote) {
            sql = "select * from bookresource where user_id=? and  resource_position=? and book_id=? and file_format !='.note'";
        }
        Cursor cursor = rawQuery(sql, new String[]{userId, position, bookId});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }

    public List<ResourceBean> queryResourcesByPositionExcludingNote(String userId, String bookId, String videoIndexStr) {
        List<ResourceBean> resources = new ArrayList<>();
        // The third argument is bound to resource_position; the result equals
        // queryResourcesByPositionAndNote with selectNote false.
        Cursor cursor = rawQuery("select * from bookresource where user_id=? and  resource_position=? and book_id=? and file_format != '.note'",
                new String[]{userId, videoIndexStr, bookId});
        while (cursor.moveToNext()) {
            ResourceBean resourceBean = new ResourceBean(cursor);
            resources.add(resourceBean);
        }
        cursor.close();
        return resources;
    }


    private void logError(String error) {
        // Every caught database error in this class is logged under the tag "bookDB".
        Log.e("bookDB", error);

    }

    /**
     * Returns the row id from db.insert, which reports -1 on its own for a failed insert; 0 means
     * a missing or read-only database or an exception caught here. The upsert methods here ignore
     * the value.
     */
    public long insertRow(String table, String nullColumnHack, ContentValues values) {
        long row = 0;
        SQLiteDatabase db = getDatabase();
        if (db == null || db.isReadOnly()) {
            return 0;
        }
        try {
            row = db.insert(table, nullColumnHack, values);
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        } catch (IllegalArgumentException e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        }
        return row;
    }

    /**
     * Returns the number of changed rows; 0 covers no match, a read-only database and any caught
     * exception alike, which is why each upsert follows a 0 with an insert.
     */
    public int updateRow(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int affected = 0;
        SQLiteDatabase db = getDatabase();
        if (db == null || db.isReadOnly()) {
            return 0;
        }
        try {
            affected = db.update(table, values, whereClause, whereArgs);
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        } catch (IllegalArgumentException e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
            return 0;
        }
        return affected;
    }

    /**
     * Never returns null: with no database or after a caught exception it returns an empty
     * MatrixCursor with the single column "default", on which moveToNext and moveToFirst are
     * false.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return new MatrixCursor(emptyColumns);
        }
        try {
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
        }
        if (cursor == null) {
            cursor = new MatrixCursor(emptyColumns);
        }
        return cursor;
    }

    /**
     * Errors are logged and swallowed, so a batch whose begin failed carries on without a
     * transaction, and its later end call fails and is logged as well.
     */
    public void beginTransactionSafely() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.beginTransaction();
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Commits if setTransactionSuccessfulSafely ran since the matching begin, otherwise rolls
     * back; it must run once per begin, in a finally block, so the transaction is always closed.
     */
    public void endTransactionSafely() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.endTransaction();
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Marks the open transaction to commit at the next endTransactionSafely; calls that come after
     * this mark and before the end are not meant to write.
     */
    public void setTransactionSuccessfulSafely() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Runs SQL with no bind arguments; true on success or when writing was skipped, false only
     * after a caught exception.
     */
    public boolean execSql(String sql) {
        SQLiteDatabase db = getDatabase();
        // 数据库不可写时不执行，仍返回true
        if (db == null || db.isReadOnly()) {
            return true;
        }
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 执行带绑定参数的SQL语句
     */
    private boolean execSql(String sql, Object[] bindArgs) {
        SQLiteDatabase db = getDatabase();
        // 数据库不可写时不执行，仍返回true
        if (db == null || db.isReadOnly()) {
            return true;
        }
        try {
            // bindArgs fill the ? placeholders in order; deleteBook, for example, passes {bookId,
            // userId} for "book_id = ? and user_id=?".
            db.execSQL(sql, bindArgs);
        } catch (SQLiteException e) {
            logError(e.toString());
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            logError(e.toString());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            logError(e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 保存图书记录
     */
    public void upsertBookRecord(String userId, String bookId) {
        ContentValues bkValues = new ContentValues();
        bkValues.put("user_id", userId);
        bkValues.put("book_id", bookId);
        // The update writes the same two values it matches on, so it changes nothing and only
        // shows whether the pair exists; an insert follows only for a new pair.
        int affected = updateRow("bookID", bkValues, "user_id = ? and book_id = ?",
                new String[]{bkValues.getAsString("user_id"), bkValues.getAsString("book_id")});
        if (affected <= 0) {
            insertRow("bookID", null, bkValues);
        }
    }

    public boolean updateLastReadTime(String bookId) {
        // Epoch milliseconds spliced in as a number; queryBookshelf sorts by this column
        // descending, so the book touched last is listed first.
        long time = System.currentTimeMillis();
        return execSql("update textbook set last_read_time=" + time + " where book_id=?", new Object[]{bookId});

    }
}
