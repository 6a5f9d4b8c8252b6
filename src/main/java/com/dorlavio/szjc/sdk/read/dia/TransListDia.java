/*
 * Right-side dialog with three ViewPager tabs listing one user's uploading, downloading and
 * finished resources, with each tab title showing its count. loadResources reads all three lists
 * from BookDatabase and binds each to its own adapter and RecyclerView. EventBus events for
 * download progress and deletions re-query the database, refresh the adapters and rewrite the tab
 * titles. The dialog registers on the bus in initData and unregisters in onDestroy. Events arrive
 * on the main thread, so the handlers can touch the views directly.
 */
package com.dorlavio.szjc.sdk.read.dia;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.BaseDiaFragment;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.event.Divider;
import com.dorlavio.szjc.sdk.event.ResourceDownloadTask;
import com.dorlavio.szjc.sdk.read.adapter.ResDowndAdapter;
import com.dorlavio.szjc.sdk.read.adapter.ResTransAdapter;
import com.dorlavio.szjc.sdk.read.adapter.ResUpAdapter;
import com.dorlavio.szjc.sdk.read.utils.ReadLayoutUtil;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class TransListDia extends BaseDiaFragment implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private String userId;
    private String bookId;
    private ResUpAdapter uploadAdapter;
    private ResDowndAdapter downloadAdapter;
    private ResTransAdapter finishedAdapter;
    private View uploadPage, downloadPage, finishedPage;
    private RecyclerView downloadList, uploadList, finishedList;
    private List<View> pages;
    /**
     * Format strings whose %d is filled from tabCounts at the same index. Index 0 is upload, 1 is
     * download and 2 is finished, the same order as pages.
     */
    private String[] tabTitles = {"正在上传(%d)", "正在下载(%d)", "已完成(%d)"};
    private int[] tabCounts = new int[3];
    private List<ResourceBean> uploadResources;
    private List<ResourceBean> downloadResources;
    private List<ResourceBean> finishedResources;

    TabLayout tabLayout;
    private ResPagerAdapter pagerAdapter;


    public static TransListDia newInstance(String bookId) {
        Bundle bundle = new Bundle();
        TransListDia dia = new TransListDia();
        if (!TextUtils.isEmpty(bookId)) {
            // The "bookid" argument is stored only when non-empty, so initViews then reads a null
            // bookId.
            bundle.putString("bookid", bookId);
        }
        dia.setArguments(bundle);
        return dia;
    }

    @Override
    protected void onItemUpdated(Object data, int position) {

    }

    @Override
    public int getStyle() {
        return R.style.PepDiaCommnRight;
    }

    @Override
    protected int getGravity() {
        return Gravity.RIGHT;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(ResourceDownloadTask event) {
        // Ignores events unless pageIndex is 1, 2 or 7.
        if (!(event.pageIndex == 2 || event.pageIndex == 1 || event.pageIndex == 7)) {
            return;
        }
        // Task ids 1 and 2 reload lists from the database. Error code 2 reloads the downloading
        // list and error code 1 reloads the uploading list. Both are cleared and refilled in
        // place, so they stay the same list objects the adapters were built with.
        if (event.getTaskId() == 1 || event.getTaskId() == 2) {
            if (downloadAdapter != null) {
                if (event.getErrorCode() == 2) {
                    downloadResources.clear();
                    downloadResources.addAll(BookDatabase.getInstance().queryResourcesByStatus(userId, bookId, DownloadConstants.STATE_PROGRESS + ""));
                    downloadAdapter.notifyDataSetChanged();
                }
            }
            // The finished list is re-queried on every reloading event and is a new list object
            // each time, so it must be handed to finishedAdapter through setResources.
            finishedResources = BookDatabase.getInstance().queryPendingResources(userId);
            if (uploadAdapter != null) {
                if (event.getErrorCode() == 1) {
                    uploadResources.clear();
                    uploadResources.addAll(BookDatabase.getInstance().queryResourcesByStatus(userId, bookId, "2"));
                    uploadAdapter.notifyDataSetChanged();
                }
            }
            if (finishedAdapter != null) {
                finishedAdapter.setResources(finishedResources);
                finishedAdapter.notifyDataSetChanged();
            }
        }

        // The progress is passed on for every accepted event, whatever its task id: error code 1
        // goes to the upload adapter and error code 2 to the download adapter.
        if (uploadAdapter != null) {
            if (event.getErrorCode() == 1) {
                uploadAdapter.onDownloadProgress(event);
            }
        }
        if (downloadAdapter != null) {
            if (event.getErrorCode() == 2) {
                downloadAdapter.onDownloadProgress(event);
            }
        }
        refreshTabTitles();
    }

    private void refreshTabTitles() {
        // Needs all three lists to be non-null, which loadResources ensures. For 3 uploads the
        // first tab then reads "正在上传(3)", built through getPageTitle.
        tabCounts[0] = uploadResources.size();
        tabCounts[1] = downloadResources.size();
        tabCounts[2] = finishedResources.size();

        for (int i = 0; i < tabCounts.length; i++) {
            if (tabLayout != null) tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void deleteEvent(Divider event) {
        // A Divider event re-reads all three lists. Here the finished list comes from status "1"
        // of this book, not from queryPendingResources.
        downloadResources.clear();
        downloadResources.addAll(BookDatabase.getInstance().queryResourcesByStatus(userId, bookId, DownloadConstants.STATE_PROGRESS + ""));
        uploadResources.clear();
        uploadResources.addAll(BookDatabase.getInstance().queryResourcesByStatus(userId, bookId, "2"));
        finishedResources = BookDatabase.getInstance().queryResourcesByStatus(userId, bookId, "1");
        if (finishedAdapter != null) {
            finishedAdapter.setResources(finishedResources);
            finishedAdapter.notifyDataSetChanged();
        }
        refreshTabTitles();
    }

    @Override
    protected ViewContracts.CompletionCallback createPresenter() {
        return null;
    }

    public void loadResources() {
        // The downloading list uses the STATE_PROGRESS status and the uploading list uses status
        // "2", both limited to this user and book. The finished list is queried by user only.
        downloadResources = BookDatabase.getInstance().queryResourcesByStatus(userId, bookId, DownloadConstants.STATE_PROGRESS + "");
        uploadResources = BookDatabase.getInstance().queryResourcesByStatus(userId, bookId, "2");
        finishedResources = BookDatabase.getInstance().queryPendingResources(userId);
        // The counts are filled before the pager is built, because setupWithViewPager reads the
        // tab titles through getPageTitle.
        tabCounts[0] = uploadResources.size();
        tabCounts[1] = downloadResources.size();
        tabCounts[2] = finishedResources.size();

        uploadAdapter = new ResUpAdapter(getActivity(), uploadResources);
        downloadAdapter = new ResDowndAdapter(getActivity(), downloadResources);
        finishedAdapter = new ResTransAdapter(finishedResources, getActivity());

        setupList(uploadAdapter, uploadList);
        setupList(downloadAdapter, downloadList);
        setupList(finishedAdapter, finishedList);

    }

    public void setupList(RecyclerView.Adapter adapter, RecyclerView list) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected void initData(Bundle icicle) {
        // Registration is matched by the unregister in onDestroy. Without it the two @Subscribe
        // methods never run.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        LinearLayout frag_res_trans_pep_ll = (LinearLayout) findView(R.id.frag_res_trans_pep_ll);
        if (TabletChecker.isTablet(getContext())) {
            ReadLayoutUtil.adjustLayout((Activity) getContext(), frag_res_trans_pep_ll);
        } else {
            ReadLayoutUtil.adjustLayout((Activity) getContext(), frag_res_trans_pep_ll);
        }
        userId = SessionManager.getInstance().getUserId();
        bookId = getArguments() != null ? getArguments().getString("bookid") : null;
        viewPager = (ViewPager) findView(R.id.download_viewpager_cb);
        tabLayout = (TabLayout) findView(R.id.tab);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorHeight(CommonUtils.dp2px(2.0f));
        tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.pep_gray), ContextCompat.getColor(getContext(), R.color.pep_main));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.pep_indicat));
        ViewCompat.setElevation(tabLayout, 10.0f);
        // All three pages inflate the same layout, and each page's list is looked up by the same
        // R.id.rv inside its own page view.
        uploadPage = LayoutInflater.from(getContext()).inflate(R.layout.view_list_pep, null);
        downloadPage = LayoutInflater.from(getContext()).inflate(R.layout.view_list_pep, null);
        finishedPage = LayoutInflater.from(getContext()).inflate(R.layout.view_list_pep, null);
        finishedList = (RecyclerView) finishedPage.findViewById(R.id.rv);
        downloadList = (RecyclerView) downloadPage.findViewById(R.id.rv);
        uploadList = (RecyclerView) uploadPage.findViewById(R.id.rv);

        pages = new ArrayList<>();
        pages.add(uploadPage);
        pages.add(downloadPage);
        pages.add(finishedPage);

        // Must run before setupWithViewPager, so that the adapters, lists and tab counts exist
        // when the tabs are first created and titled.
        loadResources();
        pagerAdapter = new ResPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    protected int computeWidth(int width) {
        if (TabletChecker.isTablet(getContext())) {
            // On tablets the dialog takes half the given width, so 1200 px becomes 400 px; phones
            // use the full width.
            return width / 2;
        } else {
            return width;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_res_trans_pep;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        NBSActionInstrumentation.onPageSelectedEnter(position, this);
        // Opening the finished tab re-queries the pending resources, but the adapter is refreshed
        // only when the new list is non-empty. An empty result leaves the previous rows on screen.
        if (position == 2) {
            finishedResources = BookDatabase.getInstance().queryPendingResources(userId);
            if (finishedResources.size() > 0) {
                if (finishedAdapter == null) {
                    finishedAdapter = new ResTransAdapter(finishedResources, getActivity());
                }
                finishedAdapter.setResources(finishedResources);
                finishedAdapter.notifyDataSetChanged();
            }
        }
        NBSActionInstrumentation.onPageSelectedExit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pages are fixed, pre-inflated views. instantiateItem attaches the view at that position,
     * destroyItem detaches it, and the view itself serves as the page key, matched by identity.
     */
    private class ResPagerAdapter extends PagerAdapter {

        private List<View> pages;


        public ResPagerAdapter(List<View> pages) {
            this.pages = pages;
        }


        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the outer tabTitles and tabCounts, so they change only after
            // refreshTabTitles or loadResources has updated the counts.
            return String.format(tabTitles[position], tabCounts[position]);
        }
    }
}
