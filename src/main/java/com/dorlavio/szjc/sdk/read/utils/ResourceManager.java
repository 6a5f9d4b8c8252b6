/*
 * Talks to the resource service for a reader screen and shapes chapter data for it.
 * loadResourceList asks the ResList endpoint for the session user's resources on a book,
 * optionally filtered by business type, and hands the parsed list to the registered
 * ResourceListCallback. deleteResource calls DelRes and, only when the reply carries opt code 110,
 * shows a toast, logs an analytics event and removes the row through clearCache. buildChapterTree
 * is static and stands alone: it links body chapters to their parents and returns every chapter in
 * front, body, back order.
 */
package com.dorlavio.szjc.sdk.read.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BaseBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.MyResList;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.json.GsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads and deletes resources and builds the chapter tree for the PDF reader.
 */
public class ResourceManager {

    private Context context;
    /**
     * Only one listener is kept; setListener replaces it, and it must be set before a list
     * arrives, since Success calls it without a null check.
     */
    private ResourceListCallback listener;

    /** Callback interface for when the resource list is loaded */
    public interface ResourceListCallback {
        void onResourceListLoaded(List<ResourceBean> resources);
    }

    public ResourceManager(Context context) {
        this.context = context;
    }

    /** Sets the callback for resource list loading completion */
    public void setListener(ResourceListCallback listener) {
        this.listener = listener;
    }

    /** Loads all resources for a given book */
    public void loadResources(String bookId) {
        // No filter: pvt_biz_type is left out, so the request is not narrowed by business type.
        loadResourceList(bookId, null);
    }

    /** Loads resources with an optional business type filter */
    public void loadResourceList(String bookId, String bizType) {
        ApiEndpoint api = ApiEndpoint.ResList;
        // The endpoint object is shared, so its params are cleared first; without this a
        // pvt_biz_type from an earlier filtered call would still be sent.
        api.getParams().clear();
        api.addParam("userId", SessionManager.getInstance().getUserId());
        api.addParam("resId", bookId);
        if (!TextUtils.isEmpty(bizType)) {
            api.addParam("pvt_biz_type", bizType);
        }
        new HttpUtils.RequestBuilder<>().setDataSource(ApiRequestBuilder.getInstance())
                .setRequestSpec(api).setRequestType(1).setCacheMode(0)
                .setCallback(new ResponseCallback() {
            @Override
            public void Success(String json) {
                MyResList resList = GsonHelper.getInstance().fromJson(json, MyResList.class);
                listener.onResourceListLoaded(resList.getResList());
            }
            // Failures reach Error, which does nothing, so the listener gets no call on a failed
            // request.
            @Override
            public void Error(Object... args) {
            }
        }).dispatch();
    }

    /** Deletes a resource on the server and, on success, from the local database */
    public void deleteResource(String resourceId) {
        ApiEndpoint api = ApiEndpoint.DelRes;
        api.addParam("id", resourceId);
        new HttpUtils.RequestBuilder<>().setDataSource(ApiRequestBuilder.getInstance())
                .setRequestSpec(api).setRequestType(1).setCacheMode(0)
                .setCallback(new ResponseCallback() {
            @Override
            public void Success(String json) {
                BaseBean bean = GsonHelper.getInstance().fromJson(json, BaseBean.class);
                // Any other opt code leaves the local row in place and shows nothing.
                if (bean.get_APP_RESULT_OPT_CODE() == 110) {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.pep_del_ok), 0).show();
                    AnalyticsLogger.logEvent("jx200060", resourceId);
                    clearCache(resourceId);
                }
            }
            @Override
            public void Error(Object... args) {
            }
        }).dispatch();
    }

    /** Deletes a resource from the local database */
    public static void clearCache(String resourceId) {
        // Local-only removal; it can also be called directly without a server request.
        BookDatabase.getInstance().deleteResource(resourceId);
    }

    /** Builds the hierarchical chapter tree from a flat chapter list */
    public static List<ChapterBean> buildChapterTree(List<ChapterBean> chapters) {
        List<ChapterBean> frontMatter = new ArrayList<>();
        List<ChapterBean> bodyChapters = new ArrayList<>();
        List<ChapterBean> backMatter = new ArrayList<>();
        List<ChapterBean> result = new ArrayList<>();
        Map<String, ChapterBean> map = new HashMap<>();

        // Categorize chapters into front matter, body, and back matter
        for (int i = 0; i < chapters.size(); i++) {
            ChapterBean chapter = chapters.get(i);
            // Chapters with is_chapter "0" whose index_s contains "10" or "30", such as the
            // 1001-range and 3000-range indices PageIndexHelper gives pages before and after the
            // body, go to front or back matter; all others are body.
            if (chapter.getIndex_s().contains("10") && "0".equals(chapter.getIs_chapter())) {
                frontMatter.add(chapter);
            } else if (chapter.getIndex_s().contains("30") && "0".equals(chapter.getIs_chapter())) {
                backMatter.add(chapter);
            } else {
                bodyChapters.add(chapter);
                // Only body chapters are indexed, so a front or back matter chapter can never be a
                // parent.
                map.put(chapter.getId(), chapter);
            }
        }

        // Establish parent-child relationships in body chapters
        for (ChapterBean chapter : bodyChapters) {
            // A chapter whose pid is null or not found stays without a parent but is still
            // returned.
            if (chapter.getPid() != null) {
                ChapterBean parent = map.get(chapter.getPid());
                if (parent != null) {
                    chapter.setParent(parent);
                    List<ChapterBean> childList = parent.getChilds();
                    if (childList == null) {
                        childList = new ArrayList<>();
                        parent.setChilds(childList);
                    }
                    // Children are appended to an existing list, so running this twice over the
                    // same objects adds them again.
                    childList.add(chapter);
                }
            }
        }

        // The result is flat: every input chapter once, front, then body, then back, each group in
        // input order; nesting exists only through parent and childs.
        result.addAll(frontMatter);
        result.addAll(bodyChapters);
        result.addAll(backMatter);
        return result;
    }
}
