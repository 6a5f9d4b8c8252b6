/*
 * Builds and stores user notes as text resources tied to a book page, and turns stored resources
 * into AnnotData items for the PDF reader. createNoteResource finds the chapter for the page
 * through PageIndexHelper, writes the text under the session's user resource directory, fills a
 * ResourceBean from the book's fields and upserts it into BookDatabase. The catalog methods read
 * each resource's ori_tree_pos, map its stored page index back to a PDF page with
 * getResourcePageNum and embed that page in the JSON from buildContentJson. One lazily created
 * instance is shared through getInstance.
 */
package com.dorlavio.szjc.sdk.read.utils;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.event.Spacer;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.pdf.model.AnnotData;
import com.velvalix.frame.pdf.tree.TreePosition;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.util.FileUtil;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.utils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Manages note resource lifecycle: creation, saving, and annotation conversion.
 */
public class NoteManager {

    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls still create only one.
     */
    private static NoteManager instance;

    private NoteManager() {
    }

    /** Returns the singleton instance */
    public static synchronized NoteManager getInstance() {
        if (instance == null) {
            instance = new NoteManager();
        }
        return instance;
    }

    /**
     * Creates a new note resource, writes content to a local file, and saves to the database.
     */
    public ResourceBean createNoteResource(String content, String bookId, int pageIndex) {
        // The note file goes under the cache dir plus the user path, but the stored local and file
        // paths keep only the user-path part plus the file name.
        String dirPath = SessionManager.getInstance().getResourceCacheDir() + SessionManager.getInstance().getResUserPath();
        FileUtil.createDirectory(dirPath);

        ResourceBean resource = new ResourceBean();
        // The book must exist in BookDatabase: getExtraChapter returns null for an unknown book,
        // and both chapter and book are dereferenced below without checks.
        ChapterBean chapter = PageIndexHelper.getExtraChapter(bookId, pageIndex);
        BookBean book = BookDatabase.getInstance().getBook(bookId);

        resource.setRkxd(book.getRkxd());
        resource.setS_create_time(DateUtils.formatTime(System.currentTimeMillis()));
        resource.setS_creator(SessionManager.getInstance().getUserId());
        resource.setS_creator_name(SessionManager.getInstance().getUserId());
        resource.setS_modifier(SessionManager.getInstance().getUserId());
        resource.setS_modifier_name(SessionManager.getInstance().getUserId());
        resource.setYear("" + DateUtils.getYear(System.currentTimeMillis()));
        resource.setRkxd(book.getRkxd());
        resource.setRkxd_name(book.getRkxd_name());
        resource.setFascicule(book.getFascicule());
        resource.setFascicule_name(book.getFascicule_name());
        resource.setResource_status(1);
        resource.setS_state(100);
        resource.setTb_id(bookId);
        // Title is the creation time in whole seconds, e.g. 123456 ms gives "123.txt".
        resource.setTitle(System.currentTimeMillis() / 1000L + ".txt");
        resource.setResource_type(DownloadConstants.RESOURCE_TYPE_1);
        resource.setResourcePosition(DownloadConstants.POSITION_1);
        resource.setResource_status(1);
        resource.setFile_format(".note");
        resource.setS_creator(SessionManager.getInstance().getUserId());
        resource.setZylx("RT01");
        resource.setDzwjlx("01");
        resource.setResource_format(".txt");
        resource.setDzwjlx_name("文本");
        // pvt_biz_type "1" together with file_format ".note" is the pair buildContentJson checks
        // to give restype 6, so these setters are what mark the resource as a note.
        resource.setPvt_biz_type("1");

        // File name and id both start with the chapter id and end with the current millis, so two
        // notes in one chapter differ only by time.
        String fileName = chapter.getId() + System.currentTimeMillis() + ".txt";
        int fileSize = (int) writeTextToDir(content, dirPath, fileName);
        resource.setFile_size(fileSize);
        resource.setEx_zynrlx("04");
        resource.setMtgslx("txt");
        resource.setZylx_name("教学素材");
        resource.setEx_zynrlx_name("教学素材");
        resource.setOri_tree_code(chapter.getId());
        resource.setOri_tree_name(chapter.getName());
        resource.setId(chapter.getId() + System.currentTimeMillis());
        resource.setS_modify_time(DateUtils.formatTime(System.currentTimeMillis()));
        resource.setLoacl_path(SessionManager.getInstance().getResUserPath() + fileName);
        resource.setFile_path(SessionManager.getInstance().getResUserPath() + fileName);
        resource.setUser_id(SessionManager.getInstance().getUserId());

        // The row is upserted before the Spacer event is posted, so subscribers that react to the
        // event can already read it.
        BookDatabase.getInstance().upsertResource(resource);
        EventBus.getDefault().post(new Spacer());
        return resource;
    }

