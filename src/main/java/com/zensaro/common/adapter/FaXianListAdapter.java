/*
 * Binds FaXianInfo records to list rows with a name and an icon, and uses each record's group id
 * as its section to choose which divider a row shows. getView asks getSectionForPosition for the
 * row's group, then getPositionForSection for the index where that group starts. For this to work,
 * the list must keep the records of one group next to each other. Icons come from files in the
 * local icon folder; blank or 'Local:' values get default_head_online.
 */
package com.zensaro.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.media.MyPictureHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.teachers.R;

import java.util.List;

public class FaXianListAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private List<FaXianInfo> list = null;

	public FaXianListAdapter(Context mContext, List<FaXianInfo> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View view, ViewGroup arg2) {
		FaXianListHolder viewHolder = null;
		if (view == null) {
			viewHolder = new FaXianListHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.faxian_list_item, null);
			viewHolder.groupDivider = view.findViewById(R.id.groupDivider);
			viewHolder.listDivider = view.findViewById(R.id.listDivider);
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
			view.setTag(viewHolder);
		} else {
			viewHolder = (FaXianListHolder) view.getTag();
		}

		int section = getSectionForPosition(position);
		// Example with group ids [1, 1, 2]: position 0 shows no divider, position 1 is inside
		// group 1 and shows listDivider, and position 2 starts group 2 and shows groupDivider.
		if (position == 0) {
			viewHolder.groupDivider.setVisibility(View.GONE);
			viewHolder.listDivider.setVisibility(View.GONE);
		} else if (position == getPositionForSection(section)) {
			viewHolder.groupDivider.setVisibility(View.VISIBLE);
			viewHolder.listDivider.setVisibility(View.GONE);
		} else {
			viewHolder.groupDivider.setVisibility(View.GONE);
			viewHolder.listDivider.setVisibility(View.VISIBLE);
		}

		FaXianInfo faxianInfo = list.get(position);
		viewHolder.name.setText(faxianInfo.getName());
		
		ImageView icon = viewHolder.icon;
		String userHeadImgUrl = faxianInfo.getIconUrl();
		
		// 'Local:' values are not turned into resource ids here, so such rows show the default
		// head drawable.
		if(!MyUtils.isBlank(userHeadImgUrl) && !userHeadImgUrl.startsWith("Local:")){
			String iconUrl = userHeadImgUrl;
			
			int iconNameIdx = iconUrl.lastIndexOf("/");
			String iconNameFlag = iconUrl.substring(iconNameIdx);
			String iconFile = APP_DATA.USER_DATA_ICON + iconNameFlag;
			
			try {
				Bitmap bm = MyPictureHelper.getPicFromLocal(iconFile, 100, 100);
				if(bm != null){
					Drawable drawable = new BitmapDrawable(bm);//转换成drawable    
					icon.setBackgroundDrawable(drawable);
				}else{
					icon.setBackgroundResource(R.drawable.default_head_online);
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
				icon.setBackgroundResource(R.drawable.default_head_online);
			}
		}else{
			icon.setBackgroundResource(R.drawable.default_head_online);
		}
		
		return view;
	}

	public int getSectionForPosition(int position) {
		return list.get(position).getGroupID();
	}

	/**
	 * A linear scan that returns the first index whose group id equals section, or -1 if there is
	 * none; each getView call can therefore cost one pass over the list.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			int groupID = list.get(i).getGroupID();
			if (groupID == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * No section objects are supplied; only the position and section lookups above are provided.
	 */
	public Object[] getSections() {
		return null;
	}

	class FaXianListHolder {
		View groupDivider, listDivider;
		TextView name;
		ImageView icon;
	}
}
