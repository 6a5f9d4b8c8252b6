/*
 * Shows a list of books as RecyclerView rows, each with a cover, title, grade, edition and size
 * text, and a download control. In viewMode 1 the list gets one extra trailing "add" tile. The
 * label on each row's button works as that row's state: clicks compare the label text to choose
 * delete, cancel, resume, update or first download, and bind and download events set the label.
 * Rows that are bound are kept in holderMap by book id, so onDownloadEvent can update the visible
 * row for a book without rebinding it. Tapping a cover of a downloaded book opens a reading
 * screen, and the book then moves to the top of the list.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.BookDownloader;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.task.BookUpdateTask;
import com.dorlavio.szjc.sdk.task.TransferEventDispatcher;
import com.dorlavio.szjc.sdk.event.DownloadCancelEvent;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.JumpEvent;
import com.dorlavio.szjc.sdk.api.DeviceImageLoader;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.callback.PathCallback;
import com.dorlavio.szjc.sdk.read.dia.ConfirmDialog2;
import com.dorlavio.szjc.sdk.read.utils.ReadLogger;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.util.NetworkUtils;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.util.ThemeUtils;
import com.dorlavio.szjc.sdk.view.ProgressView;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.unzip.UnzipManager;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class BookAdapter extends RecyclerView.Adapter {
    /**
     * Package-private and false unless set from outside; when true, a cover tap opens the book
     * through SzjcSdk.openBook at a random page instead of starting a reading activity.
     */
    boolean useDirectRead;
    private Context context;
    private List<BookBean> books;
    private PathCallback actionListener;
    private ConfirmDialog2 currentDialog;
    /**
     * Book id to the holder bound to it now. bindItemHolder keeps this current so onDownloadEvent
     * only updates rows that are on screen; a recycled holder is first removed from its old id.
     */
    private HashMap<String,BookViewHolder> holderMap=new HashMap<>();
    private List<DeviceEntity> hostList;
    /**
     * Only decides which "add" drawable the trailing tile shows; setPeriodicalMode switches it
     * away from "book".
     */
    private String bookType="book";
    /**
     * 1 shows the trailing add tile and the download, resume, update and cancel states; 2 labels
     * every row's button for deletion and makes onDownloadEvent do nothing. Any other value shows
     * no add tile and leaves the button as it is.
     */
    int viewMode=1;
    public static final String TAG="BookAdapter";
    /**
     * Chooses the update path for textbooks: when true, files are deleted and a DownloadManager2
     * task is started; when false, a BookUpdateTask is registered with TransferEventDispatcher.
     */
    private boolean  serviceDownloadEnabled;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        bindItemHolder((BookViewHolder) v, i);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same holder; the add tile is told apart by position in
        // bindItemHolder, not by type.
        return createItemHolder(parent, viewType);
    }

    /**
     * The picture host list is read once here and passed to each cover loader; setPeriodicalMode
     * and updateHostListIfNeeded can replace it later.
     */
    public BookAdapter(List<BookBean> books, Context context,PathCallback listener) {
        this.books=books;
        this.context=context;
        actionListener=listener;
        hostList= SessionManager.getInstance().getDeviceList(HostType.PicHost);
    }

    /**
     * Refills the adapter's own list instance in place rather than taking newBooks, so any caller
     * holding that list sees the change. Nothing happens to the data when books is null. holderMap
     * is cleared in both cases because the ids it holds may no longer match the rows.
     */
    public void updateBooks(List<BookBean> newBooks) {
        if(books!=null){
            books.clear();
            books.addAll(newBooks);
            notifyDataSetChanged();
        }
        if(holderMap!=null){
            holderMap.clear();
        }
    }

    public void setViewMode(int mode) {
        viewMode=mode;
    }
    public void setDownloadEnabled(boolean serviceDownloadEnabled) {
        this.serviceDownloadEnabled=serviceDownloadEnabled;
    }

    /**
     * The holder is built from itemLayout, which is the primary layout under the child theme and
     * the normal book layout otherwise.
     */
    public BookViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View viewRoot = View.inflate(context, R.layout.item_book_pep, null);
        LinearLayout ll_book = (LinearLayout) viewRoot.findViewById(R.id.ll_book_item);
        View itemLayout = null;
        if (ThemeUtils.isChildTheme()) {
            itemLayout = View.inflate(context, R.layout.item_book_pep_primary, null);
            ll_book.setBackgroundColor(context.getResources().getColor(R.color.child_bg_light_orange));
        } else {
            itemLayout = View.inflate(context, R.layout.item_book_pep, null);
            ll_book.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
        BookViewHolder holder = new BookViewHolder(itemLayout, context);
        return holder;
    }
    /**
     * Binds one row and installs its click listeners. The listeners capture position, the holder
     * and the DownloadData read at bind time, so they act on that snapshot until the row is bound
     * again.
     */
    public void bindItemHolder(final BookViewHolder holder, final int position) {
        // A recycled holder may still be stored under the id of the book it showed before;
        // removing it here keeps onDownloadEvent from updating the wrong row.
        holderMap.values().remove(holder);
        // The slot one past the last book is the add tile; getItemCount only adds it in viewMode
        // 1. With 3 books, position 3 lands here.
        if(position==books.size()){
            //add
            if(bookType.equals("book"))
                holder.coverView.setImageResource(R.drawable.add_selector);
            else
                holder.coverView.setImageResource(R.drawable.add_p_selector);
            // The text and controls are hidden and only the cover stays visible as the add button.
            holder.itemLayout.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            // Posts JumpEvent(1) on the default EventBus instead of calling anything directly, so
            // whoever subscribes decides what happens.
            holder.coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JumpEvent event=new JumpEvent(1);
                    EventBus.getDefault().post(event);
                }
            });
            return ;
        }
        // Reset because this holder may have been the add tile before it was recycled.
        holder.itemLayout.setVisibility(View.VISIBLE);
        // holder.bookBean is the same object held in books, so status changes made to it later (in
        // onDownloadEvent or on a cover tap) are seen the next time the row is bound.
        holder.bookBean = books.get(position);
        if(holder.bookBean==null)
            return ;
        // Registered only after the null check, so a null entry leaves the holder out of the map
        // and its views as they were.
        holderMap.put(holder.bookBean.getId(),holder);
        String bookName = holder.bookBean.getZxxkc_name();
        // The grade line joins nj_name, then sub_heading if it is not empty, then fascicule_name,
        // with no separators; for parts "A", "" and "B" it reads "AB".
        StringBuilder sb = new StringBuilder();
        sb.append(holder.bookBean.getNj_name());

        if (!TextUtils.isEmpty(holder.bookBean.getSub_heading())) {
            sb.append(holder.bookBean.getSub_heading());
        }
        sb.append(holder.bookBean.getFascicule_name());
        String grade = sb.toString();
        holder.gradeView.setText(grade);
        if (TextUtils.isEmpty(holder.bookBean.getEd()))
            holder.edView.setText("");
        else
            holder.edView.setText(holder.bookBean.getEd().trim().replace(" ",""));
        // Rows with book_type 1 hide the grade, use getName as the title, and replace the edition
        // text with a two-line label made from year, sub_heading and s_creator_name.
        if(holder.bookBean.getBook_type()==1){//期刊
            holder.gradeView.setVisibility(View.INVISIBLE);
            bookName=holder.bookBean.getName();
            holder.edView.setLines(2);

            StringBuffer periodicalPublicationTime = new StringBuffer(holder.bookBean.getYear())
                    .append("年").append("第").append(holder.bookBean.getSub_heading())
                    .append("期").append("\n（总第").append(holder.bookBean.getS_creator_name()).append("期）");
            holder.edView.setText(periodicalPublicationTime.toString());
        }
        holder.nameView.setText(bookName);
        // With resources disabled only the textbook size is shown; otherwise textbook and resource
        // sizes are added together, for example 30 MB plus 20 MB is formatted from 50 MB, and the
        // label depends on book_type.
        if(!SessionManager.resourceEnabled){

            holder.sizeView.setText("课本大小:"+ CommonUtils.formatFileSize(holder.bookBean.getTextbook_size_mobile()));
        }else {
            if(holder.bookBean.getBook_type()==1){
                holder.sizeView.setText("期刊大小:"+ CommonUtils.formatFileSize(holder.bookBean.getTextbook_size_mobile()+holder.bookBean.getResource_size_mobile()));
            }else {
                holder.sizeView.setText("教材大小:"+ CommonUtils.formatFileSize(holder.bookBean.getTextbook_size_mobile()+holder.bookBean.getResource_size_mobile()));
            }
        }

        String url;

        // Both branches set the release text from getYear when the row has a publication time or
        // is not book_type 1; book_type 1 rows with no publication time get empty text.
        if(holder.bookBean.getBook_type()==1){
            String publicationTime = holder.bookBean.getPublication_time();
            if(!EmptyUtil.isEmpty(holder.bookBean.getPublication_time())){
                String formatPublicationTime=publicationTime.substring(0,4)+"."+publicationTime.substring(4,6)+"."+publicationTime.substring(publicationTime.length()-2,publicationTime.length());
                holder.resourceSizeView.setText("发布时间:"+holder.bookBean.getYear());
            }else{
                holder.resourceSizeView.setText("");
            }
            // For book_type 1 the cover path is built from the id, so a book "b1" loads
            // "/pub_cloud/100/10/b1/1001.JPG" from the host list; other books use their own
            // cover_url.
            url="/pub_cloud/100/10/"+holder.bookBean.getId()+"/1001.JPG";
        }else {
            holder.resourceSizeView.setText("发布时间:"+holder.bookBean.getYear());
            url=holder.bookBean.getCover_url();
        }
        // The loader gets the adapter's current host list, which setPeriodicalMode may have
        // changed to the book hosts.
        DeviceImageLoader imageLoader=new DeviceImageLoader(hostList,holder.coverView,url);
        imageLoader.setError(R.drawable.book_default_bg).setPlaceholder(R.drawable.book_default_bg)
                .loadRotated(20);
        // Read once per bind. data is captured by the cover listener below, and isAddTask chooses
        // the button state in viewMode 1.
        final DownloadData data=DownloadManager.getInstance().getDownloadData(holder.bookBean.getId());
        boolean isAddTask=DownloadManager.getInstance().isTaskQueued(holder.bookBean.getId());
        ThemeUtils.applyCustomFont(context,holder.downloadButton);
        if(ThemeUtils.isChildTheme()&& Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            holder.downloadButton.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Three exclusive states: a queued task shows the cancel label and waiting text, with the
        // progress bar filled from data when it exists; a book that is finished and has
        // download_status 1 hides the whole download area; anything else shows the resume label
        // with progress cleared.
        if(viewMode==1) {
            if (isAddTask) {
                 //is adding task
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setText("等待中");
                if( data!=null){
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressText.setText("");
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress((int) data.getProgress());
                }
                holder.moreChapterView.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                holder.downloadLayout.setSelected(true);
            }else if(holder.bookBean.isBookFinish&&holder.bookBean.getDownload_status()==1){
                holder.progressText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadLayout.setVisibility(View.GONE);
            } else {
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_goOn));
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.moreChapterView.setVisibility(View.VISIBLE);
                holder.gapView.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.progressText.setText("");
                holder.downloadLayout.setSelected(false);
            }


            //showUpdateState
            if (holder.bookBean.isUpdate) {
                // Runs after the three states above, so an update flag wins over them, including a
                // finished book whose download area was just hidden.
                holder.moreChapterView.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_update));
                holder.downloadLayout.setSelected(true);
            }
        }else if(viewMode==2){
            // Delete mode: every row shows the delete label, whatever its download state.
            holder.moreChapterView.setVisibility(View.GONE);
            holder.gapView.setVisibility(View.GONE);
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_del));
            holder.downloadLayout.setSelected(true);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
        }
        // to  moreChapterView
        holder.moreChapterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only the book id to the callback; what opens next is up to the
                // PathCallback supplied to the constructor.
                AnalyticsLogger.logEvent("jx200180",holder.bookBean.getId());
                if (actionListener != null) {
                    actionListener.onPath(holder.bookBean.getId());
                }
            }
        });
        // Set on every bind because the holder is constructed with a context but the constructor
        // does not store it.
        holder.context=context;
        //download button
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen by the label text compared ignoring case, so any change to
                // the label strings or to where labels are set changes which action a click runs.
                if (holder.downloadButton.getText().toString().equalsIgnoreCase(CommonUtils.getStringRes(R.string.pep_del))) {
                    AnalyticsLogger.logEvent("jx200176",holder.bookBean.getId());
                    currentDialog=new ConfirmDialog2((Activity)context);
                    currentDialog.setTitleVisible(false);
                    if(holder.bookBean.isInvide())
                        currentDialog.setMessage(CommonUtils.getStringRes(R.string.pep_fate));
                    else
                        currentDialog.setMessage(CommonUtils.getStringRes(R.string.pep_del_book));
                    currentDialog.setConfirm(CommonUtils.getStringRes(R.string.btn_commit), new ConfirmDialog2.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Guards the position captured at bind time against a list that has
                            // since shrunk, for example after another row was deleted without this
                            // one being rebound.
                            if(position>=books.size()){
                                currentDialog.dismiss();
                                return;
                            }

                            // File deletion is queued on a background pool and returns at once,
                            // while the database rows and download records are cleared on this
                            // thread.
                            currentDialog.dismiss();
                            deleteBookFiles(holder.bookBean.getId());
                            CommonUtils.deleteBookRows(holder.bookBean.getId());
                            // Marks the list entry as not downloaded before removing it, which
                            // also updates the same bean held by the holder.
                            books.get(position).setDownload_status(0);
                            DownloadManager.getInstance().finishTask(holder.bookBean.getId());
                            TransferEventDispatcher.getInstance().cancelTask(holder.bookBean.getId());
                            books.remove(position);
                            notifyItemRemoved(position);
                            // Following notifyItemRemoved with a full refresh rebinds every row,
                            // so listeners holding the old positions of later rows are replaced.
                            notifyDataSetChanged();
                        }
                    });

                    currentDialog.setCancel(CommonUtils.getStringRes(R.string.s_cancle), new ConfirmDialog2.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            currentDialog.dismiss();
                        }
                    });
                    currentDialog.show();
                }else if (holder.downloadButton.getText().toString().equalsIgnoreCase("取消")) {
                    // Taken when the label equals the literal text in the condition above; labels
                    // set through R.string.s_cancle elsewhere reach this branch only if the two
                    // texts match.
                    AnalyticsLogger.logEvent("jx200220",holder.bookBean.getId());
                    //正在下载中,点击了取消。
                    final ConfirmDialog2 cancelDialog=new ConfirmDialog2((Activity)context);
                    cancelDialog.setTitleVisible(false);
                    cancelDialog.setMessage("确定取消下载吗?");
                    cancelDialog.setConfirm(CommonUtils.getStringRes(R.string.btn_commit), new ConfirmDialog2.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            cancelDialog.dismiss();
                            holder.progressBar.setVisibility(View.GONE);
                            holder.progressText.setVisibility(View.GONE);
                            //取消书本下载
                            BookDownloader downloader=DownloadManager.getInstance().finishTask(holder.bookBean.getId());
                            //remove downloading task
                            if(downloader!=null){
                                // A downloader that has already finished is left alone; only an
                                // unfinished one has its download removed.
                                if(!downloader.isDownloaded()){
                                    downloader.removeDownload();
                                }
                            }
                            // Rebinding the row recomputes its button state from DownloadManager
                            // instead of setting the labels here by hand.
                            notifyItemChanged(holder.getLayoutPosition());
                            EventBus.getDefault().post(new DownloadCancelEvent());
                        }
                    });
                    cancelDialog.setCancel(CommonUtils.getStringRes(R.string.s_cancle), new ConfirmDialog2.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            cancelDialog.dismiss();
                        }
                    });
                    cancelDialog.show();

                } else if (holder.downloadButton.getText().toString().equalsIgnoreCase(CommonUtils.getStringRes(R.string.pep_goOn))) {
                    // 继续下载

                    if (!NetworkUtils.isConnected()) {
                        // Without a connection the resume click stops here and the row keeps the
                        // resume label.
                        Toast.makeText(context, "暂无网络连接，请设置", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The list of chapters still to download is passed unchanged to BookEngine on
                    // the worker thread.
                    final List list = BookDatabase.getInstance().queryUndownloadedChapters(holder.bookBean.getId());

                    // Nothing left to download on a book already marked downloaded: the controls
                    // are hidden and no task is started. An empty list on a book that is not
                    // marked downloaded still starts the download below.
                    if(EmptyUtil.isEmpty(list)&&holder.bookBean.getDownload_status()==1){
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        holder.moreChapterView.setVisibility(View.GONE);
                        holder.gapView.setVisibility(View.GONE);
                        holder.downloadButton.setVisibility(View.GONE);
                        return;
                    }
                    // The row is switched to the cancel label and an empty progress bar before the
                    // background work starts, so a second tap goes to the cancel branch.
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(0);
                    holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                    holder.downloadLayout.setSelected(true);
                    holder.moreChapterView.setVisibility(View.GONE);
                    holder.gapView.setVisibility(View.GONE);
                    holder.progressBar.setProgress(0);
                    ThreadPoolManager.getSinglePool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // In offline mode the book is downloaded without checking it first;
                            // otherwise checkBookAndDownload runs the check before downloading.
                            if (SessionManager.offlineMode) {
                                //离线模式，不去检查书本ID，直接区下载
                                BookEngine.downloadBook(holder.bookBean.getId(), list);
                            } else {
                                BookEngine.checkBookAndDownload(holder.bookBean.getId(), list);
                            }
                        }
                    });
                }else if(holder.downloadButton.getText().toString().equalsIgnoreCase(CommonUtils.getStringRes(R.string.pep_update))){
                    //update
                    if(holder.bookBean.getBook_type()==1){//期刊
                        // Periodicals are downloaded again through startBookDownload, which
                        // refuses a book already queued, and the row's label is left as it was.
                        startBookDownload(holder.bookBean);
                    }else {//课本
                        String id=holder.bookBean.getId();
                        AnalyticsLogger.logEvent("jx200181",id);
                        // The mobile-data toast is a notice only; the update goes on either way.
                        if (NetworkUtils.isMobileData()) {
                            Toast.makeText(context,"正在使用移动网络",Toast.LENGTH_SHORT).show();
                        }
                        // The file ready check and chapter count run on the pool so they see the
                        // state after deleteBookFiles has removed the files.
                        if(serviceDownloadEnabled){
                            deleteBookFiles(holder.bookBean.getId());
                            BookDownloadInfo downloadInfo=new BookDownloadInfo();
                            downloadInfo.setName(holder.bookBean.getId());
                            AnalyticsLogger.logEvent("jx200181",holder.bookBean.getId());
                            final BookBean updateBook=holder.bookBean;
                            // Queued on the same single pool as the deletion, so it runs after the
                            // files are gone.
                            ThreadPoolManager.getSinglePool().execute(() -> {
                                // setBookId(2) is set only when BookEngine.isBookFileReady is true
                                // and at least one chapter is unfinished; otherwise the info keeps
                                // its default.
                                int t1=BookDatabase.getInstance().countUnfinishedChapters(updateBook.getId());
                                if(BookEngine.isBookFileReady(updateBook,updateBook.getId())&&t1>0){
                                    downloadInfo.setBookId(2);
                                }
                                BookDownloadTask downloadTask=new BookDownloadTask(SzjcSdk.getContext(),downloadInfo);
                                DownloadManager2 downloadManager=DownloadManager2.getInstance();
                                downloadManager.startDownload(downloadInfo.getName(),downloadTask);
                            });
                        }else {
                            // Without service downloads the update is handed to
                            // TransferEventDispatcher under the book id; the delete path cancels
                            // it there with the same id.
                            BookUpdateTask task=new BookUpdateTask(id);
                            TransferEventDispatcher.getInstance().registerTask(id,task);
                        }

                        // The label switches to cancel at once, before any download event arrives.
                        holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                        holder.downloadLayout.setSelected(true);
                        holder.moreChapterView.setVisibility(View.GONE);
                        holder.gapView.setVisibility(View.GONE);
                    }


                }else if (holder.downloadButton.getText().toString().equalsIgnoreCase(CommonUtils.getStringRes(R.string.pep_download))) {
                    // As with updates, mobile data only shows a toast; low storage is the only
                    // case here that stops the download.
                    if (NetworkUtils.isMobileData()) {
                        Toast.makeText(context,"正在使用移动网络",Toast.LENGTH_SHORT).show();
                    }
                    AnalyticsLogger.logEvent("jx200218",holder.bookBean.getId());
                    if(CommonUtils.isStorageLow(context)){
                        return;
                    }
                    BookDownloadInfo downloadInfo=new BookDownloadInfo();
                    // The resource size is passed as the downloaded size for the new task.
                    downloadInfo.setDownloadedSize(holder.bookBean.getResource_size_mobile());
                    downloadInfo.setName(holder.bookBean.getId());
                    // Unlike the update path, the chapter count and file check run on the UI
                    // thread here, before the task is started.
                    int t1=BookDatabase.getInstance().countUnfinishedChapters(holder.bookBean.getId());
                    if(BookEngine.isBookFileReady(holder.bookBean,holder.bookBean.getId())&&t1>0){
                        downloadInfo.setBookId(2);
                    }
                    BookDownloadTask downloadTask=new BookDownloadTask(SzjcSdk.getContext(),downloadInfo);
                    DownloadManager2 downloadManager=DownloadManager2.getInstance();
                    downloadManager.startDownload(downloadInfo.getName(),downloadTask);
                    // The row enters the cancel state right away; later progress comes through
                    // onDownloadEvent.
                    holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                    holder.downloadLayout.setSelected(true);
                    holder.progressBar.setProgress(0);
                    holder.progressText.setText("");
                    holder.moreChapterView.setVisibility(View.GONE);
                    holder.gapView.setVisibility(View.GONE);
                }

            }
        });
        //书的图标 to  book activity
        holder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // holder.bookBean is null when the row was bound to a null entry or has only ever
                // been the add tile.
                if (holder.bookBean==null) {
                    return;
                }
                // Download status is read again from the database, since the bean in the list may
                // be out of date.
                BookBean bookBean = BookDatabase.getInstance().getBook(holder.bookBean.getId());
                if (bookBean==null) {
                    return;
                }
                if (bookBean.getDownload_status() != 1) {
                    // data is the DownloadData captured at bind time, not read now: with no record
                    // the user is told to download, and with one they are told to wait.
                    if(data==null){
                        Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.go_download), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.loading_later), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A book still being unzipped cannot be opened yet.
                if(UnzipManager.getInstance().isUnzipping(holder.bookBean.getId())){
                    Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.pep_unzip), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The reader needs the PDF at the pub51 directory plus "<id>/<id>.pdf"; for id
                // "b1" that is "<dir>b1/b1.pdf". If it is missing, the files are deleted and the
                // bean and database are reset to status 0, so the row can be downloaded again
                // after it is rebound.
                File bookFile=new File(SessionManager.getInstance().getPub51Dir()+holder.bookBean.getId()+"/"+holder.bookBean.getId()+".pdf");
                if(!bookFile.exists()){
                    Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.bookdestory), Toast.LENGTH_SHORT).show();
                    deleteBookFiles(holder.bookBean.getId());
                    holder.bookBean.setDownload_status(0);
                    resetDownloadRecord(0,holder.bookBean.getId());

                    return;
                }

                if(useDirectRead){
                    // rand.nextInt(100) gives a page from 0 to 99.
                    Random rand = new Random();
                    int page = rand.nextInt(100);
                    SzjcSdk.openBook(context,holder.bookBean.getId(),page);
                    return ;
                }

                // to book activity
                AnalyticsLogger.logEvent("jx200175", String.format("{%s}",holder.bookBean.getId()));
                // Both logs run before the activity starts; only the activity class depends on
                // whether the device is a tablet.
                ReadLogger.log("jx200125", String.format("{%s}", holder.bookBean.getId()),holder.bookBean.getId(),"");
                Intent intent;
                if (TabletChecker.isTablet(context)) {
                    intent = new Intent(context, ReadActivity.class);
                } else {
                    intent = new Intent(context, ReadActivityPhone.class);
                }
                intent.putExtra("bookid", holder.bookBean.getId());
                if (!EmptyUtil.isNull(holder.bookBean.getBook_type()))
                    intent.putExtra("bookType", holder.bookBean.getBook_type());
                context.startActivity(intent);
                // When the read time is saved, the book moves to index 0 and the whole list is
                // refreshed. This uses the position captured at bind time, which the refresh then
                // renews for every row.
                if(BookDatabase.getInstance().updateLastReadTime(holder.bookBean.getId())){
                    books.remove(position);
                    books.add(0,holder.bookBean);
                    notifyDataSetChanged();
                }


            }
        });
        // Applied last so that no state branch above leaves the chapter button visible while
        // resources are disabled.
        if(!SessionManager.resourceEnabled){
            holder.moreChapterView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a DownloadManager2 task for a periodical with setBookId(4); a book already queued in
     * DownloadManager only gets a toast.
     */
    private void startBookDownload(BookBean book){
        try{
            String bookId=book.getId();
            BookDatabase.getInstance().getBook(bookId);
            if(DownloadManager.getInstance().isTaskQueued(bookId)){
                Toast.makeText(context,"该本书正在下载,请勿重复下载",Toast.LENGTH_SHORT).show();
                return ;
            }

            BookDownloadInfo downloadInfo=new BookDownloadInfo();
            downloadInfo.setName(bookId);
            downloadInfo.setDownloadedSize(book.getResource_size_mobile());
            downloadInfo.setBookId(4);
            BookDownloadTask downloadTask=new BookDownloadTask(SzjcSdk.getContext(),downloadInfo);
            DownloadManager2 downloadManager=DownloadManager2.getInstance();
            downloadManager.startDownload(bookId,downloadTask);

        }catch (Exception e){
            // Any exception is logged and swallowed, so the caller gets no error and the row keeps
            // whatever label it had.
            Log.e(TAG + "checkDownLoadBook()", "期刊下载失败");
        }
    }


    /**
     * Writes the same status to the book row and to every chapter row of that book, so the two
     * stay in step; the cover tap uses 0 for a missing file.
     */
    private void resetDownloadRecord(int status,String book_id) {

        BookDatabase.getInstance().updateBookDownloadStatus(status,book_id);
        BookDatabase.getInstance().updateChapterDownloadStatusByBook(status,book_id);
    }

    /**
     * Logs the analytics event, then deletes on the single pool and returns before the files are
     * gone. Work queued on the same pool later runs after the deletion.
     */
    private void deleteBookFiles(final String bookId) {
        AnalyticsLogger.logEvent("jx200176",bookId);
        ThreadPoolManager.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                CommonUtils.deleteBookFiles(bookId);
            }
        });
    }


    @Override
    public int getItemCount() {
        // In viewMode 1 there is one extra row for the add tile: 3 books give 4 items. In other
        // modes the count equals the list size.
        return viewMode==1?books.size()+1:books.size();
    }

    /**
     * Updates a visible row in place from a download event, looked up by id in holderMap; a book
     * with no bound row is skipped, and its state is rebuilt from DownloadManager and the bean on
     * its next bind.
     */
    public void onDownloadEvent(final DownloadTask downloadTask) {
        // In delete mode rows must keep the delete label, so download events are ignored.
        if(viewMode==2)
            return;
        // Only events whose error code is 2 are handled; all others are dropped.
        if(downloadTask.getErrorCode()==2){
            // The event title is used as the book id key for holderMap.
            String zipId = downloadTask.title;
            BookViewHolder holder = holderMap.get(zipId);
            if (holder!= null) {
                // The task id picks how the row changes; statuses that no case handles leave the
                // row unchanged.
                int status=downloadTask.getTaskId();
                switch (status) {
                    case 1:
                        // A visible chapter button means the row is not yet in its busy state, so
                        // the first event switches it to the cancel label; later events skip that
                        // step.
                        if(holder.progressBar.getVisibility() == View.GONE||holder.progressBar.getVisibility() == View.INVISIBLE){
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.progressText.setVisibility(View.VISIBLE);
                        }

                        if(holder.moreChapterView.getVisibility() != View.GONE){
                            holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                            holder.progressText.setText("等待中");
                            holder.moreChapterView.setVisibility(View.GONE);
                            holder.gapView.setVisibility(View.GONE);
                            holder.downloadLayout.setSelected(true);
                        }
                        break;
                    case 3:
                        if(holder.progressBar.getVisibility() == View.GONE||holder.progressBar.getVisibility() == View.INVISIBLE){
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.progressText.setVisibility(View.VISIBLE);
                        }

                        if(holder.moreChapterView.getVisibility() != View.GONE){
                            holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                            holder.moreChapterView.setVisibility(View.GONE);
                            holder.gapView.setVisibility(View.GONE);
                            holder.downloadLayout.setSelected(true);
                        }
                        // Progress is capped at 100, so 104 shows as 100, and the event tag
                        // becomes the progress text.
                        holder.progressBar.setProgressWithText(downloadTask.getProgress()>100?100:downloadTask.getProgress(), null);
                        holder.progressText.setText(downloadTask.getTag());
                        break;
                    // Hides the bar but keeps the progress text; the chapter button, if still
                    // visible, stays as it is, and only the gap and label change.
                    case 5:
                        if(holder.moreChapterView.getVisibility() != View.GONE) {
                            holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                            holder.gapView.setVisibility(View.GONE);
                            holder.downloadLayout.setSelected(true);
                        }
                        // Placed outside the check so the bar is hidden even for rows already in
                        // the busy state.
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.VISIBLE);
                        break;
                    // Puts the row back in the resume state and finishes the task in
                    // DownloadManager without changing the bean.
                    case 13:
                        holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_goOn));
                        ThemeUtils.isChildTheme();
                        holder.moreChapterView.setVisibility(View.VISIBLE);
                        holder.gapView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        holder.downloadLayout.setSelected(false);
                        // finishTask here and in the next two cases is called with the bound
                        // bean's id, which matches the map key the event title was looked up with.
                        DownloadManager.getInstance().finishTask(holder.bookBean.getId());
                        break;
                    // Same as the case above, but the bean in the list is also set to
                    // download_status 0 with isBookFinish true.
                    case 9:
                        holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_goOn));
                        ThemeUtils.isChildTheme();
                        holder.moreChapterView.setVisibility(View.VISIBLE);
                        holder.gapView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        holder.downloadLayout.setSelected(false);
                        // The bean is the list's object, so these values carry into the next bind;
                        // with status 0 it falls into the resume state there.
                        holder.bookBean.setDownload_status(0);
                        holder.bookBean.isBookFinish = true;
                        DownloadManager.getInstance().finishTask(holder.bookBean.getId());
                        break;
                    // The row's download controls are hidden and the bean is marked downloaded
                    // with isBookFinish true, which sends the next bind in viewMode 1 to the
                    // finished state unless the task is still queued.
                    case 8:
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        holder.downloadLayout.setVisibility(View.GONE);
                        // Together with isBookFinish this makes the bean meet the finished-row
                        // check used at bind time.
                        holder.bookBean.setDownload_status(1);
                        holder.bookBean.isBookFinish=true;
                        DownloadManager.getInstance().finishTask(holder.bookBean.getId());
                        break;
                    default:
                        break;
                }
                // Repeated after the switch because the resume cases above make the chapter button
                // visible again.
                if(!SessionManager.resourceEnabled){
                    holder.moreChapterView.setVisibility(View.GONE);
                }
            }

        }

    }

    /**
     * Reloads picture hosts only when none are held, so a list already set, including the book
     * hosts from setPeriodicalMode, is kept.
     */
    public void updateHostListIfNeeded(){
        if(hostList==null)
            hostList= SessionManager.getInstance().getDeviceList(HostType.PicHost);
    }

    /**
     * Changes the add drawable and points cover loading at the book hosts; the argument is not
     * read. Rows bound earlier keep their old loaders until they are bound again.
     */
    public void setPeriodicalMode(String periodical) {
        bookType="bookPeriodical";
        hostList= SessionManager.getInstance().getDeviceList(HostType.BookHost);

    }

    /**
     * Looks up every child view once; bindItemHolder sets their content and state on each bind.
     */
    static class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        ProgressView progressBar;
        TextView nameView;
        TextView sizeView;
        TextView resourceSizeView;
        Button downloadButton;
        BookBean bookBean;
        Context context;
        View itemLayout;


        TextView gradeView;
        TextView edView;
        RelativeLayout downloadLayout;
        View moreChapterView;
        View gapView;
        TextView progressText;
        /**
         * The context argument is not stored here; bindItemHolder sets the context field.
         */
        public BookViewHolder(View view, Context context) {
            super(view);
            coverView =  (ImageView) view.findViewById(R.id.book_icon);
            progressBar= (ProgressView) view.findViewById(R.id.progress_bar);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            sizeView = (TextView) view.findViewById(R.id.tv_book_size);
            resourceSizeView = (TextView) view.findViewById(R.id.tv_resource_size);
            moreChapterView=view.findViewById(R.id.btn_moreChapter);
            gapView=view.findViewById(R.id.gap);
            // Hides the chapter button and gap at creation when resources are disabled; bind and
            // download events hide the chapter button again after any state change.
            if(!SessionManager.resourceEnabled){
                moreChapterView.setVisibility(View.GONE);
                gapView.setVisibility(View.GONE);
            }
            downloadButton = (Button) view.findViewById(R.id.item_mybook_download);
            downloadLayout = (RelativeLayout) view.findViewById(R.id.rl_download);
            itemLayout = view.findViewById(R.id.item_mybook_rlt);
            gradeView = (TextView) view.findViewById(R.id.tv_grad);
            edView = (TextView) view.findViewById(R.id.tv_ed);
            progressText= (TextView) view.findViewById(R.id.tv_progress);

        }
    }

}
