/*
 * Feeds a list-style table of contents by turning each ChapterBean into a row. The row shows the
 * chapter name and a page label, and takes its indent and font size from the chapter's level. Rows
 * are inflated once and reused through a view holder kept in the view's tag. The chapter list is
 * held by reference, so a caller that changes it must call notifyDataSetChanged.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.ChapterBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapterAdapter extends BaseAdapter {
	private List<ChapterBean> chapters;
	private Context context;
	/**
	 * Records each bound position's level minus one; an entry is overwritten whenever that
	 * position is bound again.
	 */
	private Map<Integer, Integer> levels = new HashMap<>();

	public ChapterAdapter(Context context, List<ChapterBean> list) {
		super();
		this.context = context;
		chapters = list;
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public Object getItem(int arg0) {
		return chapters.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ChapterViewHolder viewHolder;
		View view = null;
		if (convertView == null) {
			viewHolder = new ChapterViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.item_rd_chapter, null);
			viewHolder.name = (TextView) view.findViewById(R.id.tv_name);
			viewHolder.pageIndex = (TextView) view
					.findViewById(R.id.tv_pageIndex);
			viewHolder.chapterLayout = (LinearLayout) view
					.findViewById(R.id.ll_chapater);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ChapterViewHolder) convertView.getTag();
			view = convertView;
		}

		ChapterBean bean = chapters.get(position);
		viewHolder.name.setText(bean.getName());
		viewHolder.pageIndex.setText(bean.getIndex_s());
		// index_s must hold a decimal integer, since parseInt throws on anything else. Values
		// below 999 get a numbered page label (for example "12" becomes 第12页), while 999 and above
		// leave the label blank.
		if (Integer.parseInt(bean.getIndex_s()) < 999) {
			viewHolder.pageIndex.setText("第" + bean.getIndex_s() + "页");
		} else {
			viewHolder.pageIndex.setText("");
		}
		// Deeper chapter levels are indented further and drawn in a smaller font
		viewHolder.chapterLayout.setPadding((bean.getLevel() - 1) * 30, 0, 0, 0);
		levels.put(position, bean.getLevel() - 1);
		// setTextSize with one argument uses sp, so level 1 gives 16sp, level 2 gives 14sp and
		// level 3 gives 12sp.
		viewHolder.name.setTextSize(16 - (bean.getLevel() - 1) * 2);
		// The size is zero only at level 9 (16 - 8 * 2), so only that level is drawn in black and
		// every other level in gray.
		if ((16 - (bean.getLevel() - 1) * 2) == 0) {
			viewHolder.name.setTextColor(context.getResources().getColor(R.color.black));
			viewHolder.pageIndex.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			viewHolder.name.setTextColor(context.getResources().getColor(R.color.pep_gray));
			viewHolder.pageIndex.setTextColor(context.getResources().getColor(R.color.pep_gray));
		}

		return view;
	}

	static class ChapterViewHolder {
		TextView name;
		TextView pageIndex;
		LinearLayout chapterLayout;
	}

}
