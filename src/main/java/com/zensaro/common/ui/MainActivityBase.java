/*
 * Turns chat and notice task results passed to refresh into user alerts, then hands every call on
 * to the superclass. Task ids 23, 24 and 25 carry a ChatInfo and id 36 a NoticeTypeInfo, each in a
 * map whose "Result" must be 0. When APP_DATA.RUN_IN_BACKGROUND is set the alert is a
 * notification; otherwise it is a short toast that depends on curFragID.
 */
package com.zensaro.common.ui;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.app.MyNFCActivity;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.models.NoticeTypeInfo;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import java.util.Map;

public class MainActivityBase extends MyNFCActivity {
	private boolean DEBUG = false;
	private String TAG = ".MainActivityBase";

	/**
	 * Any other task id goes to the default case and reaches only the superclass call.
	 */
	@Override
	public void refresh(int taskId, Object args) {
		// 提示状态更新
		switch (taskId) {
		case 23:
		case 25:
		case 24:

			if (APP_DATA.RUN_IN_BACKGROUND) {
				Map<String, Object> result = (Map<String, Object>) args;
				int res = (Integer) result.get("Result");
				if (res == 0) {

					ChatInfo chatInfo = (ChatInfo) result.get("ChatInfo");
					// Ids 23 and 24 notify for every message and include its text; id 25 names
					// only the sender and is held back by the count and flag check below.
					if (taskId == 23
							|| taskId == 24) {
						MyUtils.getSharedPreference(this).edit()
								.putBoolean("HasNewMessage", true).commit();
						String sendUserName = chatInfo.getChatUserName();
						// Style 1 passes 0 as the last notification argument; any other value,
						// including the default 2 when unset, passes 5.
						int style = MyUtils.getSharedPreference(this).getInt(
								"Style", 2);
						if (style == 1) {
							MyUIHelper
									.showNotification(
											0,
											this.getApplicationContext(),
											R.drawable.ic_launcher,
											sendUserName + "发来新消息",
											"您有新消息",
											sendUserName + ":"
													+ chatInfo.getLastChatInfo(), // 显示消息内容
											MainActivity.class, 0);
						} else {
							MyUIHelper.showNotification(0, this
									.getApplicationContext(),
									R.drawable.ic_launcher, sendUserName
											+ "发来新消息", "您有新消息", sendUserName
											+ ":" + chatInfo.getLastChatInfo(), // 显示消息内容
									MainActivity.class, 5);
						}
					} else {
						// 消息条数为1时 将标志位置为true
						if (chatInfo.getNewMsgCnt() == 1
								|| !MyUtils.getSharedPreference(this)
										.getBoolean("HasNewMessage", false)) {
							// Reached when this is the first unread message or the preference flag
							// is still clear, so a run of id-25 messages raises one notification
							// until the flag is cleared.
							MyUtils.getSharedPreference(this).edit()
									.putBoolean("HasNewMessage", true).commit();
							String sendUserName = chatInfo.getChatUserName();
							int style = MyUtils.getSharedPreference(this)
									.getInt("Style", 2);
							if (style == 1) {
								MyUIHelper
										.showNotification(
												0,
												this.getApplicationContext(),
												R.drawable.ic_launcher,
												sendUserName + "有新消息",
												"您有新消息",
												sendUserName + "有新消息",
												MainActivity.class, 0);
							} else {
								MyUIHelper.showNotification(0, this
										.getApplicationContext(),
										R.drawable.ic_launcher, sendUserName
												+ "有新消息", "您有新消息", sendUserName
												+ "有新消息",
										MainActivity.class, 5);
							}
						}
					}
				}

			} else {
				// 不在后台运行
				if (curFragID != 6
						&& curFragID != 5 && (curFragID < 45 || curFragID > 48)) {
					// 提示有新消息
					Map<String, Object> result = (Map<String, Object>) args;
					// Only reached when curFragID is none of 5, 6 or 45 to 48; for example 46
					// suppresses the toast while 44 lets it through.
					int res = (Integer) result.get("Result");
					if (res == 0) {
						ChatInfo chatInfo = (ChatInfo) result.get("ChatInfo");
						// Same first-message-or-flag-clear rule as the background branch, but kept
						// in APP_DATA.HAS_NEW_MESSAGE rather than in the preference.
						if (chatInfo.getNewMsgCnt() == 1
								|| !APP_DATA.HAS_NEW_MESSAGE) {
							APP_DATA.HAS_NEW_MESSAGE = true;
							MyUIHelper.showShortToast(this,
									chatInfo.getChatUserName() + " 有新消息");
						}
					}
				}
			}

			break;
		case 36:
			if (APP_DATA.RUN_IN_BACKGROUND) {
				Map<String, Object> result = (Map<String, Object>) args;
				int res = (Integer) result.get("Result");
				if (res == 0) {
					NoticeTypeInfo noticeTypeInfo = (NoticeTypeInfo) result
							.get("NoticeTypeInfo");
					// Trunk type 1 alerts by category with the latest notice text, type 0 uses the
					// NoticeInfo title, and any other value raises nothing.
					int noticeTrunkType = noticeTypeInfo.getTrunkType();
					if (noticeTrunkType == 1) {
						MyUIHelper.showNotification(0, this
								.getApplicationContext(),
								R.drawable.ic_launcher, noticeTypeInfo
										.getCategoryName()
										+ " 有新通知", "您有新通知",
								noticeTypeInfo.getCategoryName()
										+ ":"
										+ noticeTypeInfo.getLastNoticeInfo(),
								MainActivity.class, 40);
					} else if (noticeTrunkType == 0) {
						NoticeInfo noticeInfo = (NoticeInfo) result
								.get("NoticeInfo");
						MyUIHelper.showNotification(0, this
								.getApplicationContext(),
								R.drawable.ic_launcher, "温馨提示  有新消息", "您有新消息",
								"温馨提示:" + noticeInfo.getTitle(),
								MainActivity.class, 41);
					}
				}
			} else {// 前台运行
				Map<String, Object> result = (Map<String, Object>) args;
				int res = (Integer) result.get("Result");
				if (res == 0) {
					NoticeTypeInfo noticeTypeInfo = (NoticeTypeInfo) result.get("NoticeTypeInfo");
					int noticeTrunkType = noticeTypeInfo.getTrunkType();
					if (noticeTrunkType == 1) {
						// 40 and 41 are the values passed as the last notification argument above,
						// so no toast appears while that fragment is current.
						if (curFragID != 40) {
							MyUIHelper.showShortToast(this, noticeTypeInfo.getCategoryName() + " 有新通知");
						}
					} else if (noticeTrunkType == 0) {
						if (curFragID != 41) {
							MyUIHelper.showShortToast(this, "温馨提示  有新消息");
						}
					}

				}
			}

			break;
		default:
			break;

		}
		
		
		// Runs for every task id after any alert, so the superclass still receives chat and notice
		// results.
		super.refresh(taskId, args);
	}

}
