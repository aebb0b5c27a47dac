/*
 * Binds a list of contact maps to ListView rows. Each inflated row is reused through a ViewHolder
 * kept in the row's tag. A row shows the "Name" value and up to three chat buttons, each shown or
 * hidden by its own "CanChat…" flag. All visible buttons share one click listener supplied by the
 * caller, and each button's content description carries the row position so that listener can tell
 * which contact was tapped.
 */
package com.zensaro.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;

import java.util.List;
import java.util.Map;

// 联系人
public class ContactsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so entries the owner adds or removes show up after the adapter is told
	 * the data changed.
	 */
	private List<? extends Map<String, ?>> list;

	/**
	 * One listener for every chat button in every row; the row is told apart only by the button's
	 * content description.
	 */
	private View.OnClickListener mOnClickListener = null;

	public ContactsAdapter(Context context,
			List<? extends Map<String, ?>> list, View.OnClickListener listen) {
		this.context = context;
		this.list = list;
		mOnClickListener = listen;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows; getItem has no such guard, so it relies on being asked
		// only for positions below getCount.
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

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A null convertView means no row is available for reuse, so a new one is inflated and its
		// child views are looked up once and cached in the holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contacts_list_item, null);

			viewHolder = new ViewHolder();
			viewHolder.headView = (ImageView) convertView
					.findViewById(R.id.headView);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.name);
			viewHolder.btnChatTeacher = (ImageView) convertView
					.findViewById(R.id.btn_sixin);
			viewHolder.btnChatParent = (ImageView) convertView
					.findViewById(R.id.btnChatParent);
			viewHolder.btnChatStudent = (ImageView) convertView
					.findViewById(R.id.btnChatStudent);

			convertView.setTag(viewHolder);
		} else {
			// A reused row already carries its holder from when it was inflated, so no
			// findViewById calls are repeated here.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			Map<String, ?> person = (Map<String, ?>) getItem(position);

			// Concatenating with "" always yields a String, even when the "Name" key is missing.
			String itemName = person.get("Name") + "";
			if (!MyUtils.isBlank(itemName)) {
				viewHolder.nameView.setText(itemName);
			}

			// Unboxing throws if a flag is missing or is not an Integer; the catch below logs it,
			// and the row is returned with only the steps done so far applied.
			int canChatTeacher = (Integer) person.get("CanChatTeacher");
			int canChatParent = (Integer) person.get("CanChatParent");
			int canChatStudent = (Integer) person.get("CanChatStudent");

			// A flag of 0 uses INVISIBLE rather than GONE, so the hidden button keeps its space
			// and the other buttons stay in their columns; any non-zero value shows it.
			if (canChatTeacher == 0) {
				viewHolder.btnChatTeacher.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.btnChatTeacher.setVisibility(View.VISIBLE);
				// The row position, stored as text, is the only per-row data the shared listener
				// receives with the clicked view. For example, row 4 sets "4".
				viewHolder.btnChatTeacher.setContentDescription(position + "");
				viewHolder.btnChatTeacher.setOnClickListener(mOnClickListener);
			}

			if (canChatParent == 0) {
				viewHolder.btnChatParent.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.btnChatParent.setVisibility(View.VISIBLE);
				viewHolder.btnChatParent.setContentDescription(position + "");
				viewHolder.btnChatParent.setOnClickListener(mOnClickListener);
			}

			if (canChatStudent == 0) {
				viewHolder.btnChatStudent.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.btnChatStudent.setVisibility(View.VISIBLE);
				viewHolder.btnChatStudent.setContentDescription(position + "");
				viewHolder.btnChatStudent.setOnClickListener(mOnClickListener);
			}
		} catch (Exception e) {
			// A bad entry is logged instead of thrown, so one malformed map does not stop the list
			// from drawing.
			MyExceptionHelper.printStackTrace(e);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so that rebinding a recycled row skips the view lookups.
	 */
	private class ViewHolder {
		ImageView headView;
		TextView nameView;
		ImageView btnChatTeacher;
		ImageView btnChatParent;
		ImageView btnChatStudent;
	}

}
