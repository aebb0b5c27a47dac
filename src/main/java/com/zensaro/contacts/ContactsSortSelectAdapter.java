/*
 * Same letter-grouped contact list as ContactsSortAdapter, but each row has a checkbox in place of
 * the head image, mirroring the model's check value. showCatalog and the section lookups are
 * inherited, so headers behave the same. The checkbox is neither clickable nor focusable, so taps
 * go to the list's item click listener.
 */
package com.zensaro.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zensaro.teachers.R;

import java.util.List;

// 按字母排序的联系人选择列表 (getCheck()==1 为选中)
public class ContactsSortSelectAdapter extends ContactsSortAdapter {
	public ContactsSortSelectAdapter(Context context, List<ContactsSortModel> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.contacts_list_item_sort_check, null);
		ContactsSortModel model = list.get(position);
		showCatalog((TextView) convertView.findViewById(R.id.catalog), position);
		((TextView) convertView.findViewById(R.id.name)).setText(model.getName());
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		checkBox.setChecked(model.getCheck() == 1);
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		return convertView;
	}
}
