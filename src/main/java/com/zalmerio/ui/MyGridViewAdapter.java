/*
 * Shows each ItemInfo's name and picks the checked or unchecked background from getCheck. A click
 * on the background stores the position in curSelectIndex before calling the shared listener,
 * which can read it back through getCurSelectIndex. Row views are recycled through a
 * GridViewHolder kept as the view's tag.
 */
package com.zalmerio.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zensaro.common.models.ItemInfo;
import com.zensaro.teachers.R;

import java.util.List;

/**
 * 类型Grid列表Adapter (ItemInfo)
 */
public class MyGridViewAdapter extends BaseAdapter {
	// 上下文
	private Activity activity = null;

	// 数据
	private List<? extends ItemInfo> dataList = null;
	// 页面元素布局资源文件
	private int itemLayoutRes = 0;
	// 未选中时 背景资源文件
	private int itemUnCheckBGRes = 0;
	// 选中时 背景资源文件
	private int itemCheckBGRes = 0;
	// 监听器
	private View.OnClickListener mOnClickListener = null;

	// 当前选择项索引
	private int curSelectIndex = 0;

	// 获取当前选择项索引
	public int getCurSelectIndex() {
		return curSelectIndex;
	}

	// 构造函数
	public MyGridViewAdapter(Activity activity, List<? extends ItemInfo> dataList, int itemLayoutRes, int itemUnCheckBGRes, int itemCheckBGRes, View.OnClickListener listener) {
		this.activity = activity;
		this.dataList = dataList;
		this.itemLayoutRes = itemLayoutRes;
		this.itemUnCheckBGRes = itemUnCheckBGRes;
		this.itemCheckBGRes = itemCheckBGRes;
		this.mOnClickListener = listener;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// With a null list getCount is 0, so the grid asks for no rows.
		return dataList != null ? dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GridViewHolder gridViewHolder = null;
		if (convertView == null) {
			gridViewHolder = new GridViewHolder();
			// Inflated without a parent, so the layout params of the item's root are not applied.
			convertView = (View) activity.getLayoutInflater().inflate(itemLayoutRes, null);
			gridViewHolder.itemBG = (View) convertView.findViewById(R.id.itemBG);
			gridViewHolder.nameView = (TextView) convertView.findViewById(R.id.itemName);
			convertView.setTag(gridViewHolder);
		} else {
			gridViewHolder = (GridViewHolder) convertView.getTag();
		}
		try {
			final ItemInfo info = dataList.get(position);
			gridViewHolder.nameView.setText(info.getName());

			if (info.getCheck()) {
				gridViewHolder.itemBG.setBackgroundResource(itemCheckBGRes);
			} else {
				gridViewHolder.itemBG.setBackgroundResource(itemUnCheckBGRes);
			}

			// A new listener is set on every bind, so the captured position matches the row this
			// recycled view now shows.
			gridViewHolder.itemBG.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The index is stored before the listener runs, so the listener sees the
					// clicked position. The view passed on is itemBG, not the whole row.
					curSelectIndex = position;
					if (mOnClickListener != null) {
						mOnClickListener.onClick(view);
					}
				}
			});

		} catch (Exception e) {
			// A failure while binding one row is logged, and the view is returned in whatever
			// state binding left it.
			MyExceptionHelper.printStackTrace(e);
		}
		return convertView;
	}

	class GridViewHolder {
		View itemBG;
		TextView nameView;
	}
}
