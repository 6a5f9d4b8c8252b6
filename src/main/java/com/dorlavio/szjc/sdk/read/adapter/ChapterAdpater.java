/*
 * Shows chapters in a RecyclerView with one row per ChapterBean, indented by its level, and lets
 * the user tick the rows that can be chosen. The row layout is picked once, in the constructor,
 * from the theme. A click on a choosable row toggles the chapter through its own choose or
 * unChoose call. It then updates selectedChapters to match the chapters those calls return, sends
 * the whole list to the OnChaptersChangedListener and redraws every row, so each check box follows
 * its chapter's is_choose flag.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection state is split in two: each ChapterBean holds its own is_choose flag, and this
 * adapter holds the running list that is passed to the listener.
 */
public class ChapterAdpater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    /**
     * Held by reference and not copied. getItemCount treats null as empty, but bindHolder reads
     * the list directly.
     */
    private List<ChapterBean> chapters;
    /**
     * Grows and shrinks across clicks. The same list object goes to the listener on every change,
     * so a listener that keeps it will see later edits.
     */
    private List<ChapterBean> selectedChapters = new ArrayList<>();

    private OnChaptersChangedListener listener;

    /**
     * Read once here, so a theme change after construction does not change the row layout.
     */
    private boolean useChildLayout;

    public ChapterAdpater(final Context context, final List<ChapterBean> chapters, final OnChaptersChangedListener listener) {
        this.context = context;
        this.chapters = chapters;
        this.listener = listener;
        this.useChildLayout = ThemeUtils.isChildTheme();
    }

    @Override
    public ChapterHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The child theme uses its own row layout. Both layouts must hold the same view ids,
        // because ChapterHolder looks them up by id.
        if (useChildLayout) {
            final View convertView = View.inflate(parent.getContext(), R.layout.item_chapter_sel_child, null);
            return new ChapterHolder(convertView);
        }
        final View convertView = View.inflate(parent.getContext(), R.layout.item_chapter_sel, null);
        return new ChapterHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindHolder((ChapterHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return this.chapters == null ? 0 : this.chapters.size();
    }

    public void bindHolder(final ChapterHolder holder, final int position) {
        final ChapterBean chapter = this.chapters.get(position);
        holder.nameView.setText(chapter.getName());

        ThemeUtils.isChildTheme();

        // Choosable rows show the check box, light gray text and a clickable container. The other
        // rows show an arrow, main-color text and no click handling.
        if (chapter.canChoose()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.arrowView.setVisibility(View.GONE);
            holder.nameView.setTextColor(this.context.getResources().getColor(R.color.pep_light_gray));
            holder.container.setClickable(true);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(this.context.getResources().getColor(R.color.pep_main));
            holder.container.setClickable(false);
        }


        // Indents by 30 px for each level below 1. Level 1 gets 0, level 3 gets 60, and level 0
        // would give -30.
        holder.container.setPadding((chapter.getLevel() - 1) * 30, 0, 0, 0);

        // The check box never takes taps itself, so every toggle goes through the container's
        // listener and the shared selection list.
        holder.checkBox.setClickable(false);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Unchoosing removes the chapter, then each chapter that unChoose returns.
                // Choosing adds the chapter, then whatever chooses returns. add does not check for
                // duplicates, and remove drops one occurrence at a time.
                if (chapter.is_choose) {
                    final List<ChapterBean> c = chapter.unChoose();
                    selectedChapters.remove(chapter);
                    if (c != null) {
                        for (final ChapterBean chapter : c) {
                            selectedChapters.remove(chapter);
                        }
                    }
                } else {
                    selectedChapters.add(chapter);
                    final List<ChapterBean> c = chapter.chooses();
                    if (c != null) {
                        selectedChapters.addAll(c);
                    }
                }
                // notifyDataSetChanged rebinds all rows, so the check boxes of related chapters
                // that choose or unChoose flipped are redrawn too, not just the clicked one.
                listener.onChaptersChanged(selectedChapters);
                notifyDataSetChanged();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Setting a click listener makes a view clickable, so this repeats the choosable check
        // after it. Without it, rows that cannot be chosen would react to taps.
        holder.container.setClickable(chapter.canChoose());

        // The check state comes from the chapter's is_choose flag, not from membership in
        // selectedChapters.
        if (this.chapters.get(position).is_choose) {
            holder.checkBox.setChecked(true);

        } else {
            holder.checkBox.setChecked(false);
        }

    }

    /**
     * Looks up its views once, when the row is created. arrowView and background are reached only
     * through this holder.
     */
    class ChapterHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;
        public TextView nameView;
        public LinearLayout container;
        private ImageView arrowView;
        private FrameLayout background;

        public ChapterHolder(final View itemView) {
            super(itemView);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.iv_choose);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.container = (LinearLayout) itemView.findViewById(R.id.ll_chapater);
            this.arrowView = (ImageView) itemView.findViewById(R.id.image_view_choose);
            this.background = (FrameLayout) itemView.findViewById(R.id.fl_bg);
        }
    }


    /**
     * Gets the full current selection after every toggle.
     */
    public interface OnChaptersChangedListener {
        void onChaptersChanged(final List<ChapterBean> chapters);
    }
}
