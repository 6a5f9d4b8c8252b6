/*
 * Lists teaching resources with name, format icon, size, type and location, and runs their actions
 * from the row: preview, download, open and, in mode 1, drag. How a row looks depends on the
 * resource's position code and on mode; mode 2 hides the location and shows finished downloads as
 * openable. The action button's own label decides what a tap does, so the label set while binding
 * is also the action. Starting a drag stores the resource in ResourceOpener.currentResource and
 * then tells the OnDragStartedListener given at construction.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.download.ResourceDownloadManager;
import com.dorlavio.szjc.sdk.player.ResourcePlayer;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.util.EmptyUtil;

import java.util.List;

public class ResourceAdapter extends BaseAdapter {
    private List<ResourceBean> resources;
    private Context context;
    /**
     * Mode 1 enables dragging, and mode 2 gives the compact cloud layout without the location
     * line. Any value other than 2 shows the full cloud row with preview and download.
     */
    private int mode;
    /**
     * Called each time a drag starts. It must be non-null when mode is 1, since it is called
     * without a check.
     */
    private OnDragStartedListener dragListener;

    public ResourceAdapter(List<ResourceBean> resources,
                           Context context, int mode, OnDragStartedListener dragListener) {
        super();
        this.resources = resources;
        this.context = context;
        this.mode = mode;
        this.dragListener = dragListener;
    }

    @Override
    public int getCount() {
        return resources.size();
    }

    @Override
    public Object getItem(int arg0) {
        return resources.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        ResourceViewHolder viewHolder = null;
        View view = null;
        if (convertView == null) {
            viewHolder = new ResourceViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_inner_res, null);
            viewHolder.icon = (ImageView) view
                    .findViewById(R.id.item_center_resource_img);
            viewHolder.name = (TextView) view
                    .findViewById(R.id.item_center_resource_name);
            viewHolder.size = (TextView) view
                    .findViewById(R.id.item_center_resource_size);
            viewHolder.username = (TextView) view
                    .findViewById(R.id.item_username);
            viewHolder.download = (TextView) view
                    .findViewById(R.id.item_center_resource_download);
            viewHolder.moreNew = (TextView) view
                    .findViewById(R.id.item_center_resource_more_new);
            viewHolder.shareNew = (TextView) view.findViewById(R.id.item_center_resource_share_new);
            viewHolder.type = ((TextView) view.findViewById(R.id.item_center_resource_type));
            viewHolder.line = view.findViewById(R.id.tv_line);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ResourceViewHolder) convertView.getTag();
            view = convertView;
        }

        // Reset on every bind because rows are reused; the separator and the share label are
        // hidden for every row.
        viewHolder.line.setVisibility(View.INVISIBLE);
        viewHolder.name.setText(resources.get(position).getTitle());
        // The icon is picked from the file format, and formatFileSize turns the raw file size into
        // readable text after a fixed prefix.
        viewHolder.icon.setImageResource(ResourceOpener.getFormatIconId(resources.get(position).getFile_format()));
        viewHolder.shareNew.setVisibility(View.INVISIBLE);
        viewHolder.size.setText("大小:" + CommonUtils.formatFileSize(resources.get(position).getFile_size()));
        // An empty content-type name falls back to a fixed default label.
        viewHolder.type.setText(EmptyUtil.isEmpty(resources.get(position).getEx_zynrlx_name()) ? "教学素材" : resources.get(position).getEx_zynrlx_name());
        // Resource position: "1" local, "2" or empty cloud, "3" both
        if ("1".equals(resources.get(position).getResourcePosition())) {
            viewHolder.username.setText("位置:本地");
            viewHolder.moreNew.setText("查看");
            viewHolder.download.setVisibility(View.INVISIBLE);
            Drawable drawable = context.getResources().getDrawable(R.drawable.see_order);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.moreNew.setCompoundDrawables(drawable, null, null, null);
        } else if ("2".equals(resources.get(position).getResourcePosition()) || resources.get(position).getResourcePosition().isEmpty()) {
            // Outside mode 2, a cloud row offers both a preview button and a download button.
            if (mode != 2) {
                viewHolder.username.setText("位置:云端");
                viewHolder.download.setVisibility(View.VISIBLE);
                viewHolder.moreNew.setText("下载");
                viewHolder.download.setText("预览");
                Drawable drawable = context.getResources().getDrawable(R.drawable.preview);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                viewHolder.download.setCompoundDrawables(drawable, null, null, null);

                Drawable drawable1 = context.getResources().getDrawable(R.drawable.btn_download);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                viewHolder.moreNew.setCompoundDrawables(drawable1, null, null, null);
            } else {
                // In mode 2, a resource whose status is STATE_FINISHED is shown as openable even
                // though its position code says cloud.
                if (resources.get(position).getResource_status() == DownloadConstants.STATE_FINISHED) {
                    viewHolder.username.setVisibility(View.GONE);
                    viewHolder.download.setVisibility(View.GONE);
                    viewHolder.moreNew.setText("查看");
                } else {
                    viewHolder.username.setText("位置:云端");
                    viewHolder.download.setVisibility(View.GONE);
                    viewHolder.moreNew.setText("下载");
                    Drawable drawable = context.getResources().getDrawable(R.drawable.btn_download);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    viewHolder.moreNew.setCompoundDrawables(drawable, null, null, null);
                }
            }
        } else if ("3".equals(resources.get(position).getResourcePosition())) {
            viewHolder.username.setText("位置:两端");
            viewHolder.moreNew.setText("查看");
            viewHolder.download.setVisibility(View.INVISIBLE);
            Drawable drawable = context.getResources().getDrawable(R.drawable.see_order);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.moreNew.setCompoundDrawables(drawable, null, null, null);
        }

        // Applied after the branches so that mode 2 hides the location whatever the position code
        // is.
        if (mode == 2) {
            viewHolder.username.setVisibility(View.GONE);
        }
        // The preview button only shows a toast saying online preview is not supported and the
        // resource must be downloaded first.
        viewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Toast.makeText(context, "该资源不支持在线预览，请先下载到本地", Toast.LENGTH_SHORT).show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The listeners are replaced on each bind, so they act on the position this row currently
        // shows.
        final int pos = position;
        viewHolder.moreNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                TextView textView = (TextView) v;
                // The download label starts a download of this resource through
                // ResourceDownloadManager, and the view label opens it in a new ResourcePlayer.
                // Any other text does nothing.
                if (textView.getText().equals("下载")) {
                    Toast.makeText(context, "资源下载中", Toast.LENGTH_SHORT).show();
                    ResourceDownloadManager.getInstance().startDownload(resources.get(pos), 6);
                } else if (textView.getText().equals("查看")) {
                    ResourcePlayer player = new ResourcePlayer(context);
                    ResourceOpener.openResource(context, player, resources.get(pos));
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        final int position1 = position;
        // In mode 1 a downloaded resource can be dragged out of the list
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                if (mode == 1) {
                    // A resource can be dragged only if its status is non-zero and its position is
                    // not "0". Otherwise a toast says it is not downloaded, and returning false
                    // leaves the long click unconsumed.
                    if (resources.get(position1).getResource_status() != 0
                            && !"0".equals(resources.get(position1).getResourcePosition())) {
                        // Set before the drag starts, so the drop side can read the dragged
                        // resource from this static field as well as from the clip.
                        ResourceOpener.currentResource = resources.get(position1);
                        // The clip label is the resource as JSON (the drop parses it back) and the
                        // clip text is its tb_id.
                        ClipData data = ClipData.newPlainText(com.velvalix.frame.json.GsonHelper.getInstance().toJson(resources.get(position1)), resources.get(position1).getTb_id());
                        View.DragShadowBuilder builder = new View.DragShadowBuilder(v);
                        // startDragAndDrop exists from API 24, and older versions use startDrag
                        // with the same arguments. The dragged view itself is passed as the local
                        // state.
                        if (Build.VERSION.SDK_INT >= 24) {
                            v.startDragAndDrop(data, builder, v, 1 << 7);
                        } else {
                            v.startDrag(data, builder, v, 1 << 7);
                        }
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, 2);
                        AnalyticsLogger.logEvent("jx200076", resources.get(position1).getId());
                        dragListener.onDragStarted();
                        NBSActionInstrumentation.onLongClickEventExit();
                        // Returning true consumes the long click, so no ordinary click follows it.
                        return true;
                    } else {
                        Toast.makeText(context, "资源未下载", Toast.LENGTH_SHORT).show();
                        NBSActionInstrumentation.onLongClickEventExit();
                        return false;
                    }
                } else {
                    NBSActionInstrumentation.onLongClickEventExit();
                    return false;
                }
            }
        });
        return view;
    }

    /**
     * Replaces the list by reference and redraws. Later changes made directly to the passed list
     * show only after another notifyDataSetChanged.
     */
    public void setResources(List<ResourceBean> resources) {
        this.resources = resources;
        notifyDataSetChanged();
    }

    private static class ResourceViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        TextView username;
        TextView download;
        TextView moreNew;
        TextView shareNew;
        TextView type;
        View line;
    }

    /**
     * Lets the adapter's owner react when a long click starts a drag. It is called once per drag,
     * after the drag has begun and the event has been logged.
     */
    public interface OnDragStartedListener {
        void onDragStarted();
    }
}