    /** Writes text content to a file in the specified directory */
    public long writeTextToDir(String content, String dirPath, String fileName) {
        try {
            // Append is false, so an existing file of that name is overwritten; the text is
            // encoded as UTF-8.
            FileOutputStream fos = new FileOutputStream(dirPath + File.separator + fileName, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            osw.write(content);
            osw.flush();
            osw.close();
            fos.close();
        } catch (Exception e) {
            // Write failures are only logged; the caller gets the same return value and no
            // exception.
            Logger.error("m", "file write error");
        }
        return 0L;
    }

    /** Converts a list of resources to catalog annotation items */
    public List<AnnotData> buildCatalogItems(List<ResourceBean> resources, String bookId, BookPageInfo pageInfo) {
        List<AnnotData> items = new ArrayList<>();
        for (int i = 0; i < resources.size(); i++) {
            // Builds the same AnnotData as toCatalogItem, one per resource in list order:
            // rectangle parsed from ori_tree_pos, mapped page number, content JSON, null, and the
            // resource type code.
            AnnotData item = new AnnotData(
                    TreePosition.fromRect(ResourceOpener.parseRect(resources.get(i).getOri_tree_pos())),
                    getResourcePageNum(resources.get(i), pageInfo),
                    buildContentJson(resources.get(i), pageInfo),
                    null,
                    ResourceOpener.getResourceTypeCode(resources.get(i)));
            items.add(item);
        }
        return items;
    }

    /** Converts a single resource to a catalog item */
    public AnnotData toCatalogItem(ResourceBean resource, String bookId, BookPageInfo pageInfo) {
        return new AnnotData(
                TreePosition.fromRect(ResourceOpener.parseRect(resource.getOri_tree_pos())),
                getResourcePageNum(resource, pageInfo),
                buildContentJson(resource, pageInfo),
                null,
                ResourceOpener.getResourceTypeCode(resource));
    }

    /** Gets the page number for a resource */
    public int getResourcePageNum(ResourceBean resource, BookPageInfo pageInfo) {
        // Resources with no position land on page 0.
        if (EmptyUtil.isEmpty(resource.getOri_tree_pos())) {
            return 0;
        }
        // The second comma-separated field of ori_tree_pos is the stored page index; a non-numeric
        // value throws NumberFormatException and a string with no comma throws
        // ArrayIndexOutOfBoundsException.
        int pageIndex = Integer.valueOf(resource.getOri_tree_pos().split(",")[1]);
        // Reverses PageIndexHelper.toPageIndexString: 1000-1999 are pages before startPage, e.g.
        // 1005 gives page 5; 3000 and up are pages after endPage, e.g. 3004 with endPage 200 gives
        // 204.
        if (pageIndex >= 1000 && pageIndex < 2000) {
            return pageIndex % 1000;
        }
        if (pageIndex >= 3000) {
            return (pageIndex % 3000) + pageInfo.endPage;
        }
        // Body pages: stored index 12 with startPage 10 and minPageIndex 3 gives PDF page 19.
        return (pageIndex + pageInfo.startPage) - pageInfo.minPageIndex;
    }

    /** Builds a JSON string for a resource's content */
    public String buildContentJson(ResourceBean resource, BookPageInfo pageInfo) {
        PepContent content = new PepContent();
        content.setId(resource.getId());
        content.setTitle(resource.getTitle());
        // The page is computed the same way as the AnnotData page, so the JSON and the item agree.
        content.setPageNum(getResourcePageNum(resource, pageInfo));
        content.setEx_turnpage("");
        content.setGotopageindex(-1);
        content.setFilepath(resource.getFile_path());
        // Restype 6 marks notes made by createNoteResource; every other resource gets 5.
        if ("1".equals(resource.getPvt_biz_type()) && ".note".equals(resource.getFile_format())) {
            content.setRestype(6);
        } else {
            content.setRestype(5);
        }
        return GsonHelper.getInstance().toJson(content);
    }


    /** Saves note content to an explicit file path */
    public void saveNoteContent(String content, String filePath) {
        // Parent directories are created first so the stream can open; a bare file name has no
        // parent and skips this.
        File parent = new File(filePath).getParentFile();
        if (parent != null) {
            FileUtil.createDirectory(parent.getPath());
        }
        writeTextToPath(content, filePath);
    }

    /** Writes text content to an explicit file path */
    public long writeTextToPath(String content, String filePath) {
        try {
            // Same overwrite-and-UTF-8 write as writeTextToDir, but the full path is taken
            // directly.
            FileOutputStream fos = new FileOutputStream(filePath, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            osw.write(content);
            osw.flush();
            osw.close();
            fos.close();
        } catch (Exception e) {
            Logger.error("m", "file write error");
        }
        return 0L;
    }
}
