/*
 * Tests the chat screens end to end against the local servers. Other users log on with
 * RapidPassiveEngines of their own and collect what reaches them as JSON, while the app is driven
 * through its lists, buttons and touch events. Messages go out through those engines and come in
 * through the app. Each test waits with idleUntil for the app's tasks before checking rows,
 * titles, toasts, uploaded files or what the server stored. Row and tab helpers come from
 * NoticeTest and ContactsTest, and engines opened during a test are closed after it.
 */
package com.zensaro.teachers.jobs;

import static com.zensaro.teachers.jobs.NoticeTest.clickItem;
import static com.zensaro.teachers.jobs.NoticeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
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
import com.zalmerio.media.video.MyVideoActivity;
import com.zensaro.common.DataMgr;
import com.zensaro.common.adapter.ChatDetailAdapter;
import com.zalmerio.utils.MyTimeHelper;
import com.zensaro.common.ui.ChatDetailBaseFragment;
import com.zensaro.common.ui.ChatDetailFragment_Teacher;
import com.zensaro.common.ui.ChatListFragment;
import com.zensaro.common.ui.WebViewFragment;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolStore;

/** Jobs 8, 9 and 22: the conversation list, chatting with another teacher who is logged on with an engine of his own, playing voice and video, the full-size picture. */
public class ChatTest extends AppTestBase {
	/**
	 * The engine for user MCT1002, set by logonLi; what it receives collects in liGot.
	 */
	RapidPassiveEngine li;
	/**
	 * Copy-on-write, because the engine's handler adds from its own thread while the test streams
	 * over the list.
	 */
	final List<JSONObject> liGot = new CopyOnWriteArrayList<JSONObject>();

	/**
	 * Every engine a test opened, so closeEngines can close those still connected.
	 */
	final List<RapidPassiveEngine> engines = new CopyOnWriteArrayList<RapidPassiveEngine>();

