/*
 * Shows one row per notice category, giving its name, the last notice text or a placeholder, the
 * formatted time of that notice, and a badge for unread notices. Rows are recycled through a
 * NoticeTypeHolder kept in the view's tag, so findViewById runs only when a row is first inflated.
 */
package com.zensaro.common.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.NoticeTypeInfo;
import com.zensaro.teachers.R;

import java.util.List;

public class NoticeTypeAdapter extends BaseAdapter {
	// 上下文
	private Activity activity = null;
	// 数据
	private List<NoticeTypeInfo> list = null;

	// 构造函数
	public NoticeTypeAdapter(Activity activity, List<NoticeTypeInfo> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeTypeHolder holder;
		// A recycled row already carries its holder in its tag, so only new rows are inflated and
		// looked up.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.notice_list_item, null);
			holder = new NoticeTypeHolder();
			holder.headView = (ImageView) convertView.findViewById(R.id.headView);
			holder.newMsgCntView = (TextView) convertView.findViewById(R.id.newMsgCnt);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.chatInfoView = (TextView) convertView.findViewById(R.id.lastChatInfo);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (NoticeTypeHolder) convertView.getTag();
		}
		try {
			NoticeTypeInfo info = list.get(position);
			holder.nameView.setText(info.getCategoryName());
			
			String lastChatInfo = info.getLastNoticeInfo();
			if (!MyUtils.isBlank(lastChatInfo)) {
				holder.chatInfoView.setText(lastChatInfo);
			} else {
				// A blank last notice shows a fixed placeholder instead of empty text.
				holder.chatInfoView.setText("<暂无内容>");
			}
			holder.timeView.setText(MyTimeHelper.parseTimeStr(info.getLastNoticeTime()));
			
			int newMsgCnt = info.getNewMsgCnt();
			// A count of 0 hides the badge but keeps its space; counts from 100 up are capped at
			// "99", so 7 shows "7" and 150 shows "99".
			if(newMsgCnt == 0){
				holder.newMsgCntView.setVisibility(View.INVISIBLE);
			}else{
				if(newMsgCnt < 100){
					holder.newMsgCntView.setText(newMsgCnt + "");
				}else{
					holder.newMsgCntView.setText("99");
				}
				// The badge is made visible again here because a recycled row may have been hidden
				// for an earlier category.
				holder.newMsgCntView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views; headView is looked up but nothing is set on it here.
	 */
	class NoticeTypeHolder {
		ImageView headView;
		TextView newMsgCntView;
		TextView nameView;
		TextView chatInfoView;
		TextView timeView;
	}
}
