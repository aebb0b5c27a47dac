/*
 * Shows contacts sorted by sort letter, with a catalog header on the first row of each letter
 * group. It implements SectionIndexer so a letter lookup can jump to a group. A section is the
 * char code of the upper-cased first sort letter, so every section or position lookup scans the
 * current list. Subclasses reuse showCatalog, the section lookups and the protected context and
 * list.
 */
package com.zensaro.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalmerio.ui.MyUIHelper;
import com.zensaro.teachers.R;

import java.util.List;

// 按字母排序的联系人, 每个字母的第一行显示该字母
public class ContactsSortAdapter extends BaseAdapter implements SectionIndexer {
	protected Context context;
	protected List<ContactsSortModel> list;

	public ContactsSortAdapter(Context context, List<ContactsSortModel> list) {
		this.context = context;
		this.list = list;
	}

	// 列表数据变化时 (如搜索) 更新
	public void updateListView(List<ContactsSortModel> list) {
		this.list = list;
		// Swapping the reference and notifying lets the ListView redraw with a filtered list
		// without a new adapter.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.contacts_list_item_sort, null);
		ContactsSortModel model = list.get(position);
		showCatalog((TextView) convertView.findViewById(R.id.catalog), position);
		((TextView) convertView.findViewById(R.id.name)).setText(model.getName());
		MyUIHelper.showHeadImage((ImageView) convertView.findViewById(R.id.headView), model.getHeadImageUrl());
		return convertView;
	}

	// 该字母的第一行显示字母
	void showCatalog(TextView catalog, int position) {
		// Example: with sort letters A, A, B, position 1 maps to section 65 ('A'), whose first row
		// is 0, so its header is hidden. Position 2 maps to 66 ('B'), first found at 2, so it
		// shows B. A row with no sort letter gets section -1; no char matches -1, so that row
		// never shows a header.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(list.get(position).getSortLetters().substring(0, 1));
		} else {
			catalog.setVisibility(View.GONE);
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	// 首字母为 section 的第一行, 没有时 -1
	@Override
	public int getPositionForSection(int section) {
		// Each call scans from the start, so this is linear per row. The first match is the
		// group's head only when the list is ordered by sort letter.
		for (int i = 0; i < getCount(); i++) {
			String letters = list.get(i).getSortLetters();
			if (letters != null && letters.length() > 0 && letters.toUpperCase().charAt(0) == section)
				return i;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		String letters = list.get(position).getSortLetters();
		// Upper-casing makes a and A the same section.
		return letters == null || letters.length() == 0 ? -1 : letters.toUpperCase().charAt(0);
	}
}
