/*
 * Shows a full-width drop-down with a horizontal row of years, led by a "全部" (all) entry, and
 * posts the tapped value on the default EventBus as a NameHolder. The constructor keeps the year
 * list (empty when null) and the preselected text, sets up the window, inflates a shared filter
 * layout and builds the list in initView. initView turns each year into a CoreItem, marks the
 * preselected one, prepends the all entry and gives the list to YearAdapter. A tap in the adapter
 * selects that item, clears the others, redraws the row and reaches postYearEvent through the
 * OnYearSelectListener created in initView.
 */
package com.dorlavio.szjc.sdk.read.dia;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.CoreItem;
import com.dorlavio.szjc.sdk.event.NameHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 年份筛选弹出菜单
 */
public class YearFilterPopup extends PopupWindow implements  PopupWindow.OnDismissListener {
    private Context context;
    /**
     * Never null after construction, because a null argument is replaced by an empty list.
     */
    private List<Integer> years;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Text of the preselected entry; null or empty makes the all entry the selected one.
     */
    private String selectedYear;
    private YearAdapter yearAdapter;
    private OnYearSelectListener yearListener;
    private final View contentView;

    public YearFilterPopup(Context context, NameHolder selectGradeInfo, List<Integer> years) {
        super(context);
        this.context = context;
        if(years==null){
            this.years = new ArrayList<>();
        }else {
            this.years = years;
        }
        if(selectGradeInfo!=null){
            selectedYear=selectGradeInfo.text;
        }
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置PopupWindow的背景
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());

        // setElevation exists on PopupWindow only from API level 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(20);
        }
        //设置PopupWindow的View
        contentView = LayoutInflater.from(context).inflate(R.layout.view_filter_book, null, false);
        setContentView(contentView);
        initView(contentView);
        setOnDismissListener(this);
    }


    private void initView(View contentView) {
        // The shared filter layout also has level and subject sections; hiding them and relabeling
        // the remaining row "年份" (year) turns it into a year picker.
        contentView.findViewById(R.id.ll_level).setVisibility(View.GONE);
        contentView.findViewById(R.id.rl_sub).setVisibility(View.GONE);
        TextView pub= (TextView) contentView.findViewById(R.id.tv_pub);
        pub.setText("年份");
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_publish);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        List<CoreItem> yearItemList = new ArrayList<>();
        // Example: years [2019, 2020] with selectedYear "2020" yields items "2019" and "2020", the
        // second one selected.
        for (Integer info:this.years){
            yearItemList.add(new CoreItem("year",info.toString()));
        }
        // Runs before the all entry is inserted, so only year items are searched; a preselection
        // that matches no year leaves every item unselected.
        markSelected(yearItemList,selectedYear);
        //添加全部
        yearItemList.add(0,new CoreItem(null,"全部", TextUtils.isEmpty(selectedYear)));
        // Tapping any entry, the all entry included, posts that item's getValue text through this
        // listener.
        yearListener = new OnYearSelectListener() {
            @Override
            public void onYearSelected(String value) {
                postYearEvent(value);
            }
        };
        yearAdapter = new YearAdapter(context, yearItemList, yearListener);
        recyclerView.setAdapter(yearAdapter);
    }

    // 将 value 与 selected 相同的第一项标记为选中
    private void markSelected(List<CoreItem> list, String selected) {
        // Does nothing for an empty selection or list; the break means only the first match is
        // marked.
        if (!TextUtils.isEmpty(selected) && list != null && !list.isEmpty()) {
            for (CoreItem item : list) {
                if (selected.equals(item.getValue())) {
                    item.setSelect(true);
                    break;
                }
            }
        }
    }


    /**
     * 显示popupWindow
     */
    @Override
    public void showAsDropDown(View parent) {
        // The window is shown first so the content view is attached before its animation starts.
        super.showAsDropDown(parent);
        //设置 popwindow 出现的动画效果
        if (contentView != null) {
            // The Y offset goes from -1.0 to 0.0 of the view's own height, so the content slides
            // down from above into its place.
            TranslateAnimation mHiddenAction = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            contentView.startAnimation(mHiddenAction);
        }
     }


    @Override
    public void onDismiss() {


    }

    /**
     * The adapter's only link back to the popup; the popup creates the one implementation in
     * initView.
     */
    private interface OnYearSelectListener {
        void onYearSelected( String value);
    }

    private static class YearViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public YearViewHolder(View itemView) {
            super(itemView);
            // The cast requires the root of item_filter_select to be a TextView.
            textView = (TextView) itemView;
        }
    }
    /**
     * Declared with the raw Adapter type, so onBindViewHolder casts the holder back to
     * YearViewHolder.
     */
    private static class YearAdapter extends RecyclerView.Adapter {
        private Context context;
        List<CoreItem> years;
        private OnYearSelectListener listener;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
            bindItem((YearViewHolder) v, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemView(viewGroup, i);
        }

        public YearAdapter(Context context, List<CoreItem> yearList, OnYearSelectListener listener) {
            this.context = context;
            this.years = yearList;
            this.listener = listener;
        }

        public YearViewHolder createItemView(ViewGroup viewGroup, int i) {
            // Inflated without a parent, so the item does not take layout params from the
            // RecyclerView.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_filter_select, null);
            YearViewHolder viewHolder = new YearViewHolder(itemView);

            return viewHolder;
        }

        public void bindItem(YearViewHolder viewHolder, int i) {
            // Final so the click listener below can capture the item for this position.
            final CoreItem coreItem = years.get(i);
            viewHolder.textView.setText(coreItem.getValue());
            viewHolder.textView.setSelected(coreItem.getSelect());
            viewHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // The tapped item is selected before the listener fires, and the others are
                    // cleared afterwards, so tapping the selected entry again still posts its
                    // value.
                    coreItem.setSelect(true);
                    if (listener != null) {
                        listener.onYearSelected( coreItem.getValue());
                    }

                    for (CoreItem yearInfo : years) {
                        if (yearInfo != coreItem) {
                            yearInfo.setSelect(false);
                        }
                    }
                    // Redraws every row, so each text view's selected state matches its item after
                    // the others have been cleared.
                    notifyDataSetChanged();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Reports zero items when the list is null.
            return years == null ? 0 : years.size();
        }
    }

    private void postYearEvent( String value) {
       // Each tap posts a new NameHolder built from the item's text.
       EventBus.getDefault().post(new NameHolder(value));

    }

}
