/*
 * Download-only sync of one textbook's resources for the user key in syncKey. loadLocal reads the
 * local note resources. fetchRemote asks the server for the textbook's list and stores it in the
 * database. getItemsToDownload keeps remote items that are unknown locally or modified later.
 * applyItems marks them pending and runs a DownloadQueue, whose finish sets localDone and posts a
 * LinkItem event. uploadItems only sets remoteDone, so nothing is uploaded.
 */
package com.dorlavio.szjc.sdk.sync;

import android.text.TextUtils;

import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.MyResList;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.download.DownloadQueue;
import com.dorlavio.szjc.sdk.event.LinkItem;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.source.RequestSpec;
import com.velvalix.frame.util.DateUtil;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.utils.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class ResourceSubDownTask extends BaseSyncTask<ResourceBean, ResourceBean> {

    private String tag = "ResourceSubDown";
    private String textbookId = "";

    public ResourceSubDownTask(String syncKey, String textbookId) {
        super(syncKey, 3);
        this.textbookId = textbookId;
    }

    @Override
    public ArrayList<ResourceBean> getItemsToDownload() {
        ArrayList<ResourceBean> downloads = new ArrayList<>();
        for (ResourceBean fetched : fetchedItems) {
            boolean need = true;
            // An item is needed unless a stored item with the same id, ignoring case, is at least
            // as new. For example, remote 10:05 against stored 10:00 is downloaded, while equal
            // times are skipped. A failed date comparison leaves it needed.
            for (ResourceBean stored : storedItems) {
                if (fetched.getId().equalsIgnoreCase(stored.getId())) {
                    try {
                        if (!DateUtil.isAfter(fetched.getS_modify_time(), stored.getS_modify_time())) {
                            need = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
            if (need) downloads.add(fetched);
        }
        return downloads;
    }

    @Override
    public ArrayList<ResourceBean> getItemsToUpload() {
        // Lists stored items whose id is absent from the remote list, though uploadItems does not
        // send them.
        ArrayList<ResourceBean> uploads = new ArrayList<>();
        for (ResourceBean stored : storedItems) {
            boolean need = true;
            for (ResourceBean fetched : fetchedItems) {
                if (stored.getId().equalsIgnoreCase(fetched.getId())) {
                    need = false;
                    break;
                }
            }
            if (need) uploads.add(stored);
        }
        return uploads;
    }

    @Override
    public ArrayList<ResourceBean> loadLocal() {
        return (ArrayList<ResourceBean>) BookDatabase.getInstance().queryNoteResources(this.syncKey, textbookId, "1");
    }

    @Override
    public ArrayList<ResourceBean> fetchRemote() {
        ArrayList beans = null;
        try {
            RequestSpec builder = ApiEndpoint.saveRes;
            // The endpoint object is shared, so its params are cleared first to keep values from
            // an earlier request out of this one.
            builder.getParams().clear();
            builder.addParam("userId", this.syncKey);
            builder.addParam("tbId", textbookId);
            String s = new HttpUtils.RequestBuilder<String>()
                    .setConfig(ApiRequestBuilder.getInstance())
                    .setRequest(builder)
                    .setMethod(1)
                    .setRequestCode(0)
                    .executeSync();

            // A network, parse or missing-list failure is caught and leaves beans null, and that
            // null is returned.
            MyResList myResList = GsonHelper.getInstance().fromJson(s, MyResList.class);
            beans = (ArrayList<ResourceBean>) myResList.getResList();
            // The server list is saved before the id filter below, so entries without an id are
            // stored too.
            BookDatabase.getInstance().saveResources(beans);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (beans != null) {
            // Entries with an empty id are removed so that the id comparisons in the diff methods
            // only see real ids.
            Iterator<ResourceBean> resourceBeanIterator = beans.iterator();
            while (resourceBeanIterator.hasNext()) {
                ResourceBean resourceBean = resourceBeanIterator.next();
                if (TextUtils.isEmpty(resourceBean.getId())) {
                    resourceBeanIterator.remove();
                }
            }
        }
        return beans;
    }

    @Override
    public void applyItems(ArrayList<ResourceBean> items) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                ResourceBean bean = items.get(i);
                // Each item is set to pending both on the bean and in the database before the
                // queue starts.
                bean.setResource_status(DownloadConstants.STATE_PENDING);
                BookDatabase.getInstance().updateResourceStatus(bean.getResource_status(), SessionManager.getInstance().getUserId(), bean.getId());
            }
        }
        if (items != null || !items.isEmpty()) {
            // When every queued download finishes, localDone is set and notifyIfDone posts the
            // event.
            new DownloadQueue(items) {
                @Override
                public void onFinish() {
                    localDone = true;
                    notifyIfDone();
                }

                @Override
                public void onStart() {

                }
            }.start();
        } else {
            localDone = true;
        }
    }

    @Override
    public void uploadItems(ArrayList<ResourceBean> items) {
        remoteDone = true;
    }

    @Override
    public void onLocalUpToDate() {
        return;
    }

    @Override
    public void onRemoteUpToDate() {

    }

    @Override
    public void markDone() {
        Logger.debug("Asyn", getClass().getSimpleName() + "finish");
        return;
    }

    @Override
    public void notifyIfDone() {
        // Unlike ResourceSynTask, this posts without checking the done flags. It then logs elapsed
        // whole seconds since startTime; for example, 12,500 ms logs as 12.
        LinkItem msg = new LinkItem(this.textbookId, this);
        EventBus.getDefault().post(msg);

        long end = System.currentTimeMillis();
        long useTime = (end - startTime) / 1000;
        Logger.info("SynUseTime", "ResourceSubDown use =" + useTime + "S");

    }
}
