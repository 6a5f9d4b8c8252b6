/*
 * Shows a drop-down popup with three horizontal chip rows for publisher, school level and subject
 * filters, and broadcasts the chosen keys on the default EventBus. The constructor takes the
 * starting keys from a StringTriple, then builds each row from CoreData items, marks the current
 * choices and puts a "全部" entry with a null key at the front of each row. Every row shares one
 * FilterListener, which updates the matching key field and posts a new StringTriple. Picking a new
 * level also replaces the subject row and clears the subject key, so subject choices always follow
 * the chosen level.
 */
package com.dorlavio.szjc.sdk.read.dia;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.CoreData;
import com.dorlavio.szjc.sdk.bean.CoreDataItem;
import com.dorlavio.szjc.sdk.bean.CoreItem;
import com.dorlavio.szjc.sdk.event.StringTriple;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BookFilterPop extends PopupWindow implements PopupWindow.OnDismissListener {

    RecyclerView publishList;
    RecyclerView levelList;
    RecyclerView subjectList;
    /**
     * Kept as a field because markSelectedAndScroll and scrollToPosition need the subject row's
     * layout manager to find its visible range.
     */
    LinearLayoutManager subjectLayoutManager;

    private ItemAdapter publishAdapter;
    private ItemAdapter subjectAdapter;
    private ItemAdapter levelAdapter;
    private FilterListener filterListener;
    private final View contentView;
    private Context context;
    // 出版社id|年段id|科目id
    private String publishKey;
    private String levelKey;
    private String subjectKey;
    private boolean childMode = false;

    public BookFilterPop(Context context, StringTriple keyOfFilter, boolean isChild) {
        super(context);
        this.context = context;
        childMode = isChild;
        // The triple's key, name and url fields carry publisher, level and subject, in the same
        // order postFilterEvent writes them back. With a null triple all three keys stay null, so
        // each "全部" entry starts selected.
        if (keyOfFilter != null) {
            publishKey = keyOfFilter.key;
            levelKey = keyOfFilter.name;
            subjectKey = keyOfFilter.url;
        }
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        this.setOutsideTouchable(true);
        this.setFocusable(true);
        // Gives the window a non-null background so the outside-touch and focus settings above can
        // dismiss it.
        this.setBackgroundDrawable(new BitmapDrawable());

        // setElevation exists only from API 21, so older devices get no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setElevation(20f);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.view_filter_book, null, false);
        setContentView(contentView);

        initViews(contentView);

        setOnDismissListener(this);
    }

    private void initViews(View contentView) {
        publishList = (RecyclerView) contentView.findViewById(R.id.rv_publish);
        levelList = (RecyclerView) contentView.findViewById(R.id.rv_level);
        subjectList = (RecyclerView) contentView.findViewById(R.id.rv_subject);

        publishList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        levelList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        subjectLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        subjectList.setLayoutManager(subjectLayoutManager);

        ImageView iv_pub = (ImageView) contentView.findViewById(R.id.iv_pub);
        ImageView iv_sub = (ImageView) contentView.findViewById(R.id.iv_sub);


        // Only the arrow icons change with childMode here; the chip layouts switch inside
        // ItemAdapter.
        if (childMode) {
            iv_pub.setImageDrawable(ContextCompat.getDrawable(contentView.getContext(), R.drawable.icon_child_ic_slide_arrow_child));
            iv_sub.setImageDrawable(ContextCompat.getDrawable(contentView.getContext(), R.drawable.icon_child_ic_slide_arrow_child));
        } else {
            iv_pub.setImageDrawable(ContextCompat.getDrawable(contentView.getContext(), R.drawable.ic_slide_arrow));
            iv_sub.setImageDrawable(ContextCompat.getDrawable(contentView.getContext(), R.drawable.ic_slide_arrow));
        }

        CoreData.getInstance().get_coreData();
        CoreData.getInstance().get_relateData();
        // These string codes are the same ints each adapter is built with and that the listener's
        // switch matches on, so a row reports its type through them.
        CoreDataItem publishItem = CoreData.getInstance().getCoreDataItem("1012");
        CoreDataItem subjectItem = CoreData.getInstance().getCoreDataItem("1009");
        CoreDataItem levelItem = CoreData.getInstance().getCoreDataItem("1007");

        List<CoreItem> publishs = publishItem.getContent();
        List<CoreItem> subjects = subjectItem.getContent();
        List<CoreItem> levels = levelItem.getContent();

        // Reverses the level list in place before any selection is marked, so the row shows the
        // CoreData order backwards.
        Collections.reverse(levels);

        // Selections are marked before the "全部" entries are inserted, so a matched item is found
        // by the key alone; the loops stop at the first match.
        markSelected(publishs, this.publishKey);
        markSelectedAndScroll(subjects, this.subjectKey);
        markSelected(levels, this.levelKey);

        publishs.add(0, new CoreItem(null, "全部", TextUtils.isEmpty(this.publishKey)));
        subjects.add(0, new CoreItem(null, "全部", TextUtils.isEmpty(this.subjectKey)));
        // The level row also treats level key "1" as "no filter", so "全部" is shown selected in
        // that case as well as for an empty key.
        levels.add(0, new CoreItem(null, "全部", TextUtils.isEmpty(this.levelKey) || "1".equals(levelKey)));

        filterListener = new FilterListener() {
            @Override
            public void onItemSelected(int type, String key) {
                // Each case runs only when the key really changes. Clicking "全部" passes a null
                // key, and TextUtils.equals(null, null) is true, so a second click on it posts
                // nothing.
                switch (type) {
                    case 1007: {
                        if (!TextUtils.equals(key, levelKey)) {
                            levelKey = key;
                            // reloadSubjects runs before postFilterEvent because it sets
                            // subjectKey to null. With publisher "p1", subject "s3" and a new
                            // level "L2", the posted triple is ("p1", "L2", null).
                            reloadSubjects(levelKey);
                            postFilterEvent();
                        }
                        break;
                    }
                    case 1009: {
                        if (!TextUtils.equals(key, subjectKey)) {
                            subjectKey = key;
                            postFilterEvent();
                        }
                        break;
                    }
                    case 1012: {
                        if (!TextUtils.equals(key, publishKey)) {
                            publishKey = key;
                            postFilterEvent();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        publishAdapter = new ItemAdapter(context, 1012, publishs, filterListener, childMode);
        subjectAdapter = new ItemAdapter(context, 1009, subjects, filterListener, childMode);
        levelAdapter = new ItemAdapter(context, 1007, levels, filterListener, childMode);

        subjectList.setAdapter(subjectAdapter);
        levelList.setAdapter(levelAdapter);
        publishList.setAdapter(publishAdapter);
    }

    /**
     * Sets the select flag on the first item whose key equals id. An empty id, or a null or empty
     * list, leaves every item unchanged.
     */
    private void markSelected(List<CoreItem> arrays, String id) {
        if (TextUtils.isEmpty(id) || arrays == null || arrays.isEmpty()) {
            return;
        }
        for (CoreItem ListData : arrays) {
            if (id.equals(ListData.getKey())) {
                ListData.setSelect(true);
                break;
            }
        }
    }

    /**
     * Like markSelected, but it also asks the subject row to bring the matched index i into view.
     */
    private void markSelectedAndScroll(List<CoreItem> arrays, String id) {
        if (TextUtils.isEmpty(id) || arrays == null || arrays.isEmpty()) {
            return;
        }
        for (int i = 0; i < arrays.size(); i++) {
            CoreItem item = arrays.get(i);
            if (id.equals(item.getKey())) {
                arrays.get(i).setSelect(true);
                scrollToPosition(subjectLayoutManager, subjectList, i);
                break;
            }
        }
    }

    /**
     * 显示popupWindow
     *
     * @param parent
     */
    @Override
    public void showAsDropDown(View parent) {
        super.showAsDropDown(parent);
        //加载动画
        if (contentView != null) {
            TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
            contentView.startAnimation(animation);
        }
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Publishes all three current keys, in publisher, level, subject order. Null stands for "no
     * filter".
     */
    private void postFilterEvent() {
        EventBus.getDefault().post(new StringTriple(this.publishKey, this.levelKey, this.subjectKey));
    }

    /**
     * An empty levelId loads the full subject list; otherwise it loads the subjects related to
     * that level under "1007-1009". A selected "全部" is put at the front and subjectKey is reset,
     * so any earlier subject choice is dropped.
     */
    public void reloadSubjects(String levelId) {
        List<CoreItem> keys;
        // 指定 年段|科目数据信息。
        if (TextUtils.isEmpty(levelId)) {
            keys = CoreData.getInstance().getCoreDataItem("1009").getContent();
        } else {
            keys = CoreData.getInstance().getCoreDataRelateItem("1007-1009", levelId).getContent();
        }
        keys.add(0, new CoreItem(null, "全部", true));
        subjectAdapter.setItems(keys);
        subjectKey = null;
    }


    private interface FilterListener {
        void onItemSelected(int type, String key);
    }

    /**
     * Assumes the root view of each item layout is itself a TextView; the cast in the constructor
     * fails otherwise.
     */
    private static class TextViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView;
        }
    }

    /**
     * filterType is the code passed back to the listener on each click, and the rows differ only
     * by that code and their items.
     */
    public static class ItemAdapter extends RecyclerView.Adapter<TextViewHolder> {

        List<CoreItem> items;
        private Context context;
        private int filterType;
        private FilterListener listener;
        private boolean childMode;

        public ItemAdapter(Context context, int filterType, List<CoreItem> items, FilterListener listener, boolean isChild) {
            this.context = context;
            this.filterType = filterType;
            this.items = items;
            this.listener = listener;
            this.childMode = isChild;
        }

        public void setItems(List<CoreItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with a null parent, so the item layout's root layout params are not
            // applied.
            View view = childMode ? LayoutInflater.from(context).inflate(R.layout.item_filter_select_child, null) : LayoutInflater.from(context).inflate(R.layout.item_filter_select, null);
            return new TextViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, final int position) {
            final CoreItem coreItem = items.get(position);
            holder.textView.setText(coreItem.getValue());
            holder.textView.setSelected(coreItem.getSelect());
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Selects the clicked item, tells the listener, then clears the flag on every
                    // other item, compared by identity, and rebinds the whole row. Only one item
                    // per row stays selected.
                    coreItem.setSelect(true);
                    if (listener != null) {
                        listener.onItemSelected(filterType, coreItem.getKey());
                    }
                    for (CoreItem item : items) {
                        if (item != coreItem) {
                            item.setSelect(false);
                        }
                    }
                    notifyDataSetChanged();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Three cases, by where the target sits against the visible range. At or before the first
     * visible item, and past the last, it calls scrollToPosition. Inside the range it scrolls by
     * the child's top offset. The child index is relative to the first visible position: with
     * first 2, last 6 and target 4, it reads child 2.
     */
    public static void scrollToPosition(LinearLayoutManager linearLayoutManager, RecyclerView recyclerView, int position) {
        int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        if (position <= firstItemPosition) {
            recyclerView.scrollToPosition(position);
        } else if (position <= lastItemPosition) {
            int top = recyclerView.getChildAt(position - firstItemPosition).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

}
