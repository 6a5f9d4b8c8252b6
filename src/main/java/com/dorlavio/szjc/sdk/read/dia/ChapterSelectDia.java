/*
 * Side dialog for picking chapters of one book and starting their download. The book id comes in
 * through the fragment arguments. initData asks the presenter to load chapters, and onDataReady
 * wraps the loaded data in a ChapterAdpater. The adapter's change callback keeps the current
 * chapter selection in chapters and updates a size summary, and the download button hands that
 * selection to BookEngine. Layout and width depend on whether the device is a tablet and whether
 * the child theme is on.
 */
package com.dorlavio.szjc.sdk.read.dia;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.base.BaseDiaFragment;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.read.adapter.ChapterAdpater;
import com.dorlavio.szjc.sdk.read.presenter.ChapterContract;
import com.dorlavio.szjc.sdk.read.presenter.ChapterPresenter;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.util.ThemeUtils;
import com.velvalix.frame.utils.log.Logger;

import java.util.List;

/**
 * 章节选择
 *
 * @see ChapterContract.ChapterView
 */
public class ChapterSelectDia extends BaseDiaFragment {

    private static final String TAG = ChapterSelectDia.class.getSimpleName();
    List<ChapterBean> chapters;
    private RecyclerView chapterList;
    private View downloadButton;
    private TextView cancelButton;
    private TextView infoText;
    /**
     * Holds "" until initViews reads the "bookid" argument, so any use of it before then sees an
     * empty id.
     */
    private String bookId = "";

    @Override
    protected void onItemUpdated(Object items, int position) {
        // Unchecked cast: the base class passes the updated items as Object, and this dialog
        // treats them as a chapter list.
        onItemsUpdated((List<ChapterBean>) items, position);
    }

    @Override
    protected ViewContracts.CompletionCallback createPresenter() {
        return createPresenter4();
    }

    public static ChapterSelectDia newInstance(String bookId) {
        Bundle bundle = new Bundle();
        bundle.putString("bookid", bookId);
        ChapterSelectDia dia = new ChapterSelectDia();
        dia.setArguments(bundle);
        return dia;
    }

    @Override
    protected void initData(Bundle icicle) {
        ((ChapterContract.ChapterView) presenter).loadChapters(bookId);
    }

    @Override
    protected void initViews() {
        // Only phones get a visible cancel button. Tablets rely on the dialog's own dismissal.
        if (!TabletChecker.isTablet(getContext())) {
            cancelButton = (TextView) findView(R.id.tv_cancel_pen);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    dismiss();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        infoText = (TextView) findView(R.id.tv_selected_chapter_info);
        bookId = getArguments().getString("bookid");
        // Builds a ChapterPresenter around this fragment as a view and gives it to the base class.
        // createPresenter itself returns null through createPresenter4.
        setPresenter(new ChapterPresenter(this));
        chapterList = (RecyclerView) findView(R.id.rv_chapt);
        downloadButton = findView(R.id.tv_downLoad);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // chapters stays null until the adapter first reports a change. Pressing download
                // before that shows a toast and leaves the dialog open.
                if (chapters == null) {
                    Toast.makeText(getContext(), getString(R.string.pep_sel_chapter), Toast.LENGTH_SHORT).show();
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                downloadSelected();
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        chapterList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void downloadSelected() {
        // In offline mode the chapters are downloaded directly; otherwise BookEngine first checks
        // the book, then downloads.
        if (SessionManager.offlineMode) {
            BookEngine.downloadBook(bookId, chapters);
        } else {
            BookEngine.checkBookAndDownload(bookId, chapters);
        }
    }

    @Override
    protected int getGravity() {
        return Gravity.LEFT;
    }

    @Override
    protected int getLayoutId() {
        // With the child theme on, tablets and phones use the same layout. Only the regular theme
        // has a separate phone layout.
        if (TabletChecker.isTablet(getContext())) {
            if (ThemeUtils.isChildTheme()) {
                return R.layout.frag_chapter_sel_pep_child;
            } else {
                return R.layout.frag_chapter_sel_pep;
            }
        } else {
            if (ThemeUtils.isChildTheme()) {
                return R.layout.frag_chapter_sel_pep_child;
            } else {
                return R.layout.frag_chapter_sel_pep_phone;
            }
        }
    }

    @Override
    protected int computeWidth(int width) {
        if (TabletChecker.isTablet(getContext())) {
            // On tablets the dialog takes a third of the given width, so 1200 px becomes 400 px;
            // phones use the full width.
            return width / 3;
        } else {
            return width;
        }
    }

    @Override
    protected void onDataReady() {
        ChapterAdpater chapterAdapter = new ChapterAdpater(getContext(), (List) data, new ChapterAdpater.OnChaptersChangedListener() {
            @Override
            public void onChaptersChanged(final List<ChapterBean> chapterBeans) {
                // Keeps the latest selection for the download button, then asks BookEngine for its
                // total byte size.
                chapters = chapterBeans;
                Long downloadSize = BookEngine.getDownloadSize(bookId, chapters);
                Logger.log(TAG, "downloadSZJCSize : " + downloadSize);
                // The summary shows only with the child theme, a non-empty selection and a
                // positive size; otherwise the info text is hidden.
                if (ThemeUtils.isChildTheme() && chapterBeans != null && chapterBeans.size() > 0 && downloadSize > 0
                        && infoText != null) {
                    String infoTemp = "已选<font color='#FB9B23'>6</font>个资源,总计<font color='#FB9B23'>88</font>mb";
                    // Fills the template's sample figures with the real count and size in
                    // megabytes to two decimals. For 3 chapters and 5,242,880 bytes it shows 3
                    // resources and 5.00 MB.
                    String text = infoTemp.replace("6", chapterBeans.size() + "")
                            .replace("88", String.format("%.2f", (double) downloadSize / (1024 * 1024)));
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(Html.fromHtml(text));
                } else {
                    infoText.setVisibility(View.GONE);
                }
            }
        });
        chapterList.setAdapter(chapterAdapter);
    }

    protected void onItemsUpdated(List<ChapterBean> data, int position) {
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

    protected ChapterContract.ChapterView createPresenter4() {
        return null;
    }
}
