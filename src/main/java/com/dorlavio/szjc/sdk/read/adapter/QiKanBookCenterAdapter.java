/*
 * Lists periodical issues in a RecyclerView. Each card shows the name, the issue text, a combined
 * size, the publish date and a cover image loaded from a host list. Callers fill the list with
 * setPeriodicals, which replaces it, or appendPeriodicals, which extends it, and both redraw all
 * rows. The download button logs an analytics event, stops when storage is low, and otherwise
 * calls downloadBook. downloadBook records an issue that is already downloaded for the current
 * user, refuses one that is already queued, or enqueues a new BookDownloadTask.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.api.DeviceImageLoader;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.CenterPeriodicalBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.event.Placeholder;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.ProgressView;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.util.EmptyUtil;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class QiKanBookCenterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = QiKanBookCenterAdapter.class.getSimpleName();
    private HashMap<String, BookHolder> holderCache = new HashMap<String, BookHolder>();
    private Context context;
    /**
     * Hosts for the cover images, taken from the BookHost device list in the constructor.
     * ensurePicHosts falls back to the PicHost list only when this is null.
     */
    private List<DeviceEntity> hosts;
    private List<CenterPeriodicalBean> periodicals;

    public QiKanBookCenterAdapter(final Context context) {
        this.context = context;
        this.hosts = SessionManager.getInstance().getDeviceList(HostType.BookHost);
    }

    /**
     * If a list is already held, its contents are replaced in place. On the first call the
     * caller's list is adopted by reference, so later calls clear and refill that same caller
     * list. A null items throws once a list is held.
     */
    public void setPeriodicals(final List<CenterPeriodicalBean> items) {
        if (this.periodicals != null) {
            this.periodicals.clear();
            this.periodicals.addAll(items);
            this.notifyDataSetChanged();
        } else {
            this.periodicals = items;
            this.notifyDataSetChanged();
        }

        if (this.holderCache != null) {
            this.holderCache.clear();
        }
    }

    /**
     * Adds to the end of the held list, or adopts the caller's list on the first call. Unlike
     * setPeriodicals, it leaves holderCache as it is.
     */
    public void appendPeriodicals(final List<CenterPeriodicalBean> items) {
        if (this.periodicals != null) {
            this.periodicals.addAll(items);
            this.notifyDataSetChanged();
        } else {
            this.periodicals = items;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public BookHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindHolder((BookHolder) holder, position);

    }

    /**
     * Tablets get the item_book_pep layout and other devices get item_book_center_pep. Both are
     * read through the same BookHolder ids.
     */
    public BookHolder createHolder(final ViewGroup parent, final int viewType) {
        final View convertView;
        if (TabletChecker.isTablet(this.context)) {
            convertView = View.inflate(this.context, R.layout.item_book_pep, null);
        } else {
            convertView = View.inflate(this.context, R.layout.item_book_center_pep, null);
        }
        final BookHolder holder = new BookHolder(convertView, this.context);
        return holder;
    }

    /**
     * Resets every view a recycled holder may have changed earlier, then fills it from the
     * periodical at this position.
     */
    public void bindHolder(final BookHolder holder, final int position) {
        // This is set before the null check, so a null entry leaves the row visible with whatever
        // a recycled holder last showed.
        holder.itemLayout.setVisibility(View.VISIBLE);
        final CenterPeriodicalBean periodical = this.periodicals.get(position);
        if (periodical == null) {
            return;
        }
        holder.nameView.setText(periodical.getName());
        holder.gradeView.setVisibility(View.GONE);
        holder.editionView.setLines(2);
        holder.editionView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // Starts from getPer_year() and appends 年第, the month and 期, then on a new line （总第, the
        // total issue count and 期）. For month 3 and total 150 the second part reads 第3期 and then
        // （总第150期）.
        final StringBuffer sb = new StringBuffer(periodical.getPer_year()).append("年").append("第").append
                (periodical.getPer_month()).append("期").append("\n（总第").append(periodical.getPer_amount()).append("期）");
        holder.editionView.setText(sb.toString());
        // The size shown is the book size plus the resource zip size, formatted as one value.
        holder.sizeView.setText("期刊大小:" + CommonUtils.formatFileSize((long) periodical.getBook_size() + periodical.getRes_zip_size()));
        holder.publishTimeView.setVisibility(View.VISIBLE);
        // The publish time is shown only when s_modify_time is not empty. formatDate then needs at
        // least ten characters.
        if (!EmptyUtil.isEmpty(periodical.getS_modify_time())) {
            holder.publishTimeView.setText("发布时间:" + this.formatDate(periodical.getS_modify_time()));
        } else {
            holder.publishTimeView.setVisibility(View.GONE);
        }

        holder.gradeView.setVisibility(View.GONE);
        // The cover path is built from the periodical id under a fixed directory. Loading and
        // failure both show the default book background.
        String bookIconRemoteFileName = "/pub_cloud/100/10/" + periodical.getId() + "/1001.JPG";
        if (!TextUtils.isEmpty(bookIconRemoteFileName)) {
            final DeviceImageLoader loader = new DeviceImageLoader(this.hosts, holder.icon, bookIconRemoteFileName);
            loader.setError(R.drawable.book_default_bg).setPlaceholder(R.drawable
                    .book_default_bg)
                    .loadRotated(20);
        } else {
            final DeviceImageLoader loader = new DeviceImageLoader(this.hosts, holder.icon, bookIconRemoteFileName);
            loader.setError(R.drawable.book_default_bg).setPlaceholder(R.drawable
                    .book_default_bg)
                    .loadRotated(20);
        }

        // The button style is reset on every bind, because holders are reused across positions.
        holder.downloadLayout.setBackgroundResource(R.drawable.sel_selector);
        holder.downloadButton.setTextColor(this.context.getResources().getColor(R.color.pep_main));

        // Both branches set the text to 下载. The more-chapter button ends hidden in either case,
        // because it is set to GONE a few lines below.
        if (SessionManager.resourceEnabled) {
            holder.downloadButton.setText("下载");
            holder.gapView.setVisibility(View.GONE);
            holder.moreChapterButton.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setText("下载");
        }

        // Progress views start hidden on each bind. Nothing in this adapter shows them again.
        holder.progressBar.setVisibility(View.GONE);
        holder.progressTextView.setVisibility(View.GONE);

        holder.moreChapterButton.setVisibility(View.GONE);
        holder.context = context;

        // A new listener is set on every bind and captures this position's periodical, so a
        // recycled holder acts on the item it shows now.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                AnalyticsLogger.logEvent("jx200218", periodical.getId());
                // Both exit paths call onClickEventExit, so each instrumentation enter has a
                // matching exit.
                if (CommonUtils.isStorageLow(QiKanBookCenterAdapter.this.context)) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                downloadBook(periodical);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }


    /**
     * Keeps the first ten characters and turns dashes into dots, so 'YYYY-MM-DD hh:mm' becomes
     * 'YYYY.MM.DD'. A shorter string throws StringIndexOutOfBoundsException.
     */
    private String formatDate(final String datestr) {
        return datestr.substring(0, 10).replace("-", ".");
    }

    @Override
    public int getItemCount() {
        return this.periodicals == null ? 0 : this.periodicals.size();
    }

    /**
     * Plain view references, filled once when the row is created.
     */
    static class BookHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        ProgressView progressBar;
        TextView nameView;
        TextView sizeView;
        TextView publishTimeView;
        View moreChapterButton;
        RelativeLayout downloadLayout;
        View gapView;
        Button downloadButton;
        View itemLayout;
        TextView gradeView;
        TextView editionView;
        TextView progressTextView;
        Context context;

        public BookHolder(final View itemView, Context context) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.book_icon);
            this.progressBar = (ProgressView) itemView.findViewById(R.id.progress_bar);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.sizeView = (TextView) itemView.findViewById(R.id.tv_book_size);
            this.publishTimeView = (TextView) itemView.findViewById(R.id.tv_resource_size);
            this.moreChapterButton = itemView.findViewById(R.id.btn_moreChapter);
            this.downloadLayout = (RelativeLayout) itemView.findViewById(R.id.rl_download);
            this.gapView = itemView.findViewById(R.id.gap);

            // With resources disabled, the more-chapter button and the gap are hidden once, here.
            // bindHolder also hides the more-chapter button on every bind.
            if (!SessionManager.resourceEnabled) {
                this.moreChapterButton.setVisibility(View.GONE);
                this.gapView.setVisibility(View.GONE);
            }

            this.downloadButton = (Button) itemView.findViewById(R.id.item_mybook_download);
            this.itemLayout = itemView.findViewById(R.id.item_mybook_rlt);
            this.gradeView = (TextView) itemView.findViewById(R.id.tv_grad);
            this.editionView = (TextView) itemView.findViewById(R.id.tv_ed);
            this.progressTextView = (TextView) itemView.findViewById(R.id.tv_progress);
        }
    }

    /**
     * Decides among three outcomes for the periodical's id: already on disk, already queued, or
     * new. Only the new case starts a download.
     */
    private void downloadBook(CenterPeriodicalBean item) {
        try {
            String id = item.getId();
            // A ready file is never downloaded again. A toast is shown, a record for the current
            // user is inserted if none exists, and a Placeholder event is posted in both cases so
            // subscribers can refresh.
            if (BookEngine.isBookFileReady(BookDatabase.getInstance().getBook(id), id)) {
                final boolean bookRecordExist = BookDatabase.getInstance().existsBookRecord(SessionManager.getInstance()
                        .getUserId(), id);
                Toast.makeText(this.context, "期刊已下载，请在我的期刊进行查看", Toast.LENGTH_SHORT).show();
                if (bookRecordExist) {
                    EventBus.getDefault().post(new Placeholder());
                    return;
                } else {
                    BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), id);
                    EventBus.getDefault().post(new Placeholder());
                    return;
                }
            } else if (DownloadManager.getInstance().isTaskQueued(id)) {
                Toast.makeText(this.context, "该本书正在下载,请勿重复下载", Toast.LENGTH_SHORT).show();
                return;
            }
            // The task uses the periodical id as its name and the zip size as its downloaded size.
            // It is built with the SDK's context and enqueued in DownloadManager2 under the id.
            BookDownloadInfo downloadInfo = new BookDownloadInfo();
            downloadInfo.setName(id);
            downloadInfo.setDownloadedSize(item.getRes_zip_size());
            downloadInfo.setBookId(4);
            BookDownloadTask downloadTask = new BookDownloadTask(SzjcSdk.getContext(), downloadInfo);
            DownloadManager2.getInstance().enqueue(id, downloadTask);
        } catch (Exception e) {
            Log.e(TAG + "checkDownLoadBook()", "期刊下载失败");
        }
    }

    /**
     * 确保PicHosts变量已经初始化
     */
    public void ensurePicHosts() {
        // Fills hosts only when it is null, so a list already set in the constructor is kept.
        if (this.hosts == null) {
            this.hosts = SessionManager.getInstance().getDeviceList(HostType.PicHost);
        }
    }
}
