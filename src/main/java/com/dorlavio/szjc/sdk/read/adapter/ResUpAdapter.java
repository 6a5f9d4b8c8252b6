/*
 * Shows resources that are still downloading in a RecyclerView, one row per ResourceBean with an
 * icon, title, progress text and progress bar. onBindViewHolder records which holder currently
 * shows each resource id, and onDownloadProgress uses that map to update the matching row when a
 * task reports progress. When a task reaches 100, the resource leaves the list, its status is
 * saved as finished and a Divider event is posted on EventBus. The delete button likewise marks
 * the resource finished and removes its row. The list is held by reference, so removals here also
 * change the caller's list.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.event.Divider;
import com.dorlavio.szjc.sdk.event.ResourceDownloadTask;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.dorlavio.szjc.sdk.util.SessionManager;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ResUpAdapter extends RecyclerView.Adapter<ResUpAdapter.ResUpViewHolder> {

    private Context context;
    /**
     * Maps a resource id to the holder last bound to it. A resource with no bound row has no
     * entry, so its progress reports are ignored.
     */
    private HashMap<String, ResUpViewHolder> viewHolders;
    /**
     * Holds the last progress reported by any task; it is only read inside onDownloadProgress.
     */
    private int progress;
    private List<ResourceBean> resources;
    /**
     * Read once at construction, so every status update is saved under the user who was logged in
     * when the adapter was created.
     */
    private String userId;

    public ResUpAdapter(Context context, List<ResourceBean> resources) {
        this.context = context;
        this.viewHolders = new HashMap<>();
        this.resources = resources;
        userId = SessionManager.getInstance().getUserId();
    }

    // Updates the row of a downloading resource and drops it from the list once it is finished.
    public void onDownloadProgress(ResourceDownloadTask task) {
        // The task's URL is the lookup key, and holders are stored under resource ids, so the URL
        // must equal the ResourceBean id for the row to be found.
        String taskId = task.data.getUrl();
        ResUpViewHolder viewHolder = viewHolders.get(taskId);
        if (viewHolder == null) {
            return;
        }
        progress = task.getProgress();
        viewHolder.progressText.setText(progress + "%");
        viewHolder.progressBar.setProgress(progress);
        // INVISIBLE keeps the buttons' space, so hiding them during progress does not shift the
        // row layout.
        viewHolder.pauseButton.setVisibility(View.INVISIBLE);
        viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        if (progress == 100) {
            for (int i = 0; i < resources.size(); i++) {
                if (resources.get(i).getId().equals(taskId)) {
                    resources.remove(i);
                    BookDatabase.getInstance().updateResourceStatus(DownloadConstants.STATE_FINISHED, userId, taskId);
                    notifyDataSetChanged();
                    EventBus.getDefault().post(new Divider());
                }

            }
        }
        // This pass also runs for values above 100. If a matching entry is still in the list, it
        // is removed and its holder mapping dropped, so later reports for the same task find no
        // row and return early.
        if (progress >= 100) {
            ResourceBean resbean = null;
            for (ResourceBean resourceBean : resources) {
                if (resourceBean.getId().equals(taskId)) {
                    resbean = resourceBean;
                    break;
                }
            }
            if (resbean != null) {
                resources.remove(resbean);
                viewHolders.remove(taskId);
                notifyDataSetChanged();
            }
        }
    }


    @Override
    public int getItemCount() {
        return resources == null ? 0 : resources.size();
    }

    @Override
    public ResUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview = View.inflate(context, R.layout.item_res_down, null);
        ResUpViewHolder holder = new ResUpViewHolder(itemview);
        return holder;
    }

    @Override
    public void onBindViewHolder(ResUpViewHolder holder, final int position) {
        // The bound position is captured here, and the delete handler removes by that index.
        final ResourceBean resource = resources.get(position);
        holder.icon.setImageBitmap(ResourceOpener.getTypeIcon(context, ResourceOpener.getResourceTypeCode(resource)));
        holder.title.setText(resource.getTitle());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                BookDatabase.getInstance().updateResourceStatus(DownloadConstants.STATE_FINISHED, userId, resource.getId());
                ResUpAdapter.this.resources.remove(position);
                notifyDataSetChanged();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        holder.deleteButton.setFocusable(true);
        holder.pauseButton.setFocusable(true);
        // A recycled holder may still be mapped to the resource it showed before. Removing that
        // one mapping first stops a progress report for the old resource from writing into this
        // row.
        viewHolders.values().remove(holder);
        viewHolders.put(resource.getId(), holder);
    }

    static class ResUpViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        ImageView pauseButton;
        ImageButton deleteButton;
        TextView progressText;
        ProgressBar progressBar;

        public ResUpViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_resource_icon);
            title = (TextView) itemView.findViewById(R.id.tv_myresource_title);
            deleteButton = ((ImageButton) itemView.findViewById(R.id.iv_download_delete));
            pauseButton = ((ImageView) itemView.findViewById(R.id.iv_download_pause));
            progressText = (TextView) itemView.findViewById(R.id.tv_progress);
            progressBar = ((ProgressBar) itemView.findViewById(R.id.progress_bar));
        }
    }
}
