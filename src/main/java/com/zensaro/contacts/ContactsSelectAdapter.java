/*
 * Shows a list of maps as rows with a name and a checkbox. Each map's Name value is turned into
 * text by concatenation, so a missing key shows the text null. Its Checked value sets the checkbox
 * state. The checkbox only displays that state; taps go to the row.
 */
package com.zensaro.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zensaro.teachers.R;

import java.util.List;
import java.util.Map;

// 选择列表: "Name", "Checked" (1 选中, 0 未选, -1 无选择框)
public class ContactsSelectAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;

	public ContactsSelectAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.contacts_list_item_select, null);
		Map<String, Object> item = list.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText("" + item.get("Name"));
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		Object checked = item.get("Checked");
		// A missing or non-Integer Checked value counts as 0, so the box shows unchecked instead
		// of throwing a ClassCastException.
		int check = checked instanceof Integer ? (Integer) checked : 0;
		// INVISIBLE rather than GONE keeps the box's space, so names stay aligned with rows that
		// do show a box.
		checkBox.setVisibility(check == -1 ? View.INVISIBLE : View.VISIBLE);
		checkBox.setChecked(check == 1);
		// With click and focus turned off, a tap reaches the list's item click listener instead of
		// toggling the box itself.
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		return convertView;
	}
}
