/*
 * Drives the teachers' app through the new-notice screen and the sent-notice history, then checks
 * what the test server's store received or what the list rows show. openSendScreen logs in, opens
 * the module and waits until the audiences and notice types are loaded. sendButton then picks an
 * audience, fillAndSend fills the form and taps send, and sentNotice polls server.store.notices
 * until a notice with the given title appears. The history test writes a reply and a notice
 * straight into the store before logging in, then reads the counts on each tab's rows.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensaro.common.models.ItemInfo;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.NoticeSendFragment;
import com.zensaro.teachers.NoticeSendListFragment;
import com.zensaro.teachers.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: sending a notice with photos to a chosen audience, and the sent-notice history. */
public class NoticeSendTest extends AppTestBase {

	/** The send button (teachers or parents) on the row of that name in one of the audience lists. */
	static View sendButton(MainActivity main, int array, String name, int button) {
		// Rows are matched by the text of their itemName view, so the first row with that name
		// wins.
		ViewGroup rows = main.findViewById(array);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.itemName)).getText().toString().equals(name))
				return rows.getChildAt(i).findViewById(button);
		// A missing row fails the test here instead of returning null and failing later on the
		// click.
		throw new AssertionError("no row " + name);
	}

	/** Home → 新建通知, once the audiences (77) and the notice types (79) are in. */
	MainActivity openSendScreen() {
		MainActivity main = login();
		NoticeTest.openModule(main, "新建通知");
		// The wait needs all three conditions: the fragment is current, the class list has at
		// least one row, and teacherNoticeType is set; without the last one fillAndSend could
		// search a spinner that has no types yet.
		idleUntil("audiences and notice types", () -> currentFragment(main) instanceof NoticeSendFragment
				&& ((ViewGroup) main.findViewById(R.id.manageClassArray)).getChildCount() > 0 && loaded(currentFragment(main), "teacherNoticeType"));
		return main;
	}

	/**
	 * Reads a private field of NoticeSendFragment by reflection and reports whether it is
	 * non-null; a renamed field throws, and the AssertionError ends the wait at once instead of
	 * letting it spin.
	 */
	static boolean loaded(Fragment fragment, String field) {
		try {
			Field f = NoticeSendFragment.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(fragment) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Content is derived from the title, e.g. "期中教研安排" gives "期中教研安排，请相互转告。". If no spinner item
	 * matches the type, the selection is left unchanged and send is still tapped, which is how the
	 * placeholder type triggers its toast.
	 */
	static void fillAndSend(MainActivity main, String title, String type) {
		((EditText) main.findViewById(R.id.noticeTitle)).setText(title);
		((EditText) main.findViewById(R.id.noticeContent)).setText(title + "，请相互转告。");
		Spinner types = main.findViewById(R.id.noticeType);
		for (int i = 0; i < types.getCount(); i++)
			if (((ItemInfo) types.getItemAtPosition(i)).getName().equals(type))
				types.setSelection(i);
		main.findViewById(R.id.btn_send).performClick();
	}

	JSONObject sentNotice(String title) {
		// A one-element array lets the lambda hand its result back, since a local captured by a
		// lambda must be effectively final.
		JSONObject[] found = new JSONObject[1];
		idleUntil("notice " + title + " on the server", () -> {
			// The scan holds the store's monitor, so it does not read notices while another holder
			// of that lock changes the list.
			synchronized (server.store) {
				// If several notices share the title, the last one in the list is returned.
				for (JSONObject n : server.store.notices)
					if (n.optString("Title").equals(title))
						found[0] = n;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** With the start's graphics: the photos are decoded as the app's own start would decode them. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendToGradeTeachersWithPhotos() throws Exception {
		MainActivity main = openSendScreen();
		sendButton(main, R.id.gradeArray, "七年级", R.id.sendTeacher).performClick();
		// Tapping a grade's teacher button writes the grade's name into the receiver field.
		assertEquals("七年级", ((TextView) main.findViewById(R.id.noticeReceiver)).getText().toString());
		main.findViewById(R.id.btn_send).performClick();
		// Sending with an empty title only shows a toast, so nothing is posted yet.
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		// The placeholder type is rejected even once the title and content are filled.
		fillAndSend(main, "期中教研安排", "==请选择通知类型==");
		assertEquals("请选择通知类型", ShadowToast.getTextOfLatestToast());

		NoticeTest.pickPicture(main, main.findViewById(R.id.imageView1), true);
		NoticeTest.pickPicture(main, main.findViewById(R.id.imageView2), false);
		// a gallery file that is no picture: its slot stays empty, the user's file stays on disk
		main.findViewById(R.id.imageView3).performClick();
		main.findViewById(R.id.btn_picture).performClick();
		File notAPicture = new File(main.getCacheDir(), "notes.jpg");
		Files.write(notAPicture.toPath(), "not a picture".getBytes());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(notAPicture)));
		// The file the user picked must not be deleted, even though it could not be used.
		assertTrue(notAPicture.exists());
		// Only the two decoded pictures count toward the three slots.
		assertEquals("附加图片：2/3", ((TextView) main.findViewById(R.id.addCount)).getText().toString());
		fillAndSend(main, "期中教研安排", "教务通知");
		JSONObject notice = sentNotice("期中教研安排");
		// A teachers' audience gives IsParent 0, and 教务通知 is sent as NoticeType 2.
		assertEquals(0, notice.getInt("IsParent"));
		assertEquals(2, notice.getInt("NoticeType"));
		// Recv's keys are the grade's two teachers; TreeSets make the check independent of key
		// order.
		assertEquals(new TreeSet<>(Arrays.asList("1001", "1002")), new TreeSet<>(notice.getJSONObject("Recv").keySet()));
		// Pics is a string holding a JSON array, and it has only two entries because the failed
		// slot is not uploaded.
		assertEquals(2, new JSONArray(notice.getString("Pics")).length());
		// The selection panel shown again marks the form as reset after the send.
		idleUntil("form cleared", () -> main.findViewById(R.id.panel_select).isShown());

		// the other grade-7 teacher finds it in his notice list
		JSONArray list = server.store.noticeList("1002", false, 2, 0, 9);
		// The notice is at index 0 of teacher 1002's list as queried from the store.
		assertEquals("期中教研安排", list.getJSONObject(0).getString("Title"));
	}

	@Test
	public void customReceiversNarrowAClassToPickedStudentsParents() throws Exception {
		MainActivity main = openSendScreen();
		// Tapping sendParent on a class row aims at the class's parents and fills subList with its
		// students.
		sendButton(main, R.id.manageClassArray, "七年级(1)班", R.id.sendParent).performClick();
		ListView students = main.findViewById(R.id.subList);
		idleUntil("the class's students", () -> students.getCount() == 2);
		main.findViewById(R.id.btnCustomize).performClick();
		NoticeTest.clickItem(students, o -> ((ItemInfo) o).getName().equals("陈静"));
		// Customizing, then clicking 陈静 before OK, narrows the audience.
		main.findViewById(R.id.btn_ok).performClick();
		fillAndSend(main, "课外活动报名", "家校通知");
		JSONObject notice = sentNotice("课外活动报名");
		// IsParent is 1 and exactly one parent key remains, so the notice goes to a single parent
		// instead of the whole class.
		assertEquals(1, notice.getInt("IsParent"));
		assertEquals("[P70101]", notice.getJSONObject("Recv").keySet().toString());
		// the next audience chosen is the next one sent to: the whole school's teachers
		idleUntil("form cleared", () -> main.findViewById(R.id.panel_select).isShown());
		// With the form reset, the whole-school teacher button alone sets the next audience, and
		// the earlier single-parent pick does not carry over.
		main.findViewById(R.id.sendSchoolTeacher).performClick();
		fillAndSend(main, "全体教师大会", "教务通知");
		notice = sentNotice("全体教师大会");
		assertEquals(0, notice.getInt("IsParent"));
		// All four teachers are in Recv and IsParent is back to 0.
		assertEquals(new TreeSet<>(Arrays.asList("1001", "1002", "1003", "1004")), new TreeSet<>(notice.getJSONObject("Recv").keySet()));
	}

	@Test
	public void customReceiversAllUncheckedStillSends() throws Exception {
		MainActivity main = openSendScreen();
		sendButton(main, R.id.manageClassArray, "七年级(1)班", R.id.sendParent).performClick();
		ListView students = main.findViewById(R.id.subList);
		idleUntil("the class's students", () -> students.getCount() == 2);
		main.findViewById(R.id.btnCustomize).performClick();
		((CheckBox) main.findViewById(R.id.btnSelectAll)).setChecked(false);
		main.findViewById(R.id.btn_ok).performClick();
		fillAndSend(main, "课外活动报名", "家校通知");
		idleUntil("form cleared", () -> main.findViewById(R.id.panel_select).isShown());
		// Even with no student picked, the send is accepted and reports it is running in the
		// background.
		assertEquals("请求已提交,后台发送中...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sentHistoryShowsCountsPerTab() throws Exception {
		// a parent of the seeded class notice replies to it
		JSONObject seeded = null;
		// Finds the seeded class notice by its title so the reply can use that notice's id.
		for (JSONObject n : server.store.notices)
			if (n.optString("Title").equals("家长会通知"))
				seeded = n;
		// One reply from parent P70101 is stored against that notice.
		server.store.reply(seeded.getString("id"), "P70101", "准时参加", "");
		// she sent her grade's teachers a notice with two photos
		server.store.addNotice("1001", 2, 0, 4, "G7", 0, "教研照片", "两张照片", "/files/a.jpg,/files/b.jpg", null, null);
		// The store is changed before login, so the history's first load already includes both
		// changes.
		MainActivity main = login();
		NoticeTest.openModule(main, "发送记录");
		idleUntil("history", () -> currentFragment(main) instanceof NoticeSendListFragment);
		ListView list = main.findViewById(R.id.list);
		// Waits for real rows, not just the list's header and footer views.
		idleUntil("teachers' tab", () -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		View row = NoticeTest.row(list, o -> ((NoticeInfo) o).getTitle().equals("教研照片"));
		// The teacher notice's row shows (2) in itemCount.
		assertEquals("(2)", ((TextView) row.findViewById(R.id.itemCount)).getText().toString());
		// the parents' tab holds the class notice
		((RadioGroup) main.findViewById(R.id.tab_type1)).check(1);
		idleUntil("parents' tab", () -> NoticeTest.has(list, o -> ((NoticeInfo) o).getTitle().equals("家长会通知")));
		row = NoticeTest.row(list, o -> ((NoticeInfo) o).getTitle().equals("家长会通知"));
		assertEquals("(2)", ((TextView) row.findViewById(R.id.itemCount)).getText().toString());
		// One view and one reply are counted on the class notice, matching the reply stored above.
		assertEquals("(1)", ((TextView) row.findViewById(R.id.viewCount)).getText().toString());
		assertEquals("(1)", ((TextView) row.findViewById(R.id.replyCount)).getText().toString());
		// switched away and back before the teachers' list came: it stays off the parents' tab
		((RadioGroup) main.findViewById(R.id.tab_type1)).check(0);
		((RadioGroup) main.findViewById(R.id.tab_type1)).check(1);
		idleUntil("parents' tab again", () -> NoticeTest.has(list, o -> ((NoticeInfo) o).getTitle().equals("家长会通知")));
		// Waits until both requests have answered, so a late teachers' answer would already be in
		// the list.
		idleUntil("both lists answered", () -> !tasksRunning());
		// The teachers' answer, arriving after the switch back, must not be shown on the parents'
		// tab.
		assertFalse(NoticeTest.has(list, o -> ((NoticeInfo) o).getTitle().equals("教研照片")));
	}
}
