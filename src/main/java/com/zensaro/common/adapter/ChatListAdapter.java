/*
 * Binds a list of ChatInfo records to list rows, one row per record. Each row shows a head image,
 * a name with an optional bracketed label chosen by the chat user type, the formatted last chat
 * time, the last message text and an unread badge. getView reuses recycled rows through a
 * ChatListHolder stored as the view tag, so the findViewById lookups run once per inflated row.
 * The adapter reads the caller's list directly and uses positions as item ids.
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
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zensaro.teachers.R;

import java.util.List;

public class ChatListAdapter extends BaseAdapter {
	private Activity activity;
	private List<ChatInfo> list;
	private boolean bParent;

	/**
	 * Keeps the caller's list reference, so changes to that list appear after
	 * notifyDataSetChanged; bParent only affects how type 7 rows are labelled.
	 */
	public ChatListAdapter(Activity activity, List<ChatInfo> list, boolean bParent) {
		this.activity = activity;
		this.list = list;
		this.bParent = bParent;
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
		ChatListHolder holder = null;
		if (convertView == null) {
			convertView = this.activity.getLayoutInflater().inflate(
					R.layout.chatlist_list_item, null);
			holder = new ChatListHolder();
			holder.headView = (ImageView)convertView.findViewById(R.id.headView);
			holder.newMsgCntView = (TextView)convertView.findViewById(R.id.newMsgCnt);
			holder.nameView = (TextView)convertView.findViewById(R.id.name);
			holder.chatInfoView = (TextView)convertView.findViewById(R.id.lastChatInfo);
			holder.timeView = (TextView)convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		}else{
			holder = (ChatListHolder) convertView.getTag();
		}
		
		// Any exception while binding is logged and the row is still returned with whatever fields
		// were set before the failure.
		try {
			ChatInfo info = list.get(position);
			int type = info.getChatUserType();
			String userName = info.getChatUserName();
			
			((TextView)convertView.findViewById(R.id.name)).setText(info.getChatUserName());
			
			// Type 5 gets a fixed drawable instead of a loaded head image, and its name has no
			// label; the other types below pick a bracketed prefix, and unknown types show the
			// bare name.
			if(type == 5){//通知
				holder.headView.setBackgroundResource(R.drawable.icon_tongzhi);
				holder.nameView.setText(userName);
			}else{
				MyUIHelper.showHeadImage(holder.headView, info.getChatUserHeadImgUrl());
				int chatUserType = info.getChatUserType();
				if(chatUserType == 1 || chatUserType == 0){
					((TextView)convertView.findViewById(R.id.name)).setText("【教师】 " + userName);
				}else if(chatUserType == 2){
					((TextView)convertView.findViewById(R.id.name)).setText("【家长】 " + userName);
				}else if(chatUserType == 7){
					if(bParent){
						((TextView)convertView.findViewById(R.id.name)).setText("【孩子】 " + userName);
					}else{
						// When bParent is false, type 7 names containing the substring below get
						// the same prefix as type 2, and all other type 7 names get a different
						// one.
						if(userName.contains("家长们")){
							((TextView)convertView.findViewById(R.id.name)).setText("【家长】 " + userName);
						}else{
							((TextView)convertView.findViewById(R.id.name)).setText("【学生】 " + userName);
						}
					}
				}else{
					((TextView)convertView.findViewById(R.id.name)).setText(userName);
				}
			}
			holder.timeView.setText(MyTimeHelper.parseTimeStr(info.getLastChatTime()));
			
			int newMsgCnt = info.getNewMsgCnt();
			// Zero hides the badge with INVISIBLE, so the row keeps its space; 100 or more is
			// capped, e.g. 250 shows as 99, while other nonzero counts show as they are.
			if(newMsgCnt == 0){
				holder.newMsgCntView.setVisibility(View.INVISIBLE);
			}else{
				if(newMsgCnt < 100){
					holder.newMsgCntView.setText(newMsgCnt + "");
				}else{
					holder.newMsgCntView.setText("99");
				}
				holder.newMsgCntView.setVisibility(View.VISIBLE);
			}
			holder.chatInfoView.setText(info.getLastChatInfo());
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return convertView;
	}

	
	class ChatListHolder{
		ImageView headView;
		TextView newMsgCntView, nameView, chatInfoView, timeView;
	}
}
