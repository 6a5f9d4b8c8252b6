/*
 * Loads the periodical list for a center screen. A pool task fetches JSON from the URL built by
 * BookEngine.requestDefaultData and parses it into CenterPeriodicalBean entries. It then posts the
 * year filtering, newest-first sorting and delivery to the view through ThreadHelper. When
 * isJournalUser is false no request is made, and "[]" yields an empty list for the view. An empty
 * body or a JSON syntax error delivers nothing.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import android.util.Log;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.dorlavio.szjc.sdk.SdkException;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.bean.CenterPeriodicalBean;
import com.dorlavio.szjc.sdk.download.HttpHelper;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.util.StringUtil;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.thread.ThreadHelper;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PeriodicalCenterPresenter implements TextbookContract.TextbookPresenter {
    TextbookContract.TextbookListView view;

    public PeriodicalCenterPresenter(TextbookContract.TextbookListView textbookListView) {
        this.view = textbookListView;
    }

    /**
     * year selects entries whose per_year equals it; null or "全部" keeps the whole parsed list.
     */
    @Override
    public void loadTextbook(final String year) {
        try {
            // The URL is built on the calling thread, so its SdkException reaches the outer catch,
            // which logs it, and the task never starts.
            final String requestDefaultData = BookEngine.requestDefaultData();
            ThreadPoolManager.getFivePool().execute(new Runnable() {
                public void run() {
                    String listStr;
                    if (SessionManager.getInstance().isJournalUser()) {
                        listStr = HttpHelper.getBody(requestDefaultData);
                    } else {
                        listStr = "[]";
                    }
                    Logger.d("QiKanCenterPresent", "urlStr : " + requestDefaultData);
                    Logger.d("QiKanCenterPresent", "listStr : " + listStr);
                    if (!StringUtil.isEmpty(listStr)) {
                        Gson gson = new Gson();
                        try {
                            Type type = new com.google.gson.reflect.TypeToken<List<CenterPeriodicalBean>>() {
                            }.getType();
                            final List list = NBSGsonInstrumentation.fromJson(gson, listStr, type);
                            // A one-element array lets the posted runnable replace the list it
                            // later passes to onData.
                            final List[] listArr = {new ArrayList()};
                            listArr[0].clear();
                            ThreadHelper.getInstance().post(new Runnable() {
                                public void run() {
                                    if (year != null) {
                                        if (!year.equals("全部")) {
                                            if (list != null) {
                                                for (int i = 0; i < list.size(); i++) {
                                                    if (((CenterPeriodicalBean) list.get(i)).getPer_year().equals(year)) {
                                                        listArr[0].add(list.get(i));
                                                    }
                                                }
                                            }
                                        } else {
                                            // The parsed list itself is used, so the sort below
                                            // reorders it in place. If parsing returned null,
                                            // onData receives null unsorted.
                                            listArr[0] = list;
                                        }
                                    } else {
                                        listArr[0] = list;
                                    }
                                    if (listArr[0] != null) {
                                        // Newest year first
                                        Collections.sort(listArr[0], new Comparator() {
                                            public int compare(Object obj, Object obj2) {
                                                return compareYear((CenterPeriodicalBean) obj, (CenterPeriodicalBean) obj2);
                                            }

                                            // Subtracts the first year from the second, so
                                            // per_year 5 against 7 gives 2 and 7 sorts first. Each
                                            // per_year must parse as an integer, or
                                            // NumberFormatException is thrown on the posted
                                            // thread.
                                            public int compareYear(CenterPeriodicalBean centerPeriodicalBean, CenterPeriodicalBean centerPeriodicalBean2) {
                                                int parseInt = Integer.parseInt(centerPeriodicalBean2.getPer_year()) - Integer.parseInt(centerPeriodicalBean.getPer_year());
                                                if (parseInt == 0) {
                                                    return Integer.parseInt(centerPeriodicalBean2.getPer_year()) - Integer.parseInt(centerPeriodicalBean.getPer_year());
                                                }
                                                return parseInt;
                                            }
                                        });
                                    }
                                    PeriodicalCenterPresenter.this.view.onData(listArr[0]);
                                }
                            });
                        } catch (com.google.gson.JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (SdkException e) {
            Log.e("QiKanCenterPresent", "期刊获取失败", null);
        }
    }

    @Override
    public void onComplete() {
    }
}
