/*
 * Presents a book's chapter list and its saved marks as two swipeable tabs in a dialog, and
 * reports the pick through ChapterSelectListener. Chapters come from BookDatabase for bookId and
 * are ordered by CommonUtils.sortChapters; marks come from MarkManager and are sorted by
 * MarkBean's own ordering. A chapter tap passes the chapter id to onChapterSelected, and a mark
 * tap passes its page to onPageSelected. When a chapterId is given, the chapter list opens
 * scrolled to it.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.BaseDiaFragment;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.dorlavio.szjc.sdk.read.adapter.ChapterAdapter;
import com.dorlavio.szjc.sdk.read.adapter.MarkAdapter;
import com.dorlavio.szjc.sdk.read.adapter.PepPageAdapter;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.dorlavio.szjc.sdk.read.mark.MarkManager;
import com.dorlavio.szjc.sdk.read.utils.ReadLayoutUtil;
import com.dorlavio.szjc.sdk.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 弹出的dialog
 */

public class ChapterListFragment extends BaseDiaFragment {
    private TabLayout tabLayout;
    private String bookId;
    private ViewPager viewPager;
    private View chapterPageView;
    private View markPageView;
    private ListView markList;
    private ListView chapterList;

    private List<View> pageViews;
    private List<ChapterBean> chapters;
    /**
     * Replaced in initViews by the sorted list the mark adapter shows; the click handler reads
     * rows from this same field.
     */
    private List<MarkBean> marks = new ArrayList<>();
    private ChapterSelectListener listener;
    private MarkAdapter markAdapter;
    /**
     * Chapter to scroll to when the list opens; null leaves the list at the top.
     */
    private String chapterId;

    public ChapterListFragment() {

    }

    /**
     * These arguments live only in fields, not in a Bundle. A copy recreated by the system through
     * the empty constructor has no book id, chapter id or listener, and closes itself in onCreate.
     */
    @SuppressLint("ValidFragment")
    public ChapterListFragment(String bid, ChapterSelectListener selectListener) {
        this.bookId = bid;
        this.listener = selectListener;
    }

    @SuppressLint("ValidFragment")
    public ChapterListFragment(String bid, String chapterId, ChapterSelectListener selectListener) {
        this.bookId = bid;
        this.chapterId = chapterId;
        this.listener = selectListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reader opens a new list from its menu, with the listener and the book id.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Landscape gets a third of the given width and portrait two thirds: 1920 gives 640 in
     * landscape, and 1080 gives 720 in portrait.
     */
    @Override
    protected int computeWidth(int width) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return width / 3;
        } else {
            return width * 2 / 3;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_res_list;
    }

    @Override
    public void initViews() {
        LinearLayout linearLayout = (LinearLayout) findView(R.id.frag_res_list_ll);
        ReadLayoutUtil.applyLayout(getActivity(), linearLayout);
        viewPager = (ViewPager) findView(R.id.reder_viewpager_cb);
        tabLayout = (TabLayout) findView(R.id.tab);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorHeight(CommonUtils.dp2px(2.0F));
        tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.pep_gray), ContextCompat.getColor(getContext(), R.color.pep_main));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.pep_indicat));
        ViewCompat.setElevation(tabLayout, 10.0F);
        // Both pages inflate the same layout, so each holds its own ListView with the id
        // lv_myresource. chapterList comes from markPageView, which is page 0 and pairs with the
        // first label, the chapter list; markList comes from chapterPageView, page 1, under the
        // mark-list label.
        chapterPageView = LayoutInflater.from(getActivity()).inflate(R.layout.view_res_lists_pep, null);
        markPageView = LayoutInflater.from(getActivity()).inflate(R.layout.view_res_lists_pep, null);
        chapterList = (ListView) markPageView.findViewById(R.id.lv_myresource);
        markList = (ListView) chapterPageView.findViewById(R.id.lv_myresource);
        pageViews = new ArrayList<>();
        pageViews.add(markPageView);
        pageViews.add(chapterPageView);
        List<String> tabLabels = new ArrayList<>();
        tabLabels.add(getString(R.string.chapter_list));
        tabLabels.add(getString(R.string.mark_list));
        chapters = new ArrayList<>();
        chapters = BookDatabase.getInstance().queryChapters(bookId);
        // sortedChapters feeds both the adapter and the click handler, so a row position picks the
        // same chapter in each.
        final List<ChapterBean> sortedChapters = CommonUtils.sortChapters(chapters);
        final ChapterAdapter adapter = new ChapterAdapter(getActivity(), sortedChapters);
        chapterList.setAdapter(adapter);
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                listener.onChapterSelected(sortedChapters.get(position).getId());
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        // Selects the row whose chapter id matches. With no match, the list stays at the top; if
        // several rows match, the last one wins.
        if (chapterId != null) {
            for (int i = 0; i < sortedChapters.size(); i++) {
                if (chapterId.equals(sortedChapters.get(i).getId())) {
                    chapterList.setSelection(i);
                }
            }
        }
        // The marks are sorted in place before they reach the adapter, so a row position in the
        // click handler indexes the same order.
        marks = MarkManager.getInstance((BookPageInfo) null).getMarks();
        Collections.sort(marks);
        markAdapter = new MarkAdapter(getActivity(), marks);
        markList.setAdapter(markAdapter);
        markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // A mark's file name is the page it marks.
                listener.onPageSelected(marks.get(position).getFilename());
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        // tabLabels and pageViews line up by index. setupWithViewPager runs after the pager has
        // its adapter and builds the tabs from that adapter's page titles, starting on page 0.
        PepPageAdapter pageAdapter = new PepPageAdapter(pageViews, tabLabels);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(0);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * No presenter is used; all data is read synchronously in initViews, so the data and loading
     * callbacks below stay empty.
     */
    @Override
    protected ViewContracts.CompletionCallback createPresenter() {
        return null;
    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected void onItemUpdated(Object data, int page) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showEmpty() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getGravity() {
        return 3;
    }

    /**
     * onChapterSelected receives an id from the sorted chapter list, and onPageSelected receives
     * the tapped mark's getFilename value.
     */
    public interface ChapterSelectListener {
        void onChapterSelected(String cid);
        void onPageSelected(int page);
    }
}
