package com.zensaro.teachers.jobs;

import static com.zensaro.teachers.jobs.NoticeTest.clickItem;
import static com.zensaro.teachers.jobs.NoticeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.zalmerio.app.APP_DATA;
import com.zalmerio.chat.models.ChatDetailInfo;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.utils.MyTimeHelper;
import com.zensaro.common.ui.ChatDetailBaseFragment;
import com.zensaro.common.ui.ChatDetailFragment_Teacher;
import com.zensaro.common.ui.ChatListFragment;
import com.zensaro.common.ui.WebViewFragment;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolStore;

/** Jobs 8 and 9: the conversation list and chatting with another teacher who is logged on with an engine of his own. */
public class ChatTest extends AppTestBase {
	RapidPassiveEngine li;
	final List<JSONObject> liGot = new CopyOnWriteArrayList<JSONObject>();

	/** 李强 (1002) logs on to the chat server with a bare engine; what reaches him lands in liGot. */
	void logonLi() {
		li = new RapidPassiveEngine();
		li.setWaitResponseTimeoutInSecs(5);
		assertEquals(0, li.initialize("MCT1002", SchoolStore.md5(PASSWORD), "127.0.0.1", server.chatPort, new ICustomizeHandler() {
			public void handleInformation(String from, int type, byte[] info) {
				try {
					liGot.add(new JSONObject(new String(info, "UTF-8")).put("From", from).put("Type", type));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			public byte[] handleQuery(String from, int type, byte[] info) {
				return null;
			}
		}, app).getLogonResult());
	}

	/** 李强 sends 王丽 a chat message as his app would. */
	void liSays(int msgType, Object content) throws Exception {
		JSONObject m = new JSONObject().put("SendUserID", "1002").put("SendUserName", "李强").put("SendUserHeadImageUrl", "")
				.put("RecvUserID", "1001").put("MsgType", msgType).put("MsgContent", content).put("MsgTimeStr", MyTimeHelper.getCurTime());
		li.getCustomizeOutter().send("MCT1001", 20, m.toString().getBytes("UTF-8"));
	}

	@After
	public void closeLi() {
		if (li != null && li.connected())
			li.Close();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void arrivingChatIsListedAndDeleted() throws Exception {
		logonLi();
		MainActivity main = login();
		NoticeTest.openModule(main, "微聊");
		idleUntil("empty chat list", () -> currentFragment(main) instanceof ChatListFragment && main.findViewById(R.id.mask).isShown());
		ListView list = main.findViewById(R.id.list);
		liSays(1, "明天开会吗？");
		idleUntil("a row for 李强", () -> list.getCount() == 1 && !main.findViewById(R.id.mask).isShown());
		View r = row(list, o -> true);
		assertEquals("【教师】 李强", text(r, R.id.name));
		assertEquals("明天开会吗？", text(r, R.id.lastChatInfo));
		assertEquals("1", text(r, R.id.newMsgCnt));

		// long press shows the row's delete button; the tap that follows a long press opens nothing
		idle();
		View child = list.getChildAt(0);
		list.getOnItemLongClickListener().onItemLongClick(list, child, 0, 0);
		list.performItemClick(child, 0, 0);
		assertTrue(currentFragment(main) instanceof ChatListFragment);
		child.findViewById(R.id.chatlist_btn_delete).performClick();
		confirm();
		idleUntil("row deleted", () -> list.getCount() == 0);
		// gone from the database too: the list comes back empty
		main.findViewById(R.id.btn_titleLeft).performClick();
		idle();
		NoticeTest.openModule(main, "微聊");
		idleUntil("empty chat list again", () -> currentFragment(main) instanceof ChatListFragment && main.findViewById(R.id.mask).isShown());
		assertEquals(0, ((ListView) main.findViewById(R.id.list)).getCount());
	}

	/** Opens the conversation with 李强 from the chat list. */
	ChatDetailFragment_Teacher openChatWithLi(MainActivity main, String newMsgCnt) {
		idleUntil("row for 李强", () -> currentFragment(main) instanceof ChatListFragment
				&& ((ListView) main.findViewById(R.id.list)).getCount() == 1
				&& (newMsgCnt == null || text(row(main.findViewById(R.id.list), o -> true), R.id.newMsgCnt).equals(newMsgCnt)));
		clickItem(main.findViewById(R.id.list), o -> "1002".equals(((ChatInfo) o).getChatUserCode()));
		idle();
		return (ChatDetailFragment_Teacher) currentFragment(main);
	}

	/** The messages the open chat shows (its adapter's rows). */
	static List<ChatDetailInfo> shown(MainActivity main) {
		ListView l = main.findViewById(R.id.listView1);
		List<ChatDetailInfo> r = new java.util.ArrayList<ChatDetailInfo>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof ChatDetailInfo)
				r.add((ChatDetailInfo) l.getAdapter().getItem(i));
		return r;
	}

	JSONObject liReceived(int msgType) {
		idleUntil("李强 receives type " + msgType, () -> liGot.stream().anyMatch(m -> m.optInt("MsgType") == msgType));
		return liGot.stream().filter(m -> m.optInt("MsgType") == msgType).findFirst().get();
	}

	@Test
	public void textBothWaysHistoryPresenceAndLink() throws Exception {
		logonLi();
		MainActivity main = login();
		NoticeTest.openModule(main, "微聊");
		// one at a time: each arrival is its own task, and parallel ones would race on the row's count
		for (int i = 1; i <= 16; i++) {
			liSays(1, "消息" + i);
			String m = "消息" + i;
			idleUntil(m, () -> currentFragment(main) instanceof ChatListFragment && ((ListView) main.findViewById(R.id.list)).getCount() == 1
					&& text(row(main.findViewById(R.id.list), o -> true), R.id.lastChatInfo).equals(m));
		}
		openChatWithLi(main, "16");
		TextView title = main.findViewById(R.id.title);
		idleUntil("online title", () -> title.getText().toString().equals("【教师】李强-在线"));
		// newest page first, the older message after a pull
		idleUntil("latest page", () -> shown(main).size() == 15);
		assertEquals("消息2", shown(main).get(0).getMsgContent());
		((com.zalmerio.ui.MyPullRefreshListView) main.findViewById(R.id.listView1)).doRefresh();
		idleUntil("older page", () -> shown(main).size() == 16);
		assertEquals("消息1", shown(main).get(0).getMsgContent());

		// blank text is refused; a text goes out and reaches 李强
		main.findViewById(R.id.btn_send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.inputEt)).setText("下午三点，三楼会议室");
		main.findViewById(R.id.btn_send).performClick();
		JSONObject got = liReceived(1);
		assertEquals("MCT1001", got.getString("From"));
		assertEquals("1001", got.getString("SendUserID"));
		assertEquals("下午三点，三楼会议室", got.getString("MsgContent"));
		// his answer and a link appear in the open chat
		liSays(1, "好的");
		idleUntil("answer shown", () -> shown(main).get(shown(main).size() - 1).getMsgContent().equals("好的"));
		liSays(2, new JSONObject().put("WebUrl", server.baseUrl() + "web/school").put("WebTitle", "学校简介"));
		idleUntil("link shown", () -> shown(main).get(shown(main).size() - 1).getMsgType() == 2);

		// presence: he goes offline
		li.Close();
		idleUntil("offline title", () -> title.getText().toString().equals("【教师】李强-离线"));

		// back in the list and in again: the text is stored as sent (spinner off), then the link opens its page
		main.findViewById(R.id.btn_titleLeft).performClick();
		openChatWithLi(main, null);
		idleUntil("reloaded chat", () -> shown(main).size() == 15);
		ChatDetailInfo mine = shown(main).stream().filter(m -> m.getMsgContent().equals("下午三点，三楼会议室")).findFirst().get();
		assertEquals(1, mine.getFlag());
		row(main.findViewById(R.id.listView1), o -> ((ChatDetailInfo) o).getMsgType() == 2).findViewById(R.id.btn_look_all).performClick();
		idle();
		assertTrue(currentFragment(main) instanceof WebViewFragment);
		assertEquals("学校简介", text(main.findViewById(android.R.id.content), R.id.title));
	}
}
