/*
 * Connects the reader screen to the local book database, the page-numbering helpers and the
 * server. showToast loads a book, turns its page ranges into a BookPageInfo and registers it with
 * PageIndexHelper and MarkManager. Later calls use that shared pageInfo to turn page numbers into
 * the page codes stored in each resource's ori_tree_pos. Several methods move or copy a resource
 * on a page and save it with upsertResource, and some also post it through the shared saveRes
 * request when its position and status qualify. Background work runs on pool or worker threads,
 * and onComplete detaches the view so that pending results are dropped.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import android.graphics.RectF;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.sync.DownloadManager;
import com.dorlavio.szjc.sdk.sync.FdfSyncTask;
import com.dorlavio.szjc.sdk.sync.MarkSyncTask;
import com.dorlavio.szjc.sdk.sync.ResourceSyncTask;
import com.dorlavio.szjc.sdk.sync.ResourceSynTask;
import com.dorlavio.szjc.sdk.sync.SyncSession;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.dorlavio.szjc.sdk.read.mark.MarkManager;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.dorlavio.szjc.sdk.read.utils.DateUtils;
import com.dorlavio.szjc.sdk.read.utils.NoteManager;
import com.dorlavio.szjc.sdk.read.utils.PageIndexHelper;
import com.dorlavio.szjc.sdk.read.utils.ResourceManager;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.thread.ThreadHelper;
import com.velvalix.frame.thread.ThreadPoolManager;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.util.FileUtil;
import com.velvalix.frame.util.StringUtil;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.source.RequestSpec;
import com.velvalix.frame.pdf.model.AnnotData;
import com.velvalix.frame.pdf.tree.TreePosition;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReadPresenter implements ReadContract.ReaderView {
    /**
     * View that receives book data, page info and resource lists; onComplete sets it to null, so
     * the methods that use it check it first.
     */
    ReadContract.BookListView viewCallback;
    /**
     * Filled by showToast; getPageText tolerates null, but getPageIndex, setPageText and
     * refreshView read or pass it directly.
     */
    BookPageInfo pageInfo;
    /**
     * Book loaded by showToast; the copy branch of showResource reads its id, so showToast must
     * run before that branch.
     */
    BookBean bookBean;

    public ReadPresenter(ReadContract.BookListView viewCallback) {
        this.viewCallback = viewCallback;
    }

    /**
     * Loads the book by id, which must exist because its getters are called directly, and builds
     * the page ranges from its ex_books, ex_booke and ex_pages values, with a null value counting
     * as 0. The ranges are registered and this book's marks are loaded before the view is
     * notified.
     */
    @Override
    public void showToast(String bookId) {
        bookBean = BookDatabase.getInstance().getBook(bookId);
        pageInfo = new BookPageInfo();
        pageInfo.startPage = EmptyUtil.isNull(bookBean.getEx_books()) ? 0 : bookBean.getEx_books();
        pageInfo.endPage = EmptyUtil.isNull(bookBean.getEx_booke()) ? 0 : bookBean.getEx_booke();
        pageInfo.minPageIndex = EmptyUtil.isNull(bookBean.getEx_pages()) ? 0 : bookBean.getEx_pages();
        PageIndexHelper.setPageInfo(pageInfo);
        MarkManager.getInstance(pageInfo).loadMarks(bookId);
        if (viewCallback != null) {
            viewCallback.onData(bookBean);
            viewCallback.showPageInfo(pageInfo);
        }
    }

    /**
     * Moves a resource to a new rectangle by keeping the first two comma-separated fields of
     * ori_tree_pos and replacing the rest with left, top, right and bottom. For example,
     * "a,b,0,0,1,1" with a rectangle of (10,20,30,40) becomes "a,b,10.0,20.0,30.0,40.0". The
     * stored value needs at least two fields, or indexing the split array fails.
     */
    @Override
    public void showContentInArea(PepContent content, RectF rectangle) {
        ResourceBean resourceBean = BookDatabase.getInstance().getResourceById(content.getId());
        String[] varArray = resourceBean.getOri_tree_pos().split(",");
        StringBuilder oriTreePos = new StringBuilder("");
        for (int j = 0; j < 2; j++) {
            oriTreePos.append(varArray[j] + ",");
        }
        oriTreePos.append(rectangle.left + ",").append(rectangle.top + ",").append(rectangle.right + ",").append(rectangle.bottom);
        resourceBean.setOri_tree_pos(oriTreePos.toString());
        resourceBean.setS_modify_time(getCurrentTime());
        List<ResourceBean> contentBeans = new ArrayList<>();
        // The resource is saved locally first, and the request below is sent only for resources
        // positioned as RESOURCE_TYPE_3.
        BookDatabase.getInstance().upsertResource(resourceBean);
        if (resourceBean.getResourcePosition().equals(DownloadConstants.RESOURCE_TYPE_3)) {
            contentBeans.add(resourceBean);
            RequestSpec saveRes = ApiEndpoint.saveRes;
            // saveRes is a shared static spec, so its params are cleared before each use to keep
            // values from earlier requests out of this one.
            saveRes.getParams().clear();
            saveRes.put("resList", "");
            // The post is fire-and-forget: both callbacks are empty, so the local save stands
            // whatever the server replies.
            new HttpUtils
                    .RequestBuilder()
                    .setRequestSpec(saveRes)
                    .setBaseUrl(ApiRequestBuilder.getInstance())
                    .setRequestType(1)
                    .setCacheMode(0)
                    .setCallback(new ResponseCallback() {
                        @Override
                        public void Success(String result) {

                        }

                        @Override
                        public void Error(Object... errorMsg) {
                        }
                    }).dispatch();
        }
    }

    /**
     * Formats the current local time with the pattern below; creating a new SimpleDateFormat on
     * each call means no formatter instance is shared between threads.
     */
    public String getCurrentTime() {
        Date d = new Date(System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(d);

    }

    /**
     * Either places a resource on the page for the first time or, when it already has a position,
     * turns the passed bean into a copy placed at the annotation. Both paths build the position
     * string from getPageText for the annotation's page and from its tree position.
     */
    @Override
    public void showResource(ResourceBean resourceBean, AnnotData resource) {
        // A blank ori_tree_pos means the resource has not been placed yet, so the position is
        // written into the same record.
        if (StringUtil.isBlank(resourceBean.getOri_tree_pos())) {
            ResourceBean bean = resourceBean;
            String rectStr = ResourceOpener.buildRectString(getPageText(resource.getPageNum()), TreePosition.toRectF(resource.getTreePos()));
            bean.setOri_tree_pos(rectStr);
            BookDatabase.getInstance().upsertResource(bean);
            // Only finished resources positioned as RESOURCE_TYPE_3 or RESOURCE_TYPE_2 are posted,
            // serialized by Gson as a one-element list.
            if (bean.getResource_status() == DownloadConstants.STATE_FINISHED && (DownloadConstants.RESOURCE_TYPE_3.equals(bean.getResourcePosition()) || DownloadConstants.RESOURCE_TYPE_2.equals(bean.getResourcePosition()))) {
                RequestSpec saveRes = ApiEndpoint.saveRes;
                saveRes.getParams().clear();
                List<ResourceBean> contentBeans = new ArrayList<>();
                contentBeans.add(bean);
                saveRes.put("resList", GsonHelper.getInstance().toJson(contentBeans));
                new HttpUtils
                        .RequestBuilder()
                        .setRequestSpec(saveRes)
                        .setBaseUrl(ApiRequestBuilder.getInstance())
                        .setRequestType(1)
                        .setCacheMode(0)
                        .setCallback(new ResponseCallback() {
                            @Override
                            public void Success(String result) {

                            }

                            @Override
                            public void Error(Object... errorMsg) {

                            }
                        }).dispatch();
            }
        } else {
            ChapterBean srcChapter = PageIndexHelper.getExtraChapter(bookBean.getId(), resource.getPageNum());
            // A page outside any extra chapter falls back to an empty ChapterBean, so its getters
            // can still be called below.
            if (srcChapter == null) {
                srcChapter = new ChapterBean();
            }
            String luanchPhotoFile = resourceBean.getFile_format();
            String luanchName = resourceBean.getTitle()
                    .replace(resourceBean.getFile_format(), "");
            // Numbers the copy's title from the digits between the last parentheses: with format
            // ".jpg", "Photo.jpg" becomes "Photo(1)" and "Photo(2).jpg" becomes "Photo(3)".
            if (luanchName.endsWith(")")) {
                int currentNum = Integer.parseInt(luanchName.substring(luanchName.lastIndexOf("(") + 1, luanchName.lastIndexOf(")")));
                luanchName = luanchName.substring(0, luanchName.lastIndexOf("("));
                luanchName = luanchName + "(" + (currentNum + 1) + ")";
            } else {
                luanchName += "(1)";
            }
            // The source file is resolved from the old local path before the setters below replace
            // that path.
            File fromFile = new File(SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path());
            // The new file name is the chapter id, then the current millis, then the file format,
            // so chapter c1 with format .png gives c1, the millis, and .png.
            final String RealPhotoFile = srcChapter.getId() + System.currentTimeMillis() + luanchPhotoFile;
            resourceBean.setLoacl_path(SessionManager.getInstance().getResUserPath() + RealPhotoFile);
            resourceBean.setFile_path(SessionManager.getInstance().getResUserPath() + RealPhotoFile);
            final File toFile = new File(SessionManager.getInstance().getResourceCacheDir() + resourceBean.getLoacl_path());
            // The copy runs on the mixed pool, so it may finish after the record below is saved;
            // copy failures are only printed.
            ThreadPoolManager.getMixedPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileUtil.copyFile(fromFile, toFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // The passed bean itself is mutated into the copy, so after this call the caller's
            // object describes the new record rather than the original.
            resourceBean.setTitle(luanchName);
            resourceBean.setOri_tree_code(srcChapter.getId());
            resourceBean.setOri_tree_name(srcChapter.getName());
            resourceBean.setS_modify_time(DateUtils.format(System.currentTimeMillis()));
            // A fresh id made of the chapter id plus the current millis keeps the copy from
            // reusing the original's id.
            resourceBean.setId(resourceBean.getOri_tree_code() + System.currentTimeMillis());
            resourceBean.setOri_tree_pos(ResourceOpener.buildRectString(getPageText(resource.getPageNum()), TreePosition.toRectF(resource.getTreePos())));
            // Set to POSITION_1, which showContent treats as needing no server-side lookup or
            // deletion.
            resourceBean.setResourcePosition(DownloadConstants.POSITION_1);
            BookDatabase.getInstance().upsertResource(resourceBean);
        }
    }

    /**
     * Turns a page index into the page code stored in positions, using the ranges from showToast,
     * and returns "1000" without them. Before startPage the code is 1000 + index, so index 3 gives
     * "1003". After endPage it is 3000 + the pages past the end, so endPage 100 and index 103 give
     * "3003".
     */
    @Override
    public String getPageText(int pageIndex) {
        String result = "1000";
        if (pageInfo == null) {
            return result;
        }
        if (pageIndex < pageInfo.startPage) {
            result = (1000 + pageIndex) + "";
        } else if (pageIndex > pageInfo.endPage) {
            result = (3000 + (pageIndex - pageInfo.endPage)) + "";
        } else {
            // Inside the range, the code is built as 1000 + offset + minPageIndex and its first
            // digit is dropped. With startPage 5, minPageIndex 1 and index 10, this gives "1006"
            // and then "006".
            result = 1000 + pageIndex - pageInfo.startPage + pageInfo.minPageIndex + "";
            int length = result.length();
            result = result.substring(1, length);
        }
        return result;
    }


    //删除笔记或者资源
    @Override
    public void showContent(PepContent content) {
        // For resources not at POSITION_1, the server is asked for the resource first. The
        // listener then deletes it there or, when it no longer exists, shows a toast saying it was
        // deleted on another terminal and clears its cache.
        AnalyticsLogger.log("jx200059", content.getId());
        final String id = content.getId();
        final ResourceBean resourceBean = BookDatabase.getInstance().getResourceById(id);
        if (!DownloadConstants.POSITION_1.equals(resourceBean.getResourcePosition())) {
            final ResourceManager pepResourceManager = new ResourceManager(SzjcSdk.getContext());
            pepResourceManager.setListener(new ResourceManager.ResourceListCallback() {
                @Override
                public void onResourceListLoaded(List<ResourceBean> pepResourceBeans) {
                    if (pepResourceBeans == null || pepResourceBeans.size() == 0) {
                        Toast.makeText(SzjcSdk.getContext(), "数据已在其他终端删除", Toast.LENGTH_SHORT).show();
                        ResourceManager.clearCache(id);
                    } else {
                        pepResourceManager.deleteResource(id);
                    }
                }
            });
            // The lookup method depends on pvt_biz_type; both methods report back through the
            // listener set above, so that listener must be set before either call.
            if ("1".equals(resourceBean.getPvt_biz_type())) {
                pepResourceManager.loadResourceList(resourceBean.getId(), "1");
            } else {
                pepResourceManager.loadResources(resourceBean.getId());
            }
        }
        // Runs without waiting for the server lookup, so the local record is gone even if the
        // listener never fires.
        BookDatabase.getInstance().deleteResource(id);
    }


    //content的页数index
    @Override
    public int getPageIndex(int curPageNum) {
        // Maps a page number counted from 1 to a page index starting at startPage, or returns -1
        // when the index would reach endPage or beyond. With startPage 5 and endPage 100, 1 maps
        // to 5, 95 maps to 99, and 96 gives -1. Needs pageInfo, so showToast must have run.
        if (pageInfo.startPage + curPageNum - 1 > pageInfo.endPage - 1) {
            return -1;
        } else {
            return pageInfo.startPage + curPageNum - 1;
        }
    }

    /**
     * Loads the chapter's linked resources on the mixed pool and converts them into annotation
     * items for the current page ranges, dropping items without a tree position. The list is
     * delivered on the pool thread, not the caller's thread.
     */
    @Override
    public void showTitledMessage(final String chapterId, final String bookId) {
        ThreadPoolManager.getMixedPool().execute(new Runnable() {
            @Override
            public void run() {
                if (viewCallback == null) {
                    return;
                }
                List<ResourceBean> chapterList =
                        BookDatabase.getInstance().queryLinkedResources(chapterId, bookId);
                List<AnnotData> models = NoteManager.getInstance().buildCatalogItems(chapterList, bookId, pageInfo);
                Iterator<AnnotData> it = models.iterator();
                while (it.hasNext()) {
                    if (it.next().getTreePos() == null) {
                        it.remove();
                    }
                }
                // Checked again because onComplete may clear viewCallback while the query runs.
                if (viewCallback != null) {
                    viewCallback.showResourceList(models);
                }
            }
        });
    }

    @Override
    public void showUpdateTip(String resolution, String departmentId) {
        // Queues one sync session for the department holding mark, fdf and two resource sync
        // tasks, which DownloadManager then runs.
        SyncSession session = new SyncSession(departmentId, 4, true);
        session.addTask(new MarkSyncTask(departmentId));
        session.addTask(new FdfSyncTask(departmentId));
        session.addTask(new ResourceSyncTask(departmentId, 3));
        session.addTask(new ResourceSynTask(departmentId, 3));
        DownloadManager.getInstance().enqueue(session);
    }

    //页面标注内容写入数据库
    @Override
    public void setPageText(int endPage, String sectionId) {
        // Writes pending marks before recording the last read page for the current user and
        // section.
        MarkManager.getInstance(pageInfo).save();
        BookDatabase.getInstance().updateLastReadPage(endPage, SessionManager.getInstance().getUserId(), sectionId);
    }

    /**
     * Moves a resource to the content's rectangle on the content's page, updates its modify time
     * and saves it. Finished RESOURCE_TYPE_3 or RESOURCE_TYPE_2 resources are then posted the same
     * way as in showResource.
     */
    @Override
    public void onContentLoaded(PepContent content) {
        final ResourceBean resourceBean = BookDatabase.getInstance().getResourceById(content.getId());
        String rectStr = ResourceOpener.buildRectString(getPageText(content.getPageNum()), content.getRectF());
        resourceBean.setOri_tree_pos(rectStr);
        resourceBean.setS_modify_time(DateUtils.format(System.currentTimeMillis()));
        BookDatabase.getInstance().upsertResource(resourceBean);
        if (resourceBean.getResource_status() == DownloadConstants.STATE_FINISHED && (DownloadConstants.RESOURCE_TYPE_3.equals(resourceBean.getResourcePosition()) || DownloadConstants.RESOURCE_TYPE_2.equals(resourceBean.getResourcePosition()))) {
            RequestSpec saveRes = ApiEndpoint.saveRes;
            saveRes.getParams().clear();
            List<ResourceBean> contentBeans = new ArrayList<>();
            contentBeans.add(resourceBean);
            saveRes.put("resList", GsonHelper.getInstance().toJson(contentBeans));
            new HttpUtils
                    .RequestBuilder()
                    .setRequestSpec(saveRes)
                    .setBaseUrl(ApiRequestBuilder.getInstance())
                    .setRequestType(1)
                    .setCacheMode(0)
                    .setCallback(new ResponseCallback() {
                        @Override
                        public void Success(String result) {

                        }

                        @Override
                        public void Error(Object... errorMsg) {

                        }
                    }).dispatch();
        }
    }

    @Override
    public void refreshView() {
        // Saves marks on the work thread rather than on the caller's thread.
        ThreadHelper.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                MarkManager.getInstance(pageInfo).save();
            }
        });
    }


    /**
     * Detaches the view; showToast and showTitledMessage check viewCallback, so results that
     * arrive later are dropped.
     */
    @Override
    public void onComplete() {
        viewCallback = null;
    }
}
