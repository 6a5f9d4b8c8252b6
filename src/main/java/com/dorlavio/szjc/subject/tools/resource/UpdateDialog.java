/*
 * Shows a blocking progress dialog while tool resources for a cart type download, and updates it
 * from ResourceDownloader's callbacks. updateTools posts the dialog's creation to the UI thread,
 * builds the file and apply-id lists, and runs the downloader on the third pool. Progress and
 * completion are posted back to the UI thread. The dialog and its views live in static fields, so
 * each call replaces those of the call before, and the callbacks always touch the latest dialog.
 */
package com.dorlavio.szjc.subject.tools.resource;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.subject.tools.R;
import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.dorlavio.szjc.subject.tools.booklist.BookList;
import com.dorlavio.szjc.subject.tools.download.ResourceDownloader;
import com.dorlavio.szjc.subject.tools.view.STNumberProgressBar;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class UpdateDialog {

    @SuppressLint("StaticFieldLeak")
    private static Dialog dialog;

    @SuppressLint("StaticFieldLeak")
    private static TextView tvMsg;

    @SuppressLint("StaticFieldLeak")
    private static TextView tvConfirm;

    @SuppressLint("StaticFieldLeak")
    private static STNumberProgressBar numberProgressBar;

    /**
     * cartType must be non-null. books is read only for 1004, and list only for other unknown
     * types, where it must be non-null.
     */
    public static void updateTools(final Activity activity, final List<String> books, final String cartType, final List<String> list) {
        // This is posted before the downloader starts, and progress runnables are posted later to
        // the same thread, so the static views are set before any of them reads them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(activity);
            }
        });

        List<String> applyIds = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        // 1004 downloads one VoiceToolApp.zip per known book, paired with that book's name as
        // apply id. 1003 downloads the cart tool and 1001 the GGB tool. Any other type downloads
        // the given names, which may be comma-joined.
        if (cartType.equals("1004")) {
            for (String f : filterBooks(books)) {
                applyIds.add(f);
                fileNames.add("VoiceToolApp.zip");
            }
        } else if ("1003".equals(cartType)) {
            fileNames.add("carttool.zip");
        } else if (cartType.equals("1001")) {
            fileNames.add("GGB.tool");
        } else {
            fileNames.addAll(list);
        }

        ResourceDownloader downloadTask = new ResourceDownloader(fileNames, applyIds);
        downloadTask.setListener(new ResourceDownloader.DownloadListener() {
            @Override
            public void onProgress(final long current, final long total, final float progress, String fileName) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        numberProgressBar.setVisibility(View.VISIBLE);
                        numberProgressBar.setProgress((int) progress);
                        tvConfirm.setVisibility(View.GONE);
                        // current counts the files still pending, so total - current + 1 is the
                        // position of the file in flight; with 3 files it shows 3/1, then 3/2,
                        // then 3/3.
                        tvMsg.setText("资源更新,请稍候..." + total + "/" + (total - current + 1));
                    }
                });
            }

            @Override
            public void onComplete() {
                // The tool is current now: the next checkVersion stores the server's version as the local one.
                SubjectToolsManager.getPrefs().edit().remove("version_" + cartType).apply();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        numberProgressBar.setVisibility(View.GONE);
                        tvConfirm.setVisibility(View.VISIBLE);
                        tvMsg.setText("更新成功");
                        dialog.dismiss();
                    }
                });
            }
        });
        ThreadPoolManager.getThirdPool().execute(downloadTask);
    }

    private static void showProgressDialog(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.st_dialog_update_tool, null);
        tvMsg = view.findViewById(R.id.st_update_msg);
        tvConfirm = view.findViewById(R.id.st_tv_confirm_pep);
        numberProgressBar = view.findViewById(R.id.st_number_bar_pep);
        dialog = new Dialog(activity, R.style.st_common_dialog_pep);
        dialog.setContentView(view);
        // Back and outside touches can't close the dialog; it closes on the confirm button or when
        // the download completes. The key listener returns false, so key handling is unchanged.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instrumentation enter and exit calls wrap the click body.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    // 过滤书本
    private static List<String> filterBooks(List<String> books) {
        // readText returns an empty string for a missing file; when parsing yields null or no
        // items, an empty list comes back.
        String book_content = readText(SubjectToolsManager.getCloudDataDir() + "/booklist.json");
        Gson gson = new Gson();
        BookList list = NBSGsonInstrumentation.fromJson(gson, book_content, BookList.class);
        List<String> applyIds = new ArrayList<>();
        if (list == null || list.getItems() == null) {
            return applyIds;
        }
        // Keeps the requested names that match an item's name, in the order of books; a name that
        // matches two items is added twice. The returned ids are the book names themselves.
        for (int i = 0; i < books.size(); i++) {
            for (BookList.BookItem item : list.getItems()) {
                if (books.get(i).equals(item.getName())) {
                    applyIds.add(item.getName());
                }
            }
        }
        return applyIds;
    }

    private static String readText(String s) {
        StringBuilder builder = new StringBuilder();
        try {
            File path = new java.io.File(s);
            FileInputStream is = new FileInputStream(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String myReadLine;
            while ((myReadLine = br.readLine()) != null) {
                // Lines are appended without separators, which keeps the JSON's meaning, since
                // JSON strings hold no raw line breaks.
                builder.append(myReadLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

}
