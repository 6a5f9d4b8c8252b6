/*
 * Loads the CoreItem list for one ConstAction on a background thread while a progress dialog
 * shows, then builds a wheel picker from it on the UI thread. The listener and selected index must
 * be set before execute. execute may take one string, which becomes the initial value. An action
 * with a cascade id is looked up as a related item under that id; otherwise it is looked up by its
 * own id. No picker appears if no list is found or the list is empty.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import cn.qqtheme.framework.widget.WheelView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.ConstAction;
import com.dorlavio.szjc.sdk.bean.CoreData;
import com.dorlavio.szjc.sdk.bean.CoreDataItem;
import com.dorlavio.szjc.sdk.bean.CoreDataRelateItem;
import com.dorlavio.szjc.sdk.bean.CoreItem;
import com.dorlavio.szjc.sdk.sync.DataLoadThread;
import com.velvalix.frame.util.EmptyUtil;

import java.util.ArrayList;

public class CoreDataPickerTask extends AsyncTask<String, Void, ArrayList<CoreItem>> {
    private Activity activity;
    private String actionId;
    private ProgressDialog progressDialog;
    /**
     * Replaced by the single execute argument when exactly one is passed.
     */
    private String initialValue = "";
    private cn.qqtheme.framework.a.a_2.a_3<CoreItem> onSelectListener;
    /**
     * Defaults to 0. -1 skips the preselection by index.
     */
    private int selectedIndex;
    /**
     * Empty or null means a plain lookup by actionId; otherwise the related-item lookup uses both
     * ids.
     */
    private String cascadeId = null;
    /**
     * When true, an "All" entry with an empty id is put at the head of the list.
     */
    private boolean includeAll = false;

    /**
     * 构造器
     *
     * @param activity 传入上下文
     * @param coreItem 参数是一个 ConstAction
     */
    public CoreDataPickerTask(FragmentActivity activity, ConstAction coreItem, boolean includeAll) {
        this.includeAll = includeAll;
        this.activity = activity;
        actionId = coreItem.getId();
        cascadeId = coreItem.getCascadeId();
    }

    public void setOnSelectListener(
            cn.qqtheme.framework.a.a_2.a_3<CoreItem> onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    @Override
    protected void onPreExecute() {
        // Shown on the UI thread before the background load starts, and cancelable. showPicker
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, null, "正在初始化数据...", true, true);
    }

    @Override
    protected ArrayList<CoreItem> doInBackground(String... params) {
        return loadData(params);
    }

    @Override
    @SuppressLint("ResourceType")
    protected void onPostExecute(final ArrayList<CoreItem> list) {
        showPicker(list);
    }

    /**
     * Zero or several params leave initialValue unchanged. Returns null when neither lookup finds
     * an entry.
     */
    protected ArrayList<CoreItem> loadData(String... params) {
        if (params != null && params.length == 1) {
            initialValue = params[0];
        }

        // When the shared data is empty, the loader's run() is called directly, so loading happens
        // inside this call before the lookup below.
        if(CoreData.getInstance().isEmpty()){
            Log.i("dev", "srcData=null");
            DataLoadThread thread = new DataLoadThread();
            thread.run();
        }

        CoreDataItem coreDataItem = null;
        CoreDataRelateItem coreDataRelateItem = null;
        if (EmptyUtil.isEmpty(cascadeId) ) {
            coreDataItem = CoreData.getInstance().getCoreDataItem(actionId);
        } else {
            coreDataRelateItem = CoreData.getInstance().getCoreDataRelateItem(cascadeId,actionId);
        }

        if (coreDataItem != null) {
            return coreDataItem.getContent();
        }

        if (coreDataRelateItem != null) {
            return coreDataRelateItem.getContent();
        }

        return null;
    }



    @SuppressLint("ResourceType")
    protected void showPicker(final ArrayList<CoreItem> list) {
        progressDialog.dismiss();

        // A null or empty result only closes the progress dialog.
        if (list != null && list.size() > 0) {
            // 在列表首部加入“全部”选项
            if (includeAll) {
                // Inserting at index 0 moves every other item one position down, which shifts what
                // selectedIndex points at.
                list.add(0, new CoreItem("", "全部"));
            }

            cn.qqtheme.framework.a.a_2<CoreItem> picker = new cn.qqtheme.framework.a.a_2<>(activity, list);
            picker.c(activity.getResources().getColor(R.color.pep_main));
            picker.d(activity.getResources().getColor(R.color.pep_main));
            picker.b(20);
            WheelView.a_2 style = new WheelView.a_2();
            style.a(0.1f);
            style.a(activity.getResources().getColor(R.color.pep_light_gray));
            style.b(70);
            picker.a(style);
            // selectedIndex is read against the list after any insertion and must be below its
            // size.
            if (selectedIndex != -1) {
                picker.a(list.get(selectedIndex));
            }
            picker.a(initialValue);
            picker.a(onSelectListener);
            picker.e(activity.getResources().getColor(R.color.pep_light_gray));
            picker.j();
            picker.o().setTextColor(activity.getResources().getColor(R.color.pep_light_gray));
            picker.o().setTextSize(20);
            picker.n().setVisibility(View.GONE);
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
