/*
 * Shows each item's name with a check box that reflects the item's check value. The box ignores
 * touches, so toggling is left to the list's item click, which must change the item and refresh
 * the adapter.
 */
package com.zensaro.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zensaro.common.models.ItemInfo;
import com.zensaro.teachers.R;

import java.util.List;

/**
 * 选择列表Adapter: 名称 + 选择框 (由列表的点击事件切换)
 */
public class ItemSelectAdapter extends BaseAdapter {
	private Context context = null;
	private List<ItemInfo> dataList = null;
	public ItemSelectAdapter(Context context, List<ItemInfo> dataList, boolean flag) {
		this.context = context;
		this.dataList = dataList;
		// flag: 调用方均为 false, 不区分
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
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_select, null);
		ItemInfo info = dataList.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(info.getName());
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		// Set on every bind, because a recycled row still carries the previous item's state.
		checkBox.setChecked(info.getCheck());
		checkBox.setClickable(false);
		// A clickable or focusable check box in the row would take the touch and keep the list's
		// item click from firing.
		checkBox.setFocusable(false);
		return convertView;
	}
}
