/*
 * Shows a scrolling list of catalogue textbooks. Each row gets its name, grade and edition, size,
 * publish time and cover, plus one action button whose label and click behaviour follow a per-row
 * state code from 0 to 3. Tapping the button in state 2 sends an activation code to the server,
 * and on success the row switches to state 1 in place. Tapping it in state 1 runs downloadBook,
 * which checks the local database and book files. A complete book is confirmed with the server and
 * recorded for the user, and an incomplete one is queued as a download task. setData or addData
 * must supply a list before any row is shown, because getItemCount reports zero until then.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.api.DeviceImageLoader;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.CenterBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.task.BookUpdateTask;
import com.dorlavio.szjc.sdk.event.Filler;
import com.dorlavio.szjc.sdk.event.Placeholder;
import com.dorlavio.szjc.sdk.read.activity.BookDetailActivity;
import com.dorlavio.szjc.sdk.read.callback.PathCallback;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.read.view.ResChoiceDialog;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.NetworkUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.util.ThemeUtils;
import com.dorlavio.szjc.sdk.view.ActivationDialog;
import com.dorlavio.szjc.sdk.view.ProgressView;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCenterAdapter extends RecyclerView.Adapter {

    public static final String TAG = BookAdapter.class.getSimpleName();
    /**
     * Backing list for the rows. The first setData or addData stores the caller's list by
     * reference, and later calls modify that same list object.
     */
    private List<CenterBean.ListBean> books;
    /**
     * Cleared each time setData replaces the list.
     */
    private HashMap<String, BookAdapter.BookViewHolder> bookCache = new HashMap<>();
    /**
     * Picture-host list passed to DeviceImageLoader for every cover. It is read once in the
     * constructor, and ensureHostList can refill it when it is null.
     */
    private List<DeviceEntity> hostList;
    private Context context;
    /**
     * Receives the book id when a row's more-chapters button is pressed by a logged-in user.
     */
    private PathCallback listener;
    /**
     * Holds the activation dialog so its negative button can dismiss it through this field.
     */
    ActivationDialog dialog;
    /**
     * Holds the resource-choice dialog so its onChoose callback can dismiss it after starting the
     * download.
     */
    private ResChoiceDialog loadingDialog;
    /**
     * Overwritten on every bind with the authorisation result of the row being bound.
     */
    boolean authorized;
    /**
     * Overwritten on every bind with the bound row's show code. Click handlers read
     * holder.showType instead, which keeps each row's own state.
     */
    int showType;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from inflateHolder.
        bindItem((BookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because all rows share one holder type.
        return inflateHolder(parent,viewType);
    }


    public BookCenterAdapter(Context context, PathCallback listener) {
        this.context = context;
        this.hostList = SessionManager.getInstance().getDeviceList(HostType.PicHost);
        this.listener = listener;
    }


    /**
     * When a list is already held, it is cleared and refilled in place rather than replaced. A
     * null argument then throws from addAll. The whole list is redrawn either way.
     */
    public void setData(List<CenterBean.ListBean> books) {
        if (this.books != null) {
            this.books.clear();
            this.books.addAll(books);
            notifyDataSetChanged();
        } else {
            this.books = books;
            notifyDataSetChanged();
        }
        if (null != bookCache){
            bookCache.clear();
        }
    }

    /**
     * Appends to the held list, or adopts the given one when none is held, then redraws every row
     * rather than only the new ones.
     */
    public void addData(List<CenterBean.ListBean> books) {
        if (this.books != null) {
            this.books.addAll(books);
            notifyDataSetChanged();
        } else {
            this.books = books;
            notifyDataSetChanged();
        }
    }

    /**
     * Chooses one of four layouts from two checks: tablet or phone, and child theme or not. The
     * layout is inflated without a parent, so the holder's view ids must exist in all four
     * layouts.
     */
    public BookViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view;
        if (TabletChecker.isTablet(context)){
            if (ThemeUtils.isChildTheme()){
                view = View.inflate(context, R.layout.item_book_pep_primary, null);
            } else {
                view = View.inflate(context, R.layout.item_book_pep, null);
            }
        } else {
            if (ThemeUtils.isChildTheme()){
                view = View.inflate(context, R.layout.item_book_center_pep_primary, null);
            } else {
                view = View.inflate(context, R.layout.item_book_center_pep, null);
            }
        }
        return new BookViewHolder(view, context);
    }

    /**
     * Fills a possibly recycled row from the item at position, sets its button state, and installs
     * fresh click listeners that capture this row's item.
     */
    public void bindItem(BookViewHolder holder, int position) {
        // A recycled row may have been hidden, so it is made visible before anything else.
        holder.itemLayout.setVisibility(View.VISIBLE);
        CenterBean.ListBean item = books.get(position);
        // A null item returns early, leaving whatever a previous binding put in the row.
        if (item == null) {
            return;
        }
        CenterBean.DetailBean detail = item.getDetail();
        if (detail != null){
            // The detail name takes priority over the item name. If both are empty, the earlier
            // text stays.
            String name = detail.getZxxkc_name();
            if(!TextUtils.isEmpty(name)){
                holder.nameView.setText(name);
            }
            else if(!TextUtils.isEmpty(item.getName())){
                holder.nameView.setText(item.getName());
            }

            // Grade, edition and volume names are joined with no separator. The volume name is
            // appended even when null, and StringBuilder then writes the text "null".
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(detail.getNj_name())){
                sb.append(detail.getNj_name());
            }
            if (!TextUtils.isEmpty(detail.getEdition())){
                sb.append(detail.getEdition());
            }
            sb.append(detail.getFascicule_name());
            holder.gradeView.setText(sb.toString());

            if (TextUtils.isEmpty(detail.getEdition())){
                holder.editionView.setText("");
            } else{
                // Trims the edition and removes every space inside it, so " A B " becomes "AB".
                holder.editionView.setText(detail.getEdition().trim().replace(" ",""));
            }

            // With resources enabled the label shows book plus resource size, for example 30 MB
            // plus 20 MB shown as 50 MB. Otherwise it shows the book size alone.
            long total =  detail.getBook_size() + detail.getRes_size();
            if (SessionManager.resourceEnabled){
                holder.bookSizeView.setText("教材大小:" + CommonUtils.formatFileSize(total));
            } else{
                holder.bookSizeView.setText("课本大小:" + CommonUtils.formatFileSize(detail.getBook_size()));
            }


            String pubTime = detail.getPub_time();
            if(!TextUtils.isEmpty(pubTime)){
                holder.resourceSizeView.setVisibility(View.VISIBLE);
                // formatDate needs at least ten characters, and only non-empty publish times reach
                // it.
                holder.resourceSizeView.setText("发布时间:" + formatDate(detail.getPub_time()));
            } else{
                // INVISIBLE rather than GONE keeps the row's layout unchanged when there is no
                // publish time.
                holder.resourceSizeView.setVisibility(View.INVISIBLE);
            }
            // Phones hide the edition view but keep its space.
            if (!TabletChecker.isTablet(context)){
                holder.editionView.setVisibility(View.INVISIBLE);
            }
        }
        String url = item.getCover_img_url();
        if(!TextUtils.isEmpty(url)){
            if (TabletChecker.isTablet(context)){
                // Both device branches make the same loader call, using the default book image as
                // placeholder and error image.
                new DeviceImageLoader(hostList, holder.icon, url)
                        .setError(R.drawable.book_default_bg)
                        .setPlaceholder(R.drawable.book_default_bg)
                        .loadRotated(20);
            } else{
                new DeviceImageLoader(hostList, holder.icon, url)
                        .setError(R.drawable.book_default_bg)
                        .setPlaceholder(R.drawable.book_default_bg)
                        .loadRotated(20);
            }
        }
        // This dereferences detail even when the earlier null check skipped the text fields.
        int authType = detail.getAuth_type();
        // Auth type 1 means authorised when the two rkxd values match. Any other type needs a
        // positive remaining count, so able_times 0 gives false.
        if (authType == 1){
            authorized = detail.getRkxd() == detail.getAuth_rkxd();
        } else {
            authorized = detail.getAble_times() > 0;
        }
        showType = detail.getShow();
        // A downloaded book shows state 3 only while SzjcSdk.enabled is set. Otherwise the
        // server's show code decides the state.
        if (detail.isDownload() && SzjcSdk.enabled){
            applyState(3, holder);
        } else {
            applyState(showType, holder);
        }

        // Progress views are hidden on every bind, so none carries over from a recycled row.
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);

        ThemeUtils.applyCustomFont(context, holder.downloadButton);

        // A guest posts a Filler event and stops. A logged-in user logs an analytics event and
        // hands the item id to the listener.
        holder.moreChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    EventBus.getDefault().post(new Filler());
                    return;
                }
                AnalyticsLogger.logEvent("jx200180", item.getId());
                if (BookCenterAdapter.this.listener != null) {
                    BookCenterAdapter.this.listener.onPath(item.getId());
                }
            }
        });

        holder.context = context;
        // Dispatches on holder.showType, which applyState sets. After a successful activation this
        // same listener therefore starts downloading without a rebind.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.showType == 1){
                    //0 显示查看详情;1 已激活,可下载;2 未激活,显示激活
                    if (NetworkUtils.isMobileAvailable()){
                        Toast.makeText(context, "正在使用移动网络", Toast.LENGTH_SHORT).show();
                    }
                    AnalyticsLogger.logEvent("jx200218", item.getId());
                    if (!SessionManager.getInstance().isLoggedIn()) {
                        EventBus.getDefault().post(new Filler());
                        return;
                    }
                    // Low storage ends the click with no message from this method.
                    if (CommonUtils.isStorageLow(context)){
                        return;
                    }
                    // useCache defaults to true. When resources are enabled, the choice dialog
                    // overwrites it with the user's answer before downloadBook runs.
                    SessionManager.useCache = true;
                    if(SessionManager.resourceEnabled){
                        loadingDialog = new ResChoiceDialog(context, new ResChoiceDialog.ResChoiceListener() {
                            @Override
                            public void onChoose(boolean choice) {
                                SessionManager.useCache = choice;
                                downloadBook(item);
                                loadingDialog.dismiss();
                            }
                        });
                        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        loadingDialog.show();
                    }else {
                        downloadBook(item);
                    }
                } else if (holder.showType == 2){
                    // State 2 asks for an activation code. Confirming passes the typed text, the
                    // item id and this holder to activateBook.
                    dialog = new ActivationDialog.ActivationDialogBuilder(context)
                            .setMessage("注意：激活码一经使用无法撤销，请核对激活码后按确定键激活教材")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BookCenterAdapter.this.dialog.dismiss();
                            }
                            })
                            .setPositiveButton("确认", new ActivationDialog.InputListener() {
                            @Override
                            public void onInput(String input) {
                                activateBook(input, item.getId(), holder);
                            }
                            }).create();
                    dialog.show();
                } else {
                    // Every other state, including 0 and 3, opens the detail screen for the item
                    // id.
                    if(item == null){
                        return;
                    }
                    Intent intent = new Intent(BookCenterAdapter.this.context,
                            BookDetailActivity.class);
                    intent.putExtra("book_id",item.getId());
                    BookCenterAdapter.this.context.startActivity(intent);
                }
            }
        });
        // Tapping the cover opens the detail screen whatever the row's state.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(item == null){
                    return;
                }
                Intent intent = new Intent(BookCenterAdapter.this.context,
                        BookDetailActivity.class);
                intent.putExtra("book_id", item.getId());
                BookCenterAdapter.this.context.startActivity(intent);
            }
        });
        // Runs after applyState, which can show this button in states 1 and 3, so disabled
        // resources always win.
        if (!SessionManager.resourceEnabled){
            holder.moreChapterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the state on the holder and styles the button for it. A code other than 0 to 3 only
     * stores the value and changes no view.
     */
    private void applyState(int showType, BookViewHolder holder) {
        holder.showType = showType; // the row's own state, read when its button is clicked
        if (showType == 0){
            holder.gap.setVisibility(View.GONE);
            holder.moreChapterButton.setVisibility(View.GONE);
            holder.downloadButton.setText("查看详情");
            holder.downloadButton.setTextColor(ContextCompat.getColor(context, R.color.pep_main));
            if (ThemeUtils.isChildTheme()){
                holder.downloadButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            } else {
                holder.downloadButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }
        } else if (showType == 1){//已激活
            // Under the child theme the text turns white; otherwise the background is made
            // transparent.
            if (ThemeUtils.isChildTheme()){
                holder.downloadButton.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            } else{
                holder.downloadButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }
            // Both branches label the button for download. Only enabled resources also reveal the
            // gap and the more-chapters button.
            if (SessionManager.resourceEnabled){
                holder.downloadButton.setText("下载");
                holder.gap.setVisibility(View.VISIBLE);
                holder.moreChapterButton.setVisibility(View.VISIBLE);
            } else{
                holder.downloadButton.setText("下载");
            }

        } else if (showType == 2){//未激活
            holder.gap.setVisibility(View.GONE);
            holder.moreChapterButton.setVisibility(View.GONE);
            holder.downloadButton.setText("激活");
            holder.downloadButton.setTextColor(ContextCompat.getColor(context, R.color.ux_color_white));
            // Only this state sets the download layout's background.
            holder.downloadLayout.setBackgroundResource(R.drawable.activation);
        } else if (showType == 3){//下载完成
            // Downloaded rows clear the button text. With resources enabled, a themed drawable
            // takes its place and the more-chapters button is shown.
            if (ThemeUtils.isChildTheme()) {
                holder.downloadButton.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                if (SessionManager.resourceEnabled) {
                    holder.downloadButton.setText("");
                    holder.downloadButton.setBackgroundResource(R.drawable.cloud_guangdong_student);
                    holder.gap.setVisibility(View.VISIBLE);
                    holder.moreChapterButton.setVisibility(View.VISIBLE);
                } else{
                    holder.downloadButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    holder.downloadButton.setText("");
                }
            }
            else {
                if (SessionManager.resourceEnabled){
                    holder.downloadButton.setText("");
                    holder.downloadButton.setBackgroundResource(R.drawable.cloud_guangdong);
                    holder.gap.setVisibility(View.VISIBLE);
                    holder.moreChapterButton.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    holder.downloadButton.setText("");
                }
            }
        }
    }

    /**
     * Adds the code and book id as parameters on the shared ActiveBook endpoint and sends the
     * request. The result updates only the holder passed in.
     */
    private void activateBook(String code, String bookId, final BookViewHolder holder) {
        ApiEndpoint activeBook = ApiEndpoint.ActiveBook;
        activeBook.addParam("code",code);
        activeBook.addParam("book_id", bookId);
        new HttpUtils.RequestBuilder<>()
                .setRequestBuilder(ApiRequestBuilder.getInstance())
                .setEndpoint(activeBook)
                .setRequestType(1)
                .setCacheMode(0)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // This local code is the server's errno and shadows the
                            // activation-code parameter.
                            int code = object.optInt("errno");
                            String msg = object.optString("errmsg");
                            // The server's message is shown whatever the outcome.
                            Toast.makeText(context, msg + "!", Toast.LENGTH_SHORT).show();
                            // Both errno 0 and errno 5 count as activated and move the row to
                            // state 1. Any other value leaves it in state 2.
                            if (code == 0 || code == 5){
                                applyState(1, holder);
                            }
                        } catch (JSONException e) {
                            // Unparsable responses are only logged, and the row is left unchanged.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void Error(Object... params) {
                    }
                })
                .execute();
    }

    /**
     * Keeps the first ten characters and turns hyphens into dots, so a yyyy-MM-dd prefix becomes
     * yyyy.MM.dd. Input shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    private String formatDate(String date) {
        return date.substring(0, 10).replace("-", ".");
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing binds before data is supplied.
        return books == null ? 0 : books.size();
    }

    /**
     * Holds the row's views and its own showType, which the download button's click handler reads.
     */
    static class BookViewHolder extends RecyclerView.ViewHolder {
        int showType;
        ImageView icon;
        ProgressView progressBar;
        TextView nameView;
        TextView bookSizeView;
        TextView resourceSizeView;
        RelativeLayout downloadLayout;
        Button downloadButton;
        View moreChapterButton;
        View gap;
        View itemLayout;
        TextView gradeView;
        TextView editionView;
        TextView progressText;
        Context context;

        public BookViewHolder(View itemView, Context context) {
            super(itemView);
            icon = itemView.findViewById(R.id.book_icon);
            progressBar = itemView.findViewById(R.id.progress_bar);
            nameView = itemView.findViewById(R.id.tv_name);
            bookSizeView = itemView.findViewById(R.id.tv_book_size);
            resourceSizeView = itemView.findViewById(R.id.tv_resource_size);
            moreChapterButton = itemView.findViewById(R.id.btn_moreChapter);
            downloadLayout = itemView.findViewById(R.id.rl_download);
            gap = itemView.findViewById(R.id.gap);
            // When resources are disabled, the more-chapters button and its gap start hidden on
            // creation.
            if(!SessionManager.resourceEnabled){
                moreChapterButton.setVisibility(View.GONE);
                gap.setVisibility(View.GONE);
            }
            downloadButton = itemView.findViewById(R.id.item_mybook_download);
            itemLayout = itemView.findViewById(R.id.item_mybook_rlt);
            gradeView = itemView.findViewById(R.id.tv_grad);
            editionView = itemView.findViewById(R.id.tv_ed);
            progressText = itemView.findViewById(R.id.tv_progress);
        }

    }

    /**
     * Decides between confirming an already complete book with the server and queueing a download.
     * Any exception, including a null detail, is caught and only logged.
     */
    private void downloadBook(CenterBean.ListBean bookBean){
        try {
            // Uses the detail's id, not the list item's id used elsewhere in this adapter.
            final String bookId = bookBean.getDetail().getId();
            BookBean bookBean1 = BookDatabase.getInstance().getBook(bookId);
            int count = BookDatabase.getInstance().countUnfinishedChapters(bookId);
            boolean isBookBeanExists = BookEngine.isBookFileReady(bookBean1,bookId);
            // A book counts as complete when its file is ready and no chapter is unfinished.
            if (isBookBeanExists && count <= 0){
                boolean bookRecordExists = BookDatabase.getInstance().existsBookRecord(SessionManager.getInstance().getUserId(), bookId);
                // The user already owns a record for this book, so only a notice and a Placeholder
                // event follow, with no network call.
                if (bookRecordExists){
                    Toast.makeText(context, "教材已下载，请在我的教材进行查看", Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new Placeholder());
                    return;
                }
                // Otherwise the server is asked whether this user may have the book.
                ApiEndpoint checkBook = ApiEndpoint.checkBook;
                checkBook.addParam("textbookId", bookId);
                final BookBean finalBookBean = bookBean1;
                new HttpUtils.RequestBuilder<>()
                        .setRequestBuilder(ApiRequestBuilder.getInstance())
                        .setEndpoint(checkBook)
                        .setRequestType(1)
                        .setCacheMode(0)
                        .setCallback(new ResponseCallback() {
                            @Override
                            public void Success(String result) {
                                // An empty response is treated as a failed download.
                                if (TextUtils.isEmpty(result)){
                                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                                    return ;
                                }
                                try {
                                    JSONObject object = new JSONObject(result);
                                    int code = object.optInt("_APP_RESULT_OPT_CODE");
                                    int flag = object.optInt("returnFlag");
                                    // Only opt code 110 together with return flag 1 grants the
                                    // book. That case writes the user-book record and runs the
                                    // update check on the stored book. Any other pair shows the
                                    // no-permission notice.
                                    if (code == 110 && flag == 1){
                                        Toast.makeText(context, "教材已下载，请在我的教材进行查看", Toast.LENGTH_SHORT).show();
                                        BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), bookId);
                                        BookUpdateTask.checkUpdate(finalBookBean);
                                    } else{
                                        Toast.makeText(context, "无权限下载", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void Error(Object... params) {
                                // Transport failures show the failure notice and change nothing.
                                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .execute();
            }else{
                // A book already queued in DownloadManager is not added again. New tasks go to
                // DownloadManager2, keyed by the book id.
                if(DownloadManager.getInstance().isTaskQueued(bookId)){
                    Toast.makeText(context, "该本书正在下载,请勿重复下载",Toast.LENGTH_SHORT).show();
                }else {
                    BookDownloadInfo book = new BookDownloadInfo();
                    book.setName(bookId);
                    // Only a ready file with unfinished chapters sets this field to 2. A fresh
                    // download leaves it at its default.
                    if (isBookBeanExists && count > 0){
                        book.setBookId(2);
                    }
                    DownloadManager2.getInstance().addTask(bookId, new BookDownloadTask(SzjcSdk.getContext(), book));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches the picture-host list again only when the one held is null. An existing list is
     * never refreshed.
     */
    public void ensureHostList (){
        if (hostList == null){
            this.hostList = SessionManager.getInstance().getDeviceList(HostType.PicHost);
        }
    }
}
