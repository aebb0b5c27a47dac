/*
 * Shows a list of ClassInfo entries as rows. Each row shows the class name in the text color given
 * to the constructor. A row whose check flag is set gets a translucent white background (alpha
 * 0x33). Rows are recycled through convertView, so every call sets both the text and the
 * background again.
 */
package com.zensaro.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensaro.common.models.ClassInfo;
import com.zensaro.teachers.R;

import java.util.List;

/**
 * 右侧滑动菜单的班级列表Adapter, 选中的班级高亮
 */
public class RightListAdapter extends BaseAdapter {
	private Context context = null;
	private List<ClassInfo> dataList = null;
	// 文字颜色
	private int textColor = 0;

	public RightListAdapter(Context context, List<ClassInfo> dataList, int textColor) {
		this.context = context;
		this.dataList = dataList;
		this.textColor = textColor;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView index the list without a null check, so
		// they rely on getCount having returned more than zero.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.right_list_item, null);
		ClassInfo info = dataList.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(info.getName());
		name.setTextColor(textColor);
		// 选中项高亮
		convertView.setBackgroundColor(info.getCheck() ? 0x33FFFFFF : Color.TRANSPARENT);
		return convertView;
	}
}
