/*
 * Shows resources in a list, each row with its type icon and title, and reports a tap on a row's
 * completion view to an OnItemSelectedListener by row position. The list can be swapped with
 * setResources, and item ids are the positions themselves.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;

import java.util.List;

public class ResTransAdapter extends RecyclerView.Adapter<ResTransAdapter.TransHolder> {

    private Context context;
    private List<ResourceBean> resources;

    /**
     * 监听器
     */
    private OnItemSelectedListener listener;

    /**
     * Must be set before rows are bound. bindHolder attaches a click listener only when one is
     * present, so rows bound earlier stay without one until they are rebound.
     */
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces only the reference and sends no notify, so rows redraw only after the caller calls
     * a notify method.
     */
    public void setResources(final List<ResourceBean> resources) {
        this.resources = resources;
    }

    public ResTransAdapter(final List<ResourceBean> resources, final Context context) {
        this.resources = resources;
        this.context = context;
    }

    @Override
    public TransHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final TransHolder holder, final int position) {
        this.bindHolder(holder, position);
    }

    public TransHolder createHolder(final ViewGroup parent, final int viewType) {
        final View convertView = View.inflate(this.context, R.layout.item_res_d, null);
        return new TransHolder(convertView);
    }

    public void bindHolder(final TransHolder holder, final int position) {
        final ResourceBean resource = this.resources.get(position);
        ResourceOpener.getResourceTypeCode(resource);
        // The icon bitmap is chosen by the resource's type code.
        final Bitmap bitmap = ResourceOpener.getTypeIcon(this.context, ResourceOpener.getResourceTypeCode(resource));
        holder.iconView.setImageBitmap(bitmap);
        holder.descView.setText(resource.getTitle());
        if (this.listener != null) {
            // Captures the position at bind time, so the listener gets the index the row had then.
            // The index stays right as long as the list is not changed without a redraw.
            holder.completeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    ResTransAdapter.this.listener.onItemSelected(position);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.resources == null ? 0 : this.resources.size();
    }

    /**
     * The id is the position itself. With stable ids turned on, ids would follow positions and not
     * items.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    static class TransHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView progressView;
        public TextView descView;
        public TextView completeView;

        /**
         * Looks up the four views once. progressView is found but never set during bind.
         */
        public TransHolder(final View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_resource_icon3);
            this.progressView = (TextView) itemView.findViewById(R.id.tv_progress);
            this.descView = (TextView) itemView.findViewById(R.id.tv_resource_desc);
            this.completeView = (TextView) itemView.findViewById(R.id.tv_complete);
        }
    }

    /**
     * 监听器
     */
    public interface OnItemSelectedListener {
        /**
         * Gets the adapter position of the row whose completion view was tapped.
         */
        void onItemSelected(int position);
    }
}
