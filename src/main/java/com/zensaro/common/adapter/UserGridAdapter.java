/*
 * Shows users in a grid, giving each cell a name and one of two caller-supplied backgrounds chosen
 * by the user's check flag. Tapping a cell records its position in curSelectIndex before passing
 * the tap to the caller's listener, so that listener can read getCurSelectIndex to learn which
 * user was tapped. Nothing here changes a user's check flag; the new background shows only after
 * the caller updates the data and the grid redraws.
 */
package com.zensaro.common.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zensaro.common.models.UserInfo;
import com.zensaro.teachers.R;

import java.util.List;

/**
 * 用户Grid列表Adapter
 */
public class UserGridAdapter extends BaseAdapter {
	// 上下文
	private Activity activity = null;

	// 数据
	private List<? extends UserInfo> dataList = null;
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
	public UserGridAdapter(Activity activity, List<? extends UserInfo> dataList, int itemLayoutRes, int itemUnCheckBGRes, int itemCheckBGRes, View.OnClickListener listener) {
		this.activity = activity;
		this.dataList = dataList;
		this.itemLayoutRes = itemLayoutRes;
		this.itemUnCheckBGRes = itemUnCheckBGRes;
		this.itemCheckBGRes = itemCheckBGRes;
		this.mOnClickListener = listener;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return dataList != null ? dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GridViewHolder gridViewHolder = null;
		if (convertView == null) {
			gridViewHolder = new GridViewHolder();
			// The caller's layout must contain views with ids itemBG and itemName, or the holder
			// fields stay null and setting the name throws into the catch.
			convertView = (View) activity.getLayoutInflater().inflate(itemLayoutRes, null);
			gridViewHolder.itemBG = (View) convertView.findViewById(R.id.itemBG);
			gridViewHolder.nameView = (TextView) convertView.findViewById(R.id.itemName);
			convertView.setTag(gridViewHolder);
		} else {
			gridViewHolder = (GridViewHolder) convertView.getTag();
		}
		try {
			final UserInfo info = dataList.get(position);
			gridViewHolder.nameView.setText(info.getName());

			// The background is set on every bind, because a recycled cell may still show the
			// previous user's state.
			if (info.getCheck()) {
				gridViewHolder.itemBG.setBackgroundResource(itemCheckBGRes);
			} else {
				gridViewHolder.itemBG.setBackgroundResource(itemUnCheckBGRes);
			}

			// A new listener is attached on each bind so that it captures this cell's current
			// position rather than the one it was first built for.
			gridViewHolder.itemBG.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					curSelectIndex = position;
					if (mOnClickListener != null) {
						// The caller receives the itemBG view, not the whole cell, and
						// curSelectIndex is already updated when it runs.
						mOnClickListener.onClick(view);
					}
				}
			});

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return convertView;
	}

	class GridViewHolder {
		View itemBG;
		TextView nameView;
	}
}
