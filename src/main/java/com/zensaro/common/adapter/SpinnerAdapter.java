/*
 * Feeds ItemInfo names to an AdapterView, one text row per item, using the layout's
 * android.R.id.text1 view. getDropDownView is not overridden, so BaseAdapter uses this same row
 * for the drop-down list.
 */
package com.zensaro.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensaro.common.models.ItemInfo;
import com.zensaro.teachers.R;

import java.util.List;

/**
 * 下拉框Adapter: 显示 ItemInfo 的名称
 */
public class SpinnerAdapter extends BaseAdapter {
	private Context context = null;
	private List<ItemInfo> dataList = null;

	public SpinnerAdapter(Context context, List<ItemInfo> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating against the parent with attachToRoot false keeps the layout's own size
		// parameters and leaves attaching the row to the AdapterView.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item_text, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(dataList.get(position).getName());
		return convertView;
	}
}
