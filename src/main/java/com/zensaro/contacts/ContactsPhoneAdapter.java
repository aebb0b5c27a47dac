/*
 * Shows a list of contact maps as rows with a head image, a name and a phone number. Each row has
 * three buttons: copy the number, open the SMS screen, or place a call. Rows are inflated once and
 * reused through a ViewHolder in the view tag. Every bind attaches fresh listeners that capture
 * that row's number, so a recycled row always acts on the contact it currently shows.
 */
package com.zensaro.contacts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;

import java.util.List;
import java.util.Map;

// 联系人
public class ContactsPhoneAdapter extends BaseAdapter {
	/**
	 * The activity serves both for inflating rows and as the context that the copy, SMS and call
	 * helpers act in.
	 */
	private Activity activity;
	private List<? extends Map<String, ?>> list;

	public ContactsPhoneAdapter(Activity activity,
			List<? extends Map<String, ?>> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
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
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.contacts_list_item_phone, null);

			viewHolder = new ViewHolder();
			viewHolder.headView = (ImageView) convertView
					.findViewById(R.id.headView);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.name);
			viewHolder.phoneView = (TextView) convertView
					.findViewById(R.id.phone);
			viewHolder.btnCopy = (ImageButton) convertView
					.findViewById(R.id.btnCopy);
			viewHolder.btnSMS = (ImageButton) convertView
					.findViewById(R.id.btnSMS);
			viewHolder.btnPhone = (ImageButton) convertView
					.findViewById(R.id.btnPhone);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			Map<String, ?> person = (Map<String, ?>) getItem(position);
			// A missing "HeadImgUrl" key reaches showHeadImage as the text "null", since
			// concatenation never gives null.
			String headImgUrl = person.get("HeadImgUrl") + "";
			MyUIHelper.showHeadImage(viewHolder.headView, headImgUrl);

			// Final so the three anonymous listeners can capture it. Because listeners are
			// replaced on every bind, a reused row's buttons never keep an earlier contact's
			// number.
			final String phoneNumber = person.get("Telephone") + "";

			viewHolder.nameView.setText(person.get("Name") + "");
			viewHolder.phoneView.setText(phoneNumber);

			// Each button gets a new listener object per bind rather than one shared listener,
			// because the number is captured directly rather than looked up from the position.
			viewHolder.btnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUtils.copyTextToClipboard(activity, phoneNumber);
				}
			});

			viewHolder.btnSMS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUtils.callSMSUI(activity, phoneNumber);
				}
			});

			viewHolder.btnPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUtils.makePhoneCall(activity, phoneNumber);
				}
			});
		} catch (Exception e) {
			// Any failure while binding, such as a non-map entry, is logged, and the row is
			// returned as far as it was filled.
			MyExceptionHelper.printStackTrace(e);
		}

		return convertView;
	}

	/**
	 * Cached child views of one phone row, filled once when the row is inflated.
	 */
	private class ViewHolder {
		ImageView headView;
		TextView nameView;
		TextView phoneView;
		ImageButton btnCopy;
		ImageButton btnSMS;
		ImageButton btnPhone;
	}

}
