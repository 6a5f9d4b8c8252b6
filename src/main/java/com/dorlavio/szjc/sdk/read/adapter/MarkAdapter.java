/*
 * Binds a list of bookmarks to rows that show each mark's name and a page label, reusing inflated
 * rows through a view holder kept in the view's tag. The page label compares the mark's file
 * number against the page range from PageIndexHelper. That range is read again on every bind, so
 * it must be available before the list is shown.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.dorlavio.szjc.sdk.read.utils.PageIndexHelper;

import java.util.List;

public class MarkAdapter extends BaseAdapter {
	private List<MarkBean> marks;
	private Context context;

	public MarkAdapter(Context context, List<MarkBean> marks) {
		super();
		this.context = context;
		this.marks = marks;
	}

	@Override
	public int getCount() {
		return marks.size();
	}

	@Override
	public Object getItem(int arg0) {
		return marks.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		MarkViewHolder viewHolder;
		View view = null;
		if (convertView == null) {
			viewHolder = new MarkViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_mark_pep, null);
			viewHolder.pageIndex = (TextView) view
					.findViewById(R.id.tv_pageindex);
			viewHolder.title = (TextView) view.findViewById(R.id.tv_title);
			view.setTag(viewHolder);
		} else {
			viewHolder = (MarkViewHolder) convertView.getTag();
			view = convertView;
		}

		// getFilename is what gets compared with the page range, while the number displayed comes
		// from getPage_num. A mark exactly at startPage or endPage still gets a numbered label.
		MarkBean mark = marks.get(position);
		viewHolder.title.setText(mark.getMark_name());
		// Pages before the first or after the last numbered page are the preface and the afterword
		if (mark.getFilename() < PageIndexHelper.getPageInfo().startPage)
			viewHolder.pageIndex.setText("前言");
		else if (mark.getFilename() > PageIndexHelper.getPageInfo().endPage)
			viewHolder.pageIndex.setText("后记");
		else
			viewHolder.pageIndex.setText("第" + mark.getPage_num() + "页");
		return view;
	}

	static class MarkViewHolder {
		TextView pageIndex;
		TextView title;
	}

}