	/** Someone logs on to the chat server with a bare engine, as his own app would; what reaches him lands in got. */
	RapidPassiveEngine logon(String chatID, List<JSONObject> got) {
		// Waits at most five seconds for server responses, and the logon result must be 0 or the
		// test fails here.
		RapidPassiveEngine e = new RapidPassiveEngine();
		engines.add(e);
		e.setWaitResponseTimeoutInSecs(5);
		assertEquals(0, e.initialize(chatID, SchoolStore.md5(PASSWORD), "127.0.0.1", server.chatPort, new ICustomizeHandler() {
			public void handleInformation(String from, int type, byte[] info) {
				try {
					// The handler adds From and Type to each decoded payload, so tests can filter
					// on the sender and the information type as well as on the message fields.
					got.add(new JSONObject(new String(info, "UTF-8")).put("From", from).put("Type", type));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			public byte[] handleQuery(String from, int type, byte[] info) {
				// Queries are never answered.
				return null;
			}
		}, app).getLogonResult());
		return e;
	}

	/** 李强 (1002) logs on. */
	void logonLi() {
		li = logon("MCT1002", liGot);
	}

	static JSONObject chatMsg(String from, String name, String to, int msgType, Object content) throws Exception {
		// The JSON fields a chat message carries, stamped with the current time.
		return new JSONObject().put("SendUserID", from).put("SendUserName", name).put("SendUserHeadImageUrl", "")
				.put("RecvUserID", to).put("MsgType", msgType).put("MsgContent", content).put("MsgTimeStr", MyTimeHelper.getCurTime());
	}

	/** 李强 sends 王丽 a chat message as his app would. */
	void liSays(int msgType, Object content) throws Exception {
		// Sends with information type 20, addressed to MCT1001.
		li.getCustomizeOutter().send("MCT1001", 20, chatMsg("1002", "李强", "1001", msgType, content).toString().getBytes("UTF-8"));
	}

	@After
	public void closeEngines() {
		// Only connected engines are closed, so one a test already closed is skipped.
		for (RapidPassiveEngine e : engines)
			if (e.connected())
				e.Close();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the positive button of the most recently shown dialog.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void arrivingChatIsListedAndDeleted() throws Exception {
		// MCT1002 logs on before the app so that his messages reach it live.
		logonLi();
		MainActivity main = login();
		NoticeTest.openModule(main, "微聊");
		// A visible mask means the chat list is empty.
		idleUntil("empty chat list", () -> currentFragment(main) instanceof ChatListFragment && main.findViewById(R.id.mask).isShown());
		ListView list = main.findViewById(R.id.list);
		liSays(1, "明天开会吗？");
		// The arriving message must create exactly one row and hide the mask.
		idleUntil("a row for 李强", () -> list.getCount() == 1 && !main.findViewById(R.id.mask).isShown());
		View r = row(list, o -> true);
		assertEquals("【教师】 李强", text(r, R.id.name));
		assertEquals("明天开会吗？", text(r, R.id.lastChatInfo));
		// A single message gives an unread count of 1.
		assertEquals("1", text(r, R.id.newMsgCnt));

		// long press shows the row's delete button; the tap that follows a long press opens nothing
		idle();
		View child = list.getChildAt(0);
		// A long press followed by a tap must leave the list showing rather than open the chat.
		list.getOnItemLongClickListener().onItemLongClick(list, child, 0, 0);
		list.performItemClick(child, 0, 0);
		assertTrue(currentFragment(main) instanceof ChatListFragment);
		child.findViewById(R.id.chatlist_btn_delete).performClick();
		// Deleting asks for confirmation; the row goes only after the positive button is clicked.
		confirm();
		idleUntil("row deleted", () -> list.getCount() == 0);
		// gone from the database too: the list comes back empty
		main.findViewById(R.id.btn_titleLeft).performClick();
		// A grid with more than three items means the home modules have loaded again.
		idleUntil("home grid", () -> currentFragment(main) instanceof MainFragment_S2
				&& ((android.widget.GridView) main.findViewById(R.id.gridView)).getCount() > 3);
		NoticeTest.openModule(main, "微聊");
		idleUntil("empty chat list again", () -> currentFragment(main) instanceof ChatListFragment && main.findViewById(R.id.mask).isShown());
		// Reopening the list must still show no rows, so the deletion reached the stored chats and
		// not just the screen.
		assertEquals(0, ((ListView) main.findViewById(R.id.list)).getCount());
	}

	@Test
	public void messagesSentWhileLoggedOutArriveInTheList() throws Exception {
		logonLi();
		// Sent before the app logs in; the server keeps both messages and delivers them once the
		// app logs on.
		liSays(1, "昨晚的消息");
		liSays(1, "还有一条");
		MainActivity main = login();
		NoticeTest.openModule(main, "微聊");
		// both arrive (the row counts 2) before the chat is opened: one arriving while it loads would be cleared by the load
		openChatWithLi(main, "2");
		// Both stored messages must show once the chat is open.
		idleUntil("both in the chat", () -> shown(main).size() == 2);
	}

	/** Opens the conversation with 李强 from the chat list. */
	ChatDetailFragment_Teacher openChatWithLi(MainActivity main, String newMsgCnt) {
		// A null newMsgCnt skips the badge check and waits only for the single row.
		idleUntil("row for 李强", () -> currentFragment(main) instanceof ChatListFragment
				&& ((ListView) main.findViewById(R.id.list)).getCount() == 1
				&& (newMsgCnt == null || text(row(main.findViewById(R.id.list), o -> true), R.id.newMsgCnt).equals(newMsgCnt)));
		// Opens the row whose ChatUserCode is 1002.
		clickItem(main.findViewById(R.id.list), o -> "1002".equals(((ChatInfo) o).getChatUserCode()));
		idle();
		return (ChatDetailFragment_Teacher) currentFragment(main);
	}

	/** The messages the open chat shows (its adapter's rows). */
	static List<ChatDetailInfo> shown(MainActivity main) {
		ListView l = main.findViewById(R.id.listView1);
		List<ChatDetailInfo> r = new java.util.ArrayList<ChatDetailInfo>();
		// Only ChatDetailInfo items are collected, so any other kind of adapter item is not
		// counted as a message.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof ChatDetailInfo)
				r.add((ChatDetailInfo) l.getAdapter().getItem(i));
		return r;
	}

	JSONObject liReceived(int msgType) {
		// Waits until a message with this MsgType has reached MCT1002.
		return received(liGot, m -> m.optInt("MsgType") == msgType);
	}

	JSONObject received(List<JSONObject> got, java.util.function.Predicate<JSONObject> which) {
		idleUntil("a message arrives", () -> got.stream().anyMatch(which));
		// Returns the first match, which may be an earlier message that satisfies the same
		// predicate.
		return got.stream().filter(which).findFirst().get();
	}

	void send(MainActivity main, String text) {
		((EditText) main.findViewById(R.id.inputEt)).setText(text);
		main.findViewById(R.id.btn_send).performClick();
	}

	@Test
	public void textBothWaysHistoryPresenceAndLink() throws Exception {
		logonLi();
		MainActivity main = login();
		NoticeTest.openModule(main, "微聊");
		// back to back: each arrival is its own task, and every one is counted
		idleUntil("the list", () -> currentFragment(main) instanceof ChatListFragment);
		// Sixteen messages are sent back to back, without waiting between them.
		for (int i = 1; i <= 16; i++)
			liSays(1, "消息" + i);
		idleUntil("all counted", () -> {
			// Reads the stored chat list through DataMgr rather than the screen, so the count is
			// checked even if no row is drawn yet.
			Object stored = DataMgr.getInstance(null).ChatGetList(null).get("List");
			return stored != null && ((List<ChatInfo>) stored).get(0).getNewMsgCnt() == 16;
		});
		// the next one reaches the open list with the count of all; its row opens the chat
		liSays(1, "消息17");
		// The chat opens from a row that must count all 17 messages.
		openChatWithLi(main, "17");
		TextView title = main.findViewById(R.id.title);
		// The title shows the contact as online while his engine is connected.
		idleUntil("online title", () -> title.getText().toString().equals("【教师】李强-在线"));
		// newest page first (stored last: 消息17), the older messages after a pull; arrivals together are stored in the order their tasks run
		idleUntil("latest page", () -> shown(main).size() == 15);
		assertEquals("消息17", shown(main).get(14).getMsgContent());
		((com.zalmerio.ui.MyPullRefreshListView) main.findViewById(R.id.listView1)).doRefresh();
		idleUntil("older page", () -> shown(main).size() == 17);
		assertEquals(17, shown(main).stream().map(ChatDetailInfo::getMsgContent).distinct().count());

		// blank text is refused; a text goes out and reaches 李强
		main.findViewById(R.id.btn_send).performClick();
		// Clicking send with an empty field is refused with a toast.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// the send's result comes in before the screen has shown the message (the main thread is held until then)
		send(main, "下午三点，三楼会议室");
		// Waits on real time for up to 20 seconds without running the main looper, then sleeps 300
		// ms more. This keeps the main thread's queued work waiting while the send completes,
		// which gives the order the comment above describes.
		long end = System.currentTimeMillis() + 20000;
		while (liGot.stream().noneMatch(m -> m.optInt("MsgType") == 1) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(300);
		// The last row must end with flag 1 (sent).
		idleUntil("shown as sent", () -> shown(main).get(shown(main).size() - 1).getFlag() == 1);
		JSONObject got = liReceived(1);
		// The message arrives from MCT1001 with the sender's user code and name in its fields.
		assertEquals("MCT1001", got.getString("From"));
		assertEquals("1001", got.getString("SendUserID"));
		assertEquals("王丽", got.getString("SendUserName"));
		assertEquals("下午三点，三楼会议室", got.getString("MsgContent"));
		// his answer and a link appear in the open chat
		liSays(1, "好的");
		idleUntil("answer shown", () -> shown(main).get(shown(main).size() - 1).getMsgContent().equals("好的"));
		// A link is message type 2, and its content is a JSON object with WebUrl and WebTitle.
		liSays(2, new JSONObject().put("WebUrl", server.baseUrl() + "web/school").put("WebTitle", "学校简介"));
		idleUntil("link shown", () -> shown(main).get(shown(main).size() - 1).getMsgType() == 2);

		// a long press on a text offers to copy it
		ListView lv = main.findViewById(R.id.listView1);
		// The answer is the second-to-last message; header views are added because the listener's
		// positions include them.
		int answer = shown(main).size() - 2;
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, answer + lv.getHeaderViewsCount(), 0);
		// Item 0 of the long-press dialog copies the text to the clipboard.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("好的", ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());

		// presence: he goes offline
		li.Close();
		// Closing his engine must switch the title to offline.
		idleUntil("offline title", () -> title.getText().toString().equals("【教师】李强-离线"));

		// back in the list and in again: the text is stored as sent (spinner off), then the link opens its page
		main.findViewById(R.id.btn_titleLeft).performClick();
		openChatWithLi(main, null);
		// After reopening, the latest page of 15 messages is loaded from the store.
		idleUntil("reloaded chat", () -> shown(main).size() == 15);
		ChatDetailInfo mine = shown(main).stream().filter(m -> m.getMsgContent().equals("下午三点，三楼会议室")).findFirst().get();
		// The sent text is stored with flag 1, not left pending.
		assertEquals(1, mine.getFlag());
		// The link row's button opens a WebViewFragment titled with the link's WebTitle.
		row(main.findViewById(R.id.listView1), o -> ((ChatDetailInfo) o).getMsgType() == 2).findViewById(R.id.btn_look_all).performClick();
		idle();
		assertTrue(currentFragment(main) instanceof WebViewFragment);
		assertEquals("学校简介", text(main.findViewById(android.R.id.content), R.id.title));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idle();
		// Going back from the web page returns to the same chat.
		assertTrue(currentFragment(main) instanceof ChatDetailFragment_Teacher);
	}

	static byte[] fetch(String url) throws Exception {
		// NO_PROXY makes the request go straight to the local server whatever the proxy settings
		// are.
		try (InputStream in = new URL(url).openConnection(Proxy.NO_PROXY).getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void photoAndVoiceAreUploadedAndSentAsUrls() throws Exception {
		logonLi();
		MainActivity main = login();
		// This message creates the chat row that the test then opens.
		liSays(1, "发张照片看看");
		NoticeTest.openModule(main, "微聊");
		openChatWithLi(main, "1");
		idleUntil("chat shown", () -> shown(main).size() == 1);

		NoticeTest.pickPicture(main, main.findViewById(R.id.btn_add), false);
		// A photo goes out as MsgType 4 carrying the URL of the uploaded file on the server.
		JSONObject photo = liReceived(4);
		assertTrue(photo.getString("MsgContent"), photo.getString("MsgContent").startsWith(server.baseUrl() + "Content/Upload/"));
		// The fetched bytes must decode as an image, so the upload is a real picture.
		assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(fetch(photo.getString("MsgContent")))) != null);

		// hold to talk: a tap is too short; two seconds are sent (the test plays the microphone and writes the file)
		main.findViewById(R.id.btn_speak).performClick();
		// After switching to voice mode, the hold-to-talk button must be visible.
		View talk = main.findViewById(R.id.btn_recorder);
		assertTrue(talk.isShown());
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Pressing and releasing straight away is too short and gives a toast instead of a
		// message.
		assertEquals("时间太短啦,没录到~~~T-T", ShadowToast.getTextOfLatestToast());
		String start = MyTimeHelper.getCurTime();
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The fragment chooses recordFileName when the button is pressed, so the file can only be
		// written after ACTION_DOWN.
		Field f = ChatDetailBaseFragment.class.getDeclaredField("recordFileName");
		f.setAccessible(true);
		byte[] voice = "#!AMR\n voice".getBytes();
		Files.write(new File((String) f.get(currentFragment(main))).toPath(), voice);
		// Release waits until DateTimeCompare between now and the start time reaches 3; idleUntil
		// keeps the looper running while real time passes.
		idleUntil("two seconds", () -> MyTimeHelper.DateTimeCompare(MyTimeHelper.getCurTime(), start) >= 3);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		JSONObject sound = liReceived(3);
		assertTrue(sound.getString("MsgContent").startsWith(server.baseUrl() + "Content/Upload/"));
		// Voice goes out as MsgType 3, and the fetched file equals the bytes written, so the
		// upload is unchanged.
		assertEquals(new String(voice), new String(fetch(sound.getString("MsgContent"))));
	}

	@Test
	public void voicePlaysThroughTasksAndPictureOpensFullSize() throws Exception {
		// Every media source reports a 1000 ms duration with no preparation delay, so playback
		// ends once simulated time passes it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		logonLi();
		MainActivity main = login();
		liSays(3, server.baseUrl() + "Content/seed/voice.amr");
		NoticeTest.openModule(main, "微聊");
		openChatWithLi(main, "1");
		idleUntil("voice shown", () -> shown(main).size() == 1);
		ListView list = main.findViewById(R.id.listView1);
		// Tapping the voice row's image starts playback.
		row(list, o -> true).findViewById(R.id.imageView).performClick();
		// mediaPlayer is a static field of the adapter, so it is read with get(null).
		Field f = ChatDetailAdapter.class.getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		idleUntil("playing (task 5)", () -> {
			try {
				return f.get(null) != null && ((MediaPlayer) f.get(null)).isPlaying();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		MediaPlayer player = (MediaPlayer) f.get(null);
		// Advancing the main looper by two seconds runs past the 1000 ms duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// At the end the adapter clears its field, and the player it held reaches the END state.
		idleUntil("released at the end (task 6)", () -> {
			try {
				return f.get(null) == null && shadowOf(player).getState() == ShadowMediaPlayer.State.END;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// a picture: its thumbnail, then the full picture (name without "_min") in the viewer
		liSays(4, server.baseUrl() + "Content/seed/photo_min.png");
		// The list position of the second message: with one header view, 2 + 1 - 1 = 2.
		// Subtracting the first visible position turns that into a child index.
		int at = 2 + list.getHeaderViewsCount() - 1;
		// The thumbnail counts as shown once its image view holds a decoded bitmap.
		idleUntil("thumbnail shown", () -> shown(main).size() == 2 && list.getChildAt(at - list.getFirstVisiblePosition()) != null
				&& ((android.widget.ImageView) list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.imageView)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		// another message redraws the rows; the cached picture must still open
		liSays(1, "看到了吗");
		idleUntil("third message", () -> shown(main).size() == 3 && list.getChildCount() >= 3 + list.getHeaderViewsCount());
		// The same position is clicked after the redraw, opening the picture viewer dialog.
		list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.imageView).performClick();
		AlertDialog viewer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		android.widget.ImageView big = viewer.findViewById(R.id.dialogView);
		// The full picture is in once the loading hint is hidden and the large view holds a
		// bitmap.
		idleUntil("full picture", () -> !viewer.findViewById(R.id.hint_loading).isShown()
				&& big.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		// The cache name drops the suffix: photo_min.png is stored as photo.png.
		assertTrue(new File(APP_DATA.USER_DATA_CACHE_CHAT + "/photo.png").isFile());
		viewer.findViewById(R.id.btn_back).performClick();
		// The back button closes the viewer.
		assertTrue(!viewer.isShowing());
	}

	@Test
	public void videoPlaysAndClosesAtTheEnd() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		login();
		android.content.Intent intent = new android.content.Intent(app, MyVideoActivity.class).putExtra("FileName", "课堂实录")
				.putExtra("Url", server.baseUrl() + "Content/seed/clip.mp4");
		// setup runs the whole start-up lifecycle, so the title and player are ready afterwards.
		MyVideoActivity video = Robolectric.buildActivity(MyVideoActivity.class, intent).setup().get();
		// The title shows the FileName extra.
		assertEquals("课堂实录", text(video.getWindow().getDecorView(), android.R.id.title));
		android.view.SurfaceView surface = video.findViewById(R.id.surfaceView1);
		// The shadow surface never creates itself, so each callback is told by hand, which is what
		// starts playback.
		for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		// Playback is under way once the loading field is hidden.
		idleUntil("playing", () -> !video.findViewById(R.id.field_loading).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds past the 1000 ms duration, the activity must finish by itself.
		idleUntil("closed at the end", () -> video.isFinishing());
	}

	@Test
	public void groupClassParentsAndStudentWatchChats() throws Exception {
		List<JSONObject> zhangGot = new CopyOnWriteArrayList<JSONObject>(), parentGot = new CopyOnWriteArrayList<JSONObject>();
		// A colleague (MCT1003) and a parent log on with their own engines and lists.
		RapidPassiveEngine zhang = logon("MCT1003", zhangGot);
		logon("MMP13900070101", parentGot);
		MainActivity main = login();
		main.findViewById(R.id.btn_tongxunlu).performClick();
		idleUntil("contacts", () -> currentFragment(main) instanceof ContactsFragment);

		// her teaching group 语文组 (with 张敏): out to the members, and a member's answer comes into the open chat
		ContactsTest.tab(main, "教学组");
		ListView rows = main.findViewById(R.id.listView1);
		idleUntil("groups", () -> rows.getCount() == 1);
		// The group row's button opens the group chat, titled with the group name.
		row(rows, o -> true).findViewById(R.id.btn_sixin).performClick();
		idle();
		assertEquals("语文组", text(main.findViewById(R.id.listView1).getRootView(), R.id.title));
		send(main, "周三教研");
		JSONObject g = received(zhangGot, m -> m.optString("MsgContent").equals("周三教研"));
		// A group message reaches members with information type 38 and the group code as
		// RecvUserID.
		assertEquals(38, g.getInt("Type"));
		assertEquals("GR01", g.getString("RecvUserID"));
		// The member's reply is sent with the target and information type shown here, and it must
		// appear in the open group chat.
		zhang.getCustomizeOutter().send("_0", 388, chatMsg("1003", "张敏", "GR01", 1, "收到").toString().getBytes("UTF-8"));
		idleUntil("answer in the group chat", () -> shown(main).stream().anyMatch(m -> m.getMsgContent().equals("收到")));
		// his message to her alone is not put into the group chat: a toast tells of it
		zhang.getCustomizeOutter().send("MCT1001", 20, chatMsg("1003", "张敏", "1001", 1, "私聊").toString().getBytes("UTF-8"));
		// A private message (type 20 to MCT1001) raises a toast naming the sender and stays out of
		// the group chat.
		idleUntil("toast", () -> "张敏 有新消息".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown(main).stream().noneMatch(m -> m.getMsgContent().equals("私聊")));

		// the parents of class C701, from the class row
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("contacts", () -> currentFragment(main) instanceof ContactsFragment);
		ContactsTest.tab(main, "年级");
		ListView rows2 = main.findViewById(R.id.listView1);
		// The grade tab lists two grades; choosing one replaces them with its two classes.
		idleUntil("grades", () -> rows2.getCount() == 2);
		clickItem(rows2, o -> "七年级".equals(((java.util.Map<?, ?>) o).get("Name")));
		idleUntil("classes", () -> rows2.getCount() == 2);
		// The class row's parents button opens a chat to that class's parents.
		row(rows2, o -> "C701".equals(((java.util.Map<?, ?>) o).get("ID"))).findViewById(R.id.btnChatParent).performClick();
		idle();
		send(main, "周六家长会");
		// The parent receives the class message with information type 20.
		assertEquals(20, received(parentGot, m -> m.optString("MsgContent").equals("周六家长会")).getInt("Type"));

		// a student's watch, from his card: over the watch service
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("contacts", () -> currentFragment(main) instanceof ContactsFragment);
		ContactsTest.tab(main, "年级");
		ListView rows3 = main.findViewById(R.id.listView1);
		idleUntil("grades", () -> rows3.getCount() == 2);
		clickItem(rows3, o -> "七年级".equals(((java.util.Map<?, ?>) o).get("Name")));
		idleUntil("classes", () -> rows3.getCount() == 2);
		// Clicking the class row itself opens its student list in sortlist.
		clickItem(rows3, o -> "C701".equals(((java.util.Map<?, ?>) o).get("ID")));
		ListView people = main.findViewById(R.id.sortlist);
		idleUntil("students", () -> people.getCount() == 2);
		clickItem(people, o -> ((com.zensaro.contacts.ContactsSortModel) o).getName().equals("刘洋"));
		View card = main.findViewById(R.id.field_detail_student);
		// The card is ready once its chat button is enabled and the class text is filled in.
		idleUntil("card", () -> card.findViewById(R.id.btnChatStudent).isEnabled() && text(card, R.id.detail_student_banji).length() > 0);
		card.findViewById(R.id.btnChatStudent).performClick();
		idle();
		send(main, "记得带作业");
		// The message to the student goes through the watch service: the server stores it with the
		// student code and the watch serial number, not as a chat message.
		idleUntil("watch message stored", () -> server.store.watchMessages.stream().anyMatch(m -> m.optString("MsgContent").equals("记得带作业")
				&& m.optString("RecvCode").equals("S70101") && m.optString("RecvSN").equals("W70101")));
		// a text with & and = reaches the watch service whole
		send(main, "作业&试卷=2份");
		idleUntil("second watch message stored", () -> server.store.watchMessages.size() == 2);
		// The stored content must match exactly, so & and = are not split apart on the way.
		assertEquals("作业&试卷=2份", server.store.watchMessages.get(1).optString("MsgContent"));
	}
}
