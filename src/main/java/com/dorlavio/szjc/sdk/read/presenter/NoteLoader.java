/*
 * Loads the type-1 resources of one chapter for the current user from the book database, drops
 * those whose file format is ".note", and hands the rest to the ResourceCallback given at
 * construction. When no chapter id is passed, the chapter is looked up from the book id and page
 * index, and nothing is delivered if none matches.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.read.utils.PageIndexHelper;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.util.EmptyUtil;

import java.util.Iterator;
import java.util.List;

public class NoteLoader implements ViewContracts.CompletionCallback {
    ResourceCallback callback;
    List<ResourceBean> resources;

    public NoteLoader(ResourceCallback callback) {
        this.callback = callback;
    }

    public void loadChapterResources(String chapterId, String bookId, int pageIndex) {
        if (EmptyUtil.isEmpty(chapterId)) {
            ChapterBean currChapter = PageIndexHelper.getExtraChapter(bookId, pageIndex);
            if (currChapter == null) {
                return;
            }
            chapterId = currChapter.getId();
        }

        resources = BookDatabase.getInstance().queryResourcesBySection(SessionManager.getInstance().getUserId(), bookId, DownloadConstants.RESOURCE_TYPE_1, chapterId);

        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove inside this loop would raise.
        Iterator<ResourceBean> iterator = resources.iterator();
        while (iterator.hasNext()) {
            ResourceBean resource = iterator.next();
            if (".note".equals(resource.getFile_format())) {
                iterator.remove();
            }
        }
        // Anything the callback throws is printed and swallowed, so a failing consumer does not
        // propagate into the caller.
        try {
            callback.onData(resources);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {

    }
}
