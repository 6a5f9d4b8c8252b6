/*
 * Shows a list of books, each with a cover, details and one download button whose label sets what
 * a click does. In mode 1 it adds a trailing "add" cell that posts a JumpEvent, and each row's
 * label comes from DownloadManager's queue state and the book's download_status and update flag.
 * In mode 2 every row offers delete. Button clicks delete, cancel, resume, update or start a
 * download, and file deletion, update enqueueing and resume checks share one single-thread pool,
 * so they run in the order they are submitted. holderMap maps each book id to the holder now
 * showing it, so that onDownloadEvent, called from outside, can change a row's progress without a
 * rebind.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.api.DeviceImageLoader;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.JumpEvent;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.BookDownloader;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.task.BookUpdateTask;
import com.dorlavio.szjc.sdk.task.TransferEventDispatcher;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.event.Placeholder;
import com.dorlavio.szjc.sdk.read.callback.PathCallback;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.dia.ConfirmDialog2;
import com.dorlavio.szjc.sdk.read.utils.ReadLogger;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.NetworkUtils;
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

public class BookPhoneAdapter extends RecyclerView.Adapter<BookPhoneAdapter.BookViewHolder> {

    public static final String TAG = "BookPhoneAdapter";
    private Context context;
    /**
     * Gets the book id when the more-chapter button is clicked. It may be null, and the click
     * handler checks for that before calling it.
     */
    private PathCallback actionListener;
    private List<BookBean> books;
    /**
     * Host list handed to DeviceImageLoader for cover images. It is read in the constructor and
     * read again by ensurePicHost only while it is null.
     */
    private List<DeviceEntity> picHost;
    /**
     * Value 1 gives the download view with the extra add cell, and value 2 gives the delete view.
     * Any other value runs neither state branch in onBindViewHolder, and getItemCount then reports
     * only the books.
     */
    private int mode = 1;
    /**
     * Chooses the path the update action takes: when true it deletes the files and enqueues a
     * BookDownloadTask on DownloadManager2, and when false it dispatches a BookUpdateTask.
     */
    private boolean multiDownload;
    /**
     * When true, a cover click on a downloaded book opens it through SzjcSdk.openBook with a
     * random value instead of starting ReadActivityPhone.
     */
    private boolean randomReadEnabled;
    /**
     * The delete confirmation is held in this field, so its confirm and cancel callbacks dismiss
     * whichever delete dialog was created last.
     */
    private ConfirmDialog2 dialog;

    /**
     * Maps a book id to the holder currently bound to that book. onBindViewHolder fills it,
     * onDownloadEvent reads it, and setBooks clears it.
     */
    private HashMap<String,BookViewHolder> holderMap = new HashMap<>();

    /**
     * Keeps the caller's list reference rather than a copy of it, so setBooks and the delete and
     * move-to-front actions change that same list object.
     */
    public BookPhoneAdapter(List<BookBean> books, Context context, PathCallback actionListener) {

        this.books = books;
        this.context = context;
        this.actionListener = actionListener;
        picHost = SessionManager.getInstance().getDeviceList(HostType.PicHost);
    }

    /**
     * Replaces the contents in place and refreshes every row. If the adapter's list is null, no
     * rows are copied and no refresh happens, but the map is still cleared; progress events for
     * rows already on screen are then dropped until each row is bound again.
     */
    public void setBooks(List<BookBean> books) {

        if (this.books != null) {
            this.books.clear();
            this.books.addAll(books);
            notifyDataSetChanged();
        }
        if(holderMap != null){
            holderMap.clear();
        }
    }

    /**
     * Does not notify the adapter itself, so the caller must refresh before the row count and
     * button labels follow the new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMultiDownload(boolean multiDownload) {
        this.multiDownload = multiDownload;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = View.inflate(context, R.layout.item_book_pep_phone, null);
        return new BookViewHolder(view,context);
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, final int position) {

        // A recycled holder gives up its old book's entry only while the map still points at it.
        // If another holder has since claimed that id, removing the entry would cut that holder
        // off from progress events.
        if (holder.book != null && holderMap.get(holder.book.getId()) == holder) {
            holderMap.remove(holder.book.getId());
        }
        // The background is set on every bind because a recycled view keeps the color from its
        // previous use.
        if (ThemeUtils.isChildTheme()){
            holder.itemBackground.setBackgroundColor(context.getResources().getColor(R.color.child_bg_light_orange));
        }else{
            holder.itemBackground.setBackgroundColor(Resources.getSystem().getColor(android.R.color.white));
        }
        // 判断是否为教材添加按钮
        if (position == books.size()) {

            // 显示添加图标并隐藏其他信息
            holder.coverImage.setImageResource(R.drawable.add_selector);
            // This case occurs only in mode 1, where getItemCount reports one extra row; with 3
            // books, position 3 is the add cell. The map entry for the holder's old book was
            // already dropped above, so this cell gets no download events for it.
            holder.itemLayout.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            holder.downloadLayout.setVisibility(View.INVISIBLE);
            holder.itemLayout.setVisibility(View.GONE);

            // 添加点击事件
            holder.coverImage.setOnClickListener(v -> {
                // 发送跳转事件
                JumpEvent event = new JumpEvent(1);
                // Posts JumpEvent(1) on the default EventBus. The code shown here does not handle
                // it.
                EventBus.getDefault().post(event);
            });

            // 隐藏底部的图片
            setButtonsVisibility(holder, View.GONE);
            // Returns before any download or more-chapter listener is set; this cell's download
            // area is hidden instead.
            return;
        }

        // 显示底部的图片
        setButtonsVisibility(holder, View.VISIBLE);

        // 为下载按钮应用自定义样式
        ThemeUtils.applyCustomFont(context,holder.downloadButton);

        // Shown again because a recycled holder may last have been the add cell, which hid this
        // area.
        holder.downloadLayout.setVisibility(View.VISIBLE);

        holder.itemLayout.setVisibility(View.GONE);
        holder.itemLayout.setVisibility(View.GONE);

        // 更新书籍
        holder.book = books.get(position);
        if(holder.book == null) return;
        // From this point, onDownloadEvent updates for this book id go to this holder.
        holderMap.put(holder.book.getId(),holder);

        String name = holder.book.getZxxkc_name();
        StringBuilder sb = new StringBuilder();
        // The parts are joined with no separator, and sub_heading is skipped when it is empty; for
        // example "A", "B", "C" becomes "ABC".
        sb.append(holder.book.getNj_name());
        if(!TextUtils.isEmpty(holder.book.getSub_heading())){
            sb.append(holder.book.getSub_heading());
        }
        sb.append(holder.book.getFascicule_name());
        holder.gradeText.setText(sb.toString());
        String ed = holder.book.getEd();

        if (TextUtils.isEmpty(ed)) {
            holder.editionText.setText("");
        }else {
            // Trims the edition and then removes every remaining space, so " X Y " is shown as
            // "XY".
            holder.editionText.setText(holder.book.getEd().trim().replace(" ", ""));
        }

        holder.nameText.setText(name);

        if (!SessionManager.resourceEnabled) {
            // With resources disabled only the textbook size is shown. With them enabled, the
            // mobile textbook and resource sizes are added together before formatting.
            holder.sizeText.setText("课本大小:" + CommonUtils.formatFileSize(holder.book.getTextbook_size_mobile()));
        }else {
            holder.sizeText.setText("教材大小:" + CommonUtils.formatFileSize(holder.book.getTextbook_size_mobile()+holder.book.getResource_size_mobile()));
        }
        holder.resourceSizeText.setText("发布时间:" + holder.book.getYear());

        // 加载书籍封面图片
        String coverUrl = holder.book.getCover_url();
        int cornerSize = 20;
        // Loads the cover with corners of 20 and uses book_default_bg both while loading and on
        // error.
        new DeviceImageLoader(picHost, holder.coverImage, coverUrl)
                .setError(R.drawable.book_default_bg)
                .setPlaceholder(R.drawable.book_default_bg)
                .loadRotated(cornerSize);

        // 重置下载状态
        DownloadData data = DownloadManager.getInstance().getDownloadData(holder.book.getId());
        boolean isDownloading = DownloadManager.getInstance().isTaskQueued(holder.book.getId());

        // The checks run in order: a queued task first, then finished (isBookFinish together with
        // status 1), then status 0, then any other status. After that, isUpdate overrides the
        // label in every case.
        if (mode == 1) {

            if (isDownloading) {

                // 如果正在下载该书，则将进度条显示为"等待中"状态，并将下载按钮文本设置为"取消"
                holder.progressBar.setVisibility(View.VISIBLE);
                // A queued row shows the waiting text until progress arrives. If DownloadManager
                // already holds data, that progress is cast to int and applied straight away.
                holder.progressBar.setText("等待中");
                if (data != null) {
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressText.setText("");
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress((int) data.getProgress());
                }
                holder.moreChapterButton.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                holder.downloadLayout.setSelected(true);

            } else if (holder.book.isBookFinish && holder.book.getDownload_status() == 1) {

                // 如果下载完成，则隐藏进度文本、进度条、更多章节按钮、间隔和下载按钮
                holder.progressText.setVisibility(View.GONE);
                // A finished row hides every control, so only a cover click can act on it.
                holder.progressBar.setVisibility(View.GONE);
                holder.moreChapterButton.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);

            } else if (holder.book.getDownload_status() == 0) {

                // 如果下载状态为0，则将下载按钮文本设置为"继续"，并显示更多章节按钮和间隔，隐藏进度文本和进度条
                holder.downloadButton.setText("继续");
                // Status 0 gets the literal label "继续", which the click handler turns into
                // resumeDownload.
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.moreChapterButton.setVisibility(View.VISIBLE);
                holder.gapView.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.progressText.setText("");
                holder.downloadLayout.setSelected(false);

            } else {

                // 其他下载状态：将下载按钮文本设置为 pep_goOn，并显示更多章节按钮和间隔，隐藏进度文本和进度条
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_goOn));
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.moreChapterButton.setVisibility(View.VISIBLE);
                holder.gapView.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.progressText.setText("");
                holder.downloadLayout.setSelected(false);

            }

            // 如果书籍需要更新，则隐藏更多章节按钮和间隔，显示下载按钮，并将下载按钮文本设置为"更新"
            if (holder.book.isUpdate) {

                // This runs after the branch above, so a book flagged for update shows the update
                // label even when the finished branch had hidden the button.
                holder.moreChapterButton.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_update));
                holder.downloadLayout.setSelected(true);

            }

        } else if (mode == 2) {

            // 更多章节按钮
            holder.moreChapterButton.setVisibility(View.GONE);
            // Mode 2 puts every row into the delete state, whatever its download state is.
            holder.gapView.setVisibility(View.GONE);

            // 下载按钮
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_del));
            holder.downloadLayout.setSelected(true);

            // 进度条和进度文本
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);

        }

        // 设置更多章节按钮点击事件
        holder.moreChapterButton.setOnClickListener(view -> {

            // 记录事件
            AnalyticsLogger.logEvent("jx200180", holder.book.getId());

            // 调用动作监听器回调
            if (actionListener != null) {
                // Hands over only the book id; what happens next is up to the listener.
                actionListener.onPath(holder.book.getId());
            }
        });

        holder.context = this.context;
        // 设置下载按钮点击事件
        holder.downloadButton.setOnClickListener(v -> {

            // 获取下载按钮
            Button button = holder.downloadButton;

            // 获取按钮的文本内容
            String txt = button.getText().toString();

            // 根据按钮的文本内容执行相应的操作
            if (txt.equalsIgnoreCase(CommonUtils.getStringRes(R.string.pep_del))) {
                // The click action is chosen by comparing the button's current label, ignoring
                // case, with each known label. Labels come from binding, from the handlers below,
                // or from onDownloadEvent, and a label that matches no branch makes the click do
                // nothing.
                AnalyticsLogger.logEvent("jx200176", holder.book.getId());
                dialog = new ConfirmDialog2((Activity) context);
                dialog.setTitleVisible(false);
                if(holder.book.isInvide()){
                    dialog.setMessage(CommonUtils.getStringRes(R.string.pep_fate));
                }else{
                    dialog.setMessage(CommonUtils.getStringRes(R.string.pep_del_book));
                }
                dialog.setConfirm(CommonUtils.getStringRes(R.string.btn_commit), () -> {
                    // 删除按钮

                    // 判断当前位置是否超过书籍列表大小
                    if (position >= books.size()) {
                        // The captured position comes from bind time. If the list has since
                        // shrunk, indexing would go out of range, so the dialog just closes.
                        dialog.dismiss();
                        return;
                    }

                    dialog.dismiss();
                    // 删除书籍文件夹
                    deleteBookFiles(holder.book.getId());
                    // The file deletion runs later on the single pool, while the database rows are
                    // deleted here on the calling thread.
                    CommonUtils.deleteBookRows(holder.book.getId());
                    // 更新
                    books.get(position).setDownload_status(0);

                    // The task is cleared from both DownloadManager and the dispatcher, so later
                    // bindings and events find nothing left for this book.
                    DownloadManager.getInstance().finishTask(holder.book.getId());
                    TransferEventDispatcher.getInstance().removeTask(holder.book.getId());

                    // 删除
                    books.remove(position);
                    // The full refresh after the removal rebinds every row, so each listener
                    // captures its new position; without it, rows below would keep stale indexes.
                    notifyItemRemoved(position);
                    notifyDataSetChanged();
                });
                dialog.setCancel(CommonUtils.getStringRes(R.string.s_cancle), ()->{
                    dialog.dismiss();
                });
                dialog.show();
            } else if (txt.equalsIgnoreCase("取消")) {
                // 取消按钮
                AnalyticsLogger.logEvent("jx200220", holder.book.getId());
                // 创建一个提示框，询问用户是否取消下载
                ConfirmDialog2 confirmDialog = new ConfirmDialog2((Activity) context);
                // The confirm action hides the progress area, cancels the task, and rebinds this
                // row.
                confirmDialog.setTitleVisible(false);
                confirmDialog.setMessage("确定取消下载吗?");
                confirmDialog.setConfirm(CommonUtils.getStringRes(R.string.btn_commit), () -> {
                    confirmDialog.dismiss();
                    holder.progressBar.setVisibility(View.GONE);
                    holder.progressText.setVisibility(View.GONE);

                    // Posts a Placeholder on the default EventBus; any subscribers are not shown
                    // here.
                    EventBus.getDefault().post(new Placeholder());

                    BookDownloader finishTask = DownloadManager.getInstance().finishTask(holder.book.getId());
                    // Partial data is removed only when the downloader exists and has not
                    // completed, so a finished download's files stay in place.
                    if(finishTask != null && !finishTask.isDownloaded()){
                        finishTask.removeDownload();
                    }
                    // Rebinds using the holder's current position, so the label is worked out
                    // again from the managers' state after finishTask.
                    notifyItemChanged(holder.getLayoutPosition());
                });
                confirmDialog.setCancel(CommonUtils.getStringRes(R.string.s_cancle), () -> {
                    confirmDialog.dismiss();
                });
                confirmDialog.show();

            } else if (txt.equalsIgnoreCase("继续")) {
                // 判断网络是否可用，如果没网则提示 "暂无网络连接，请设置"
                if (!NetworkUtils.isConnected()) {
                    // With no connection the click only shows a message, and nothing is queued.
                    Toast.makeText(context, "暂无网络连接，请设置", Toast.LENGTH_SHORT).show();
                } else {
                    // 继续按钮
                    if (NetworkUtils.isMobileAvailable()) {
                        // 如果使用移动网络，则提示用户确认
                        ConfirmDialog2 confirmDialog = new ConfirmDialog2(context);
                        confirmDialog.setTitleVisible(false);
                        confirmDialog.setMessage("是否使用移动网络下载，请确认！");
                        confirmDialog.setConfirm(CommonUtils.getStringRes(R.string.btn_commit), () -> {
                            // 重新下载
                            resumeDownload(holder);
                            // 关闭提示框
                            confirmDialog.dismiss();
                        });
                        confirmDialog.setCancel(CommonUtils.getStringRes(R.string.s_cancle), () -> {
                            confirmDialog.dismiss();
                        });
                        confirmDialog.show();
                    } else {
                        // 非移动网络时直接重新下载
                        resumeDownload(holder);
                    }
                }
            } else if (txt.equalsIgnoreCase(CommonUtils.getStringRes(R.string.pep_update))) {
                // 更新按钮
                String bookId = holder.book.getId();
                AnalyticsLogger.logEvent("jx200181", bookId);

                if (multiDownload) {

                    // 删除文件夹
                    deleteBookFiles(holder.book.getId());
                    // Only the name is set here. Unlike the download branch below, no version is
                    // set.
                    BookDownloadInfo downloadInfo = new BookDownloadInfo();
                    downloadInfo.setName(holder.book.getId());

                    AnalyticsLogger.logEvent("jx200181", holder.book.getId());

                    // Captured now because the background task runs later, when the holder may
                    // already be bound to a different book.
                    final BookBean updateBook = holder.book;
                    // Queued on the same single pool as the deletion, so it runs after the files
                    // are gone.
                    ThreadPoolManager.getSinglePool().execute(() -> {
                        // Runs on the single pool after the deleteBookFiles task queued above, so
                        // the chapter count and file check see the state after deletion.
                        int undownloadedSegmentCount = BookDatabase.getInstance().countUnfinishedChapters(updateBook.getId());

                        if (BookEngine.isBookFileReady(updateBook, updateBook.getId())) {
                            if (undownloadedSegmentCount > 0) {
                                // Set to 2 only when the book file is ready and at least one
                                // chapter is unfinished; for example, a count of 3 sets 2, and a
                                // count of 0 leaves the default.
                                downloadInfo.setBookId(2);
                            }
                        }

                        // 创建一个 BookDownloadTask 对象，并将它添加到 DownloadManager2 中
                        BookDownloadTask downloadTask = new BookDownloadTask(SzjcSdk.getContext(), downloadInfo);
                        DownloadManager2.getInstance().enqueue(downloadInfo.getName(), downloadTask);
                    });

                } else {

                    // 更新书籍
                    BookUpdateTask task = new BookUpdateTask(bookId);
                    // Without multiDownload, the update is handed to the dispatcher under the book
                    // id, and no files are deleted first.
                    TransferEventDispatcher.getInstance().dispatchEvent(bookId, task);

                }

                // The row switches to the cancel state at once, without waiting for the first
                // progress event.
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                holder.downloadLayout.setSelected(true);
                holder.moreChapterButton.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
            } else if (txt.equalsIgnoreCase(CommonUtils.getStringRes(R.string.pep_download))) {

                AnalyticsLogger.logEvent("jx200218", holder.book.getId());

                // When storage is low the click returns without queuing anything, and the label
                // stays as it was.
                if (CommonUtils.isStorageLow(context)) {
                    return;
                }

                // 创建下载信息对象
                BookDownloadInfo downloadInfo = new BookDownloadInfo();
                // 设置版本
                downloadInfo.setVersion(String.valueOf(holder.book.getResource_size_mobile()));
                // 设置名称
                downloadInfo.setName(holder.book.getId());

                // Unlike the update path, this count and the file check run on the calling thread.
                int undownloadedSegmentCount = BookDatabase.getInstance().countUnfinishedChapters(holder.book.getId());
                if (BookEngine.isBookFileReady(holder.book, holder.book.getId())) {
                    if (undownloadedSegmentCount > 0) {
                        downloadInfo.setBookId(2);
                    }
                }
                BookDownloadTask downloadTask = new BookDownloadTask(SzjcSdk.getContext(), downloadInfo);
                DownloadManager2.getInstance().enqueue(downloadInfo.getName(), downloadTask);

                // 更新下载按钮、下载布局和进度条信息
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                holder.downloadLayout.setSelected(true);
                holder.progressBar.setProgress(0);
                holder.progressText.setText("");
                holder.moreChapterButton.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
            }
        });

        // 设置阅读图标点击事件
        holder.coverImage.setOnClickListener(v -> {
            // 如果书籍为空，则返回
            if (holder.book == null) {
                // The add cell does not use this listener, so a null book here means no book has
                // been bound yet.
                return;
            }

            // 查询书籍信息
            BookBean localBook = BookDatabase.getInstance().getBook(holder.book.getId());
            // 如果本地书籍信息为空，则返回
            if (localBook == null) {
                // A book with no local record ignores the click.
                return;
            }
            // 如果本地书籍下载状态为完成
            if (localBook.getDownload_status() == 1) {

                // 如果书籍不在解压中
                if (!UnzipManager.getInstance().isUnzipping(holder.book.getId())) {
                    // 检查书籍文件是否存在
                    File file = new File(SessionManager.getInstance().getPub51Dir() + holder.book.getId() + "/" + holder.book.getId() + ".pdf");
                    // 如果书籍文件不存在
                    if (!file.exists()) {
                        // Reached when the expected file is missing, for example pub51Dir "/x/"
                        // with id "b1" gives "/x/b1/b1.pdf". The files are deleted and status 0 is
                        // written to the bean and database, but the row is not rebound, so its
                        // label changes only on the next binding.
                        Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.bookdestory), Toast.LENGTH_SHORT).show();
                        deleteBookFiles(holder.book.getId());
                        // 更新书籍下载状态
                        holder.book.setDownload_status(0);
                        updateDownloadStatus(0, holder.book.getId());
                    } else {
                        if (randomReadEnabled) {
                            Random random = new Random();
                            // nextInt(100) returns a value from 0 to 99, which is passed to
                            // openBook.
                            int size = random.nextInt(100);
                            SzjcSdk.openBook(context, holder.book.getId(), size);
                        } else {
                            // 记录阅读事件
                            AnalyticsLogger.logEvent("jx200175", String.format("{%s}", holder.book.getId()));
                            ReadLogger.logRead("jx200125",
                                    String.format("{%s}", holder.book.getId()), holder.book.getId(), "");
                            // 打开阅读页面
                            Intent intent = new Intent(context, ReadActivityPhone.class);
                            intent.putExtra("bookid", holder.book.getId());
                            // The activity receives only the book id, under the "bookid" extra.
                            context.startActivity(intent);
                            // 更新书籍阅读时间
                            boolean isUpdate = BookDatabase.getInstance().updateLastReadTime(holder.book.getId());
                            // 如果更新成功
                            if (isUpdate) {
                                // 移除书籍
                                books.remove(position);
                                // 将书籍添加到第一个位置
                                books.add(0, holder.book);
                                // When the last-read time is stored, the book moves to the front.
                                // For example, clicking C at position 2 in [A,B,C] gives [C,A,B],
                                // and the full refresh rebinds every row to its new position.
                                notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // While the book is still being unzipped, the click only shows a message.
                    Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.pep_unzip), Toast.LENGTH_SHORT).show();
                }

            } else {
                // With no download data captured at bind time the user is told to download;
                // otherwise they are told to wait.
                if (data == null) {
                    Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.go_download), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SzjcSdk.getContext(), CommonUtils.getStringRes(R.string.loading_later), Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (!SessionManager.resourceEnabled) {
            // Applied after every state branch, so with resources disabled the more-chapter button
            // stays hidden even where a branch showed it.
            holder.moreChapterButton.setVisibility(View.GONE);
        }

    }

    /**
     * Queries the undownloaded chapters on the calling thread. If none remain and the status is 1,
     * the row is shown as finished. Otherwise the row switches to progress mode, and the same
     * chapter list is passed to BookEngine.checkBookAndDownload on the single pool.
     */
    private void resumeDownload(final BookViewHolder holder) {

        final List chapters = BookDatabase.getInstance().queryUndownloadedChapters(holder.book.getId());

        if (EmptyUtil.isEmpty(chapters) && holder.book.getDownload_status() == 1){
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            holder.moreChapterButton.setVisibility(View.GONE);
            holder.gapView.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
        }else {

            // 重新下载逻辑，并初始化UI
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
            holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
            holder.downloadLayout.setSelected(true);
            holder.moreChapterButton.setVisibility(View.GONE);
            holder.gapView.setVisibility(View.GONE);
            holder.progressBar.setProgress(0);

            // 在后台线程中检查书籍并下载
            ThreadPoolManager.getSinglePool().execute(new Runnable() {
                @Override
                public void run() {
                    BookEngine.checkBookAndDownload(holder.book.getId(), chapters);
                }
            });
        }
    }

    // 设置底部图片可见性的函数
    private void setButtonsVisibility(final BookViewHolder holder, final int visibility) {
        // 显示或隐藏底部的两张图片
        holder.bottomImage.setVisibility(visibility);
        holder.bottomEdgeImage.setVisibility(visibility);
    }

    // 更新下载状态方法
    private void updateDownloadStatus(int downloadStatus, String bookId) {
        // Writes the same status to the book and to all of its chapters, so the book and chapter
        // queries agree afterwards.
        BookDatabase.getInstance().updateBookDownloadStatus(downloadStatus, bookId);
        BookDatabase.getInstance().updateChapterDownloadStatusByBook(downloadStatus, bookId);
    }

    // 删除书籍文件夹方法
    private void deleteBookFiles(String bookId) {

        // 记录事件
        AnalyticsLogger.logEvent("jx200176", bookId);

        // Returns before the files are gone. Callers that need them removed first must queue their
        // follow-up work on this same pool.
        ThreadPoolManager.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                CommonUtils.deleteBookFiles(bookId);
            }
        });
    }

    @Override
    public int getItemCount() {
        // With 5 books, mode 1 reports 6 rows, the last being the add cell, and mode 2 reports 5.
        return mode == 1 ? books.size() + 1 : books.size();
    }

    /**
     * The views are looked up once per holder. book holds the bean last bound to this holder and
     * stays null until a book row is bound.
     */
    static class BookViewHolder extends RecyclerView.ViewHolder {
        ProgressView progressBar;
        ImageView coverImage, bottomImage, bottomEdgeImage;
        TextView nameText, sizeText, gradeText, resourceSizeText,
                editionText, progressText;
        View moreChapterButton, gapView;
        Button downloadButton;
        BookBean book;
        View itemLayout;
        View downloadLayout;
        Context context;
        LinearLayout itemBackground;

        public BookViewHolder(View view,Context context) {
            super(view);

            // 初始化视图
            coverImage = view.findViewById(R.id.book_icon);
            itemBackground = view.findViewById(R.id.ll_bg);
            bottomImage = view.findViewById(R.id.book_bottom);
            bottomEdgeImage = view.findViewById(R.id.book_bottom_bottom);
            progressBar = view.findViewById(R.id.progress_bar);
            nameText = view.findViewById(R.id.tv_name);
            sizeText = view.findViewById(R.id.tv_book_size);
            resourceSizeText = view.findViewById(R.id.tv_resource_size);
            moreChapterButton = view.findViewById(R.id.btn_moreChapter);
            gapView = view.findViewById(R.id.gap);
            // Hides these at creation when resources are disabled; onBindViewHolder hides the
            // button again after every state branch.
            if (!SessionManager.resourceEnabled) {
                moreChapterButton.setVisibility(View.GONE);
                gapView.setVisibility(View.GONE);
            }
            downloadButton = view.findViewById(R.id.item_mybook_download);
            itemLayout = view.findViewById(R.id.item_mybook_rlt);
            downloadLayout = view.findViewById(R.id.rl_download);
            gradeText = view.findViewById(R.id.tv_grad);
            editionText = view.findViewById(R.id.tv_ed);
            progressText = view.findViewById(R.id.tv_progress);
        }
    }

    /**
     * Updates a bound row directly instead of rebinding it, so it changes views and must run on
     * the main thread. It does nothing in mode 2, for error codes other than 2, or for books with
     * no bound holder; those rows pick up their state at their next bind.
     */
    public void onDownloadEvent(DownloadTask event) {

        if (mode == 2) return;

        if(event.getErrorCode() != 2){
            return;
        }

        String bookId = event.title;
        BookViewHolder holder = holderMap.get(bookId);
        if(holder == null) {
            return;
        }
        // Task ids 8, 13 and 9 each end by calling finishTask. Ids 3 and 1 switch the row into
        // progress mode, and only 3 writes progress. Any other id leaves the row unchanged.
        switch (event.getTaskId()) {
            case 8:
                // 下载完成
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.moreChapterButton.setVisibility(View.GONE);
                holder.gapView.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
                holder.book.setDownload_status(1);
                // Setting both isBookFinish and status 1 lets a later bind choose the finished
                // branch, which needs both values.
                holder.book.isBookFinish = true;
                DownloadManager.getInstance().finishTask(holder.book.getId());
                break;
            case 13:
                // 停止下载，恢复继续按钮
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_goOn));
                holder.moreChapterButton.setVisibility(View.VISIBLE);
                holder.gapView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.downloadLayout.setSelected(false);
                // Unlike case 9, this leaves the bean's download status unchanged.
                DownloadManager.getInstance().finishTask(holder.book.getId());
                break;
            case 9:
                // 恢复继续按钮并重置下载状态
                holder.downloadButton.setText(CommonUtils.getStringRes(R.string.pep_goOn));
                holder.moreChapterButton.setVisibility(View.VISIBLE);
                holder.gapView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.downloadLayout.setSelected(false);
                holder.book.setDownload_status(0);
                // Status 0 makes the next bind show the "继续" label, which leads to resumeDownload
                // when clicked.
                holder.book.isBookFinish = true;
                DownloadManager.getInstance().finishTask(holder.book.getId());
                break;
            case 3:
                // 正在下载中，更新进度
                if (holder.progressBar.getVisibility() == View.GONE || holder.progressBar.getVisibility() == View.INVISIBLE) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressText.setVisibility(View.VISIBLE);
                }
                // The more-chapter button's visibility tells whether the row has already switched:
                // the first event changes the label to cancel, and later events skip this step.
                // When resources are disabled the button is always hidden, so this step never
                // runs.
                if (holder.moreChapterButton.getVisibility() != View.GONE) {
                    holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                    holder.moreChapterButton.setVisibility(View.GONE);
                    holder.gapView.setVisibility(View.GONE);
                    holder.downloadLayout.setSelected(true);
                }
                // Progress above 100 is capped, so 130 is shown as 100 and 57 stays 57.
                int progress = event.getProgress() <= 100 ? event.getProgress() : 100;
                holder.progressBar.setProgressWithText(progress, null);
                // The event tag is shown as the progress text beside the bar.
                holder.progressText.setText(event.getTag());
                break;
            case 1:
                // 显示进度区域
                if (holder.progressBar.getVisibility() == View.GONE || holder.progressBar.getVisibility() == View.INVISIBLE) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressText.setVisibility(View.VISIBLE);
                }
                if (holder.moreChapterButton.getVisibility() != View.GONE) {
                    holder.downloadButton.setText(CommonUtils.getStringRes(R.string.s_cancle));
                    holder.moreChapterButton.setVisibility(View.GONE);
                    holder.gapView.setVisibility(View.GONE);
                    holder.downloadLayout.setSelected(true);
                }
                break;
        }
    }

    /**
     * Reloads the host list only while it is null; a list already loaded is kept, and a new one
     * affects only covers bound from then on.
     */
    public void ensurePicHost() {
        if (picHost == null) {
            picHost = SessionManager.getInstance().getDeviceList(HostType.PicHost);
        }
    }
}
