/*
 * Binds FaXianInfo records to grid cells showing a name, an icon and a count badge, reusing
 * recycled cells through a FaXianGridHolder kept as the view tag. The icon comes from the record's
 * icon URL string. A blank value, or a 'Local:' value ending in ':system', gives
 * default_head_online. Other 'Local:' values carry a drawable resource id, and any other value is
 * looked up as a file in the local icon folder.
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
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.media.MyPictureHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.teachers.R;

import java.util.List;

public class FaXianGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<FaXianInfo> list = null;

	public FaXianGridAdapter(Context mContext, List<FaXianInfo> list) {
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
		FaXianGridHolder viewHolder = null;
		if (view == null) {
			viewHolder = new FaXianGridHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.faxian_grid_item, null);
			viewHolder.name = ((TextView) view.findViewById(R.id.itemName));
			viewHolder.icon = ((ImageView) view.findViewById(R.id.itemIcon));
			viewHolder.newMsgDot = ((TextView) view.findViewById(R.id.newMsgCnt));
			view.setTag(viewHolder);
		} else {
			viewHolder = (FaXianGridHolder) view.getTag();
		}

		FaXianInfo faxianInfo = list.get(position);
		viewHolder.name.setText(faxianInfo.getName());
		
		ImageView icon = viewHolder.icon;
		String userHeadImgUrl = faxianInfo.getIconUrl();
		
		if(!MyUtils.isBlank(userHeadImgUrl)){
			if(userHeadImgUrl.startsWith("Local:")){
				if(userHeadImgUrl.endsWith(":system")){
					icon.setBackgroundResource(R.drawable.default_head_online);
				}else{//本地资源id
					// The text between the first and second colon is parsed as the resource id,
					// e.g. 'Local:42' gives 42.
					int resID = Integer.parseInt(userHeadImgUrl.split(":")[1]);
					icon.setBackgroundResource(resID);
				}
			}else{
				String iconUrl = userHeadImgUrl;
				int iconNameIdx = iconUrl.lastIndexOf("/");
				String iconNameFlag = iconUrl.substring(iconNameIdx);
				String iconFile = APP_DATA.USER_DATA_ICON + iconNameFlag;
				
				try {
					// A null result or any exception from the load falls back to the default head
					// drawable, so the cell still gets an icon.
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
			}
		}else{
			icon.setBackgroundResource(R.drawable.default_head_online);
		}

		int newMsgCnt = faxianInfo.getNewMsgCnt();
		// Counts here are shown without a cap; zero hides the badge but keeps its space in the
		// layout.
		if (newMsgCnt == 0) {
			viewHolder.newMsgDot.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.newMsgDot.setText(newMsgCnt + "");
			viewHolder.newMsgDot.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	class FaXianGridHolder {
		TextView name;
		ImageView icon;
		TextView newMsgDot;
	}
}
