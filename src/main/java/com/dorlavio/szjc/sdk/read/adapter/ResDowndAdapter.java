/*
 * Lists resources that are downloading. Each row has a type icon, a title, progress, a pause
 * toggle and a delete button. A caller passes ResourceDownloadTask events to onDownloadProgress,
 * which finds the row through the holders map that bindHolder fills and updates its progress from
 * ResourceDownloadManager. For task id 2 it drops the resource from the list, and for task id 4 it
 * shows a failure text. The pause state lives in PreferenceStore, read on bind and flipped on
 * click. Deleting clears it along with the manager's download and the database record.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.dorlavio.szjc.sdk.download.ResourceDownloadManager;
import com.dorlavio.szjc.sdk.event.Divider;
import com.dorlavio.szjc.sdk.event.ResourceDownloadTask;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.storage.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ResDowndAdapter extends RecyclerView.Adapter<ResDowndAdapter.DownloadHolder> {
    public final String tag = "ResDowndAdapter";
    private Context context;

    private List<ResourceBean> resources;

    public List<Boolean> pausedStates;
    /**
     * Maps a resource id to the holder bound to it right now. Progress events carry that id as
     * their title, which is how they reach the visible row.
     */
    private HashMap<String, DownloadHolder> holders;

    public ResDowndAdapter(final Context context, final List<ResourceBean> resources) {
        this.context = context;
        this.holders = new HashMap<>();
        this.pausedStates = new ArrayList<>();
        this.resources = resources;
    }

    @Override
    public ResDowndAdapter.DownloadHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final DownloadHolder holder, final int position) {
        this.bindHolder(holder, position);
    }

    /**
     * Only touches a row that is bound now. Events for ids with no holder, or with no download
     * data, are ignored.
     */
    public void onDownloadProgress(final ResourceDownloadTask task) {
        final String title = task.title;
        if (this.holders.containsKey(title)) {
            final DownloadHolder h = this.holders.get(title);
            if (h == null) {
                return;
            }
            final DownloadData downData = ResourceDownloadManager.getInstance().getDownloadData(title);
            if (downData == null) {
                return;
            }
            // The progress is turned into a string, parsed as a float and truncated to an int, so
            // 42.7 shows as 42%.
            final int progress = (int) Float.parseFloat(String.valueOf(downData.getProgress()));
            h.progressText.setText(progress + "%");
            h.progressBar.setProgress(progress);
            // For task id 2, the resource whose id equals the title is removed along with its
            // holder entry, and all rows are redrawn. If no resource matches, the list is left as
            // it is.
            if (task.getTaskId() == 2) {
                ResourceBean rb = null;
                for (final ResourceBean r : this.resources) {
                    if (r.getId().equals(title)) {
                        rb = r;
                        break;
                    }
                }
                if (rb != null) {
                    this.resources.remove(rb);
                    this.holders.remove(title);
                    this.notifyDataSetChanged();
                }
            } else if (task.getTaskId() == 4) {
                h.progressText.setText("下载失败");
            }

        }
    }

    public DownloadHolder createHolder(final ViewGroup parent, final int viewType) {
        final View convertView = View.inflate(this.context, R.layout.item_res_down, null);
        return new DownloadHolder(convertView);
    }

    /**
     * Fills the row and wires its two buttons to this resource, then records the holder under the
     * resource's id for later progress updates.
     */
    public void bindHolder(final DownloadHolder holder, final int position) {
        final ResourceBean resource = this.resources.get(position);
        final Bitmap bm = ResourceOpener.getTypeIcon(this.context, ResourceOpener.getResourceTypeCode(resource));
        holder.iconView.setImageBitmap(bm);
        holder.titleView.setText(resource.getTitle());

        // Removes by the position captured at bind. The notifyDataSetChanged at the end rebinds
        // the remaining rows, so their captured positions match the shorter list. The pause flag
        // is reset to false, so a resource added again binds with the pause icon.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ResourceDownloadManager.getInstance().removeDownload(resource.getId());
                ResDowndAdapter.this.resources.remove(position);
                PreferenceStore.put(resource.getId(), false);
                ResourceDownloadManager.getInstance().deleteDownload(resource.getId());
                BookDatabase.getInstance().deleteResource(resource.getId());
                Divider d = new Divider();
                EventBus.getDefault().post(d);
                ResDowndAdapter.this.notifyDataSetChanged();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        holder.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The pause flag is read under the resource id, the flag the icon is bound from and
                // deleting clears, so it stays with the resource when rows shift. It is also kept
                // under "ispause" plus the resource id.
                Boolean isPause = PreferenceStore.get(resource.getId(), false);
                // A false flag shows the play icon and pauses the download. A true flag shows the
                // pause icon and resumes it. The flag is flipped afterwards.
                if (!isPause) {
                    holder.pauseButton.setImageResource(R.drawable.play);
                    ResourceDownloadManager.getInstance().pauseDownload(resource.getId());
                } else {
                    holder.pauseButton.setImageResource(R.drawable.pause);
                    ResourceDownloadManager.getInstance().resumeDownload(resource.getId());
                }
                isPause = !isPause;
                PreferenceStore.put("ispause" + resource.getId(), isPause);
                PreferenceStore.put(resource.getId(), isPause);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // A false flag, the default, shows the pause icon. The click handler switches to the play
        // icon when it pauses on that false flag.
        if (!PreferenceStore.get(resource.getId(), false)) {
            holder.pauseButton.setImageResource(R.drawable.pause);
        } else {
            holder.pauseButton.setImageResource(R.drawable.play);
        }

        // The holder is stored under the id it shows now, and no longer under an id it showed before.
        this.holders.values().remove(holder);
        this.holders.put(resource.getId(), holder);

    }

    @Override
    public int getItemCount() {
        return this.resources == null ? 0 : this.resources.size();
    }


    /**
     * Plain view references, looked up once by id from item_res_down.
     */
    static class DownloadHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        ImageView iconView;
        TextView titleView;
        ImageButton deleteButton;
        TextView progressText;
        ImageView pauseButton;

        public DownloadHolder(final View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_resource_icon);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_myresource_title);
            this.deleteButton = (ImageButton) itemView.findViewById(R.id.iv_download_delete);
            this.pauseButton = (ImageView) itemView.findViewById(R.id.iv_download_pause);
            this.progressText = (TextView) itemView.findViewById(R.id.tv_progress);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }
}
