/*
 * Drives the contacts screen end to end under Robolectric. Each test logs in through AppTestBase,
 * opens the contacts tab and waits until the sorted list holds the four teachers the test server
 * provides. The static helpers read what a ListView shows and click a tab by its label, and other
 * tests reuse them. Tests then click rows, wait with idleUntil for asynchronous loads to change
 * the views, and compare names, card fields, started intents, the clipboard and toasts. lastIntent
 * consumes the next started activity, so each call must follow exactly one click that starts one.
 */
package com.zensaro.teachers.jobs;

import static com.zensaro.teachers.jobs.ChatTest.confirm;
import static com.zensaro.teachers.jobs.ChatTest.text;
import static com.zensaro.teachers.jobs.NoticeTest.clickItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zensaro.contacts.ContactsFragment;
import com.zensaro.contacts.ContactsSortModel;
import com.zensaro.common.ui.ChatDetailFragment_Parent;
import com.zensaro.common.ui.ChatDetailFragment_Teacher;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the contacts screen of 王丽 (manager, class C701). */
public class ContactsTest extends AppTestBase {

	/** The names the list shows (as far as its own count goes: the lists are filled in place before the screen is told). */
	static List<String> names(ListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// Person rows are ContactsSortModel objects, while grade, class and group rows are
			// maps read by their Name key. Any other row type fails the cast, and a map without
			// Name yields the text "null" through the string concatenation.
			r.add(o instanceof ContactsSortModel ? ((ContactsSortModel) o).getName() : "" + ((Map<?, ?>) o).get("Name"));
		}
		return r;
	}

	/**
	 * Clicks every child whose text equals the label. Every child must be a TextView or the cast
	 * throws. When no label matches nothing happens, and the idleUntil that follows times out
	 * instead.
	 */
	static void tab(MainActivity main, String name) {
		RadioGroup tabs = main.findViewById(R.id.tab_type1);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (((android.widget.TextView) tabs.getChildAt(i)).getText().toString().equals(name))
				tabs.getChildAt(i).performClick();
	}

	MainActivity openContacts() {
		MainActivity main = login();
		main.findViewById(R.id.btn_tongxunlu).performClick();
		// Waiting for the count as well as the fragment matters, because the fragment can be
		// current before the teacher list has loaded, and then the first name assertion would race
		// the load.
		idleUntil("teachers", () -> currentFragment(main) instanceof ContactsFragment
				&& ((ListView) main.findViewById(R.id.sortlist)).getCount() == 4);
		return main;
	}

	String lastIntent(MainActivity main) {
		// The shadow removes the intent from its queue, so a second call sees the next one. When
		// nothing was started it returns null and getAction throws. The result looks like
		// ACTION_CALL, a space, then "tel:13800000002".
		Intent i = shadowOf(app).getNextStartedActivity();
		return i.getAction() + " " + i.getData();
	}

	@Test
	public void teachersClassesGroupsCardsAndChat() throws Exception {
		MainActivity main = openContacts();
		ListView people = main.findViewById(R.id.sortlist);
		assertEquals("[陈刚, 李强, 王丽, 张敏]", names(people).toString());
		((EditText) main.findViewById(R.id.filter_edit)).setText("L");
		assertEquals("[李强]", names(people).toString());
		((EditText) main.findViewById(R.id.filter_edit)).setText("");
		// The idle lets the cleared filter restore the full list before a row is clicked.
		idle();

		// teacher card: phones from task 48, call / SMS / copy on the popup
		clickItem(people, o -> ((ContactsSortModel) o).getName().equals("李强"));
		// The card is filled after a request, so the wait is on the mobile field having the
		// expected value, not on the card being visible.
		idleUntil("teacher card", () -> text(main.findViewById(R.id.field_detail_teacher), R.id.detail_teacher_mobile).equals("13800000002"));
		View card = main.findViewById(R.id.field_detail_teacher);
		assertTrue(card.isShown());
		assertEquals("1002", text(card, R.id.detail_teacher_code));
		assertEquals("6002", text(card, R.id.detail_teacher_phone));
		main.findViewById(R.id.btnTeacherMobile).performClick();
		// Each number button opens the same popup, and its actions use the number whose button
		// opened it: the mobile for the call, the office phone for the SMS, the mobile again for
		// the copy.
		assertTrue(main.findViewById(R.id.panel_popup_mask).isShown());
		main.findViewById(R.id.btn_call).performClick();
		assertEquals(Intent.ACTION_CALL + " tel:13800000002", lastIntent(main));
		main.findViewById(R.id.btnTeacherPhone).performClick();
		main.findViewById(R.id.btn_message).performClick();
		assertEquals(Intent.ACTION_SENDTO + " smsto:6002", lastIntent(main));
		main.findViewById(R.id.btnTeacherMobile).performClick();
		main.findViewById(R.id.btn_copy).performClick();
		assertEquals("13800000002", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		// a chat from the card, and back to contacts
		main.findViewById(R.id.btnChatTeacher).performClick();
		idle();
		assertTrue(currentFragment(main) instanceof ChatDetailFragment_Teacher);
		assertTrue(text(main.findViewById(R.id.field1).getRootView(), R.id.title).startsWith("【教师】李强"));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("contacts again", () -> currentFragment(main) instanceof ContactsFragment);

		// grades → classes → students → student card with parents → chat with the parent
		tab(main, "年级");
		ListView rows = main.findViewById(R.id.listView1);
		people = main.findViewById(R.id.sortlist);
		// The grade tab puts map rows into listView1, a different list from the people list.
		idleUntil("grades", () -> rows.getCount() == 2);
		assertEquals("[七年级, 八年级]", names(rows).toString());
		clickItem(rows, o -> "七年级".equals(((Map<?, ?>) o).get("Name")));
		idleUntil("classes", () -> names(rows).toString().equals("[七年级(1)班, 七年级(2)班]"));
		clickItem(rows, o -> "七年级(1)班".equals(((Map<?, ?>) o).get("Name")));
		// The class header's total of 2 shows the students are loaded; they go into the people
		// list, not listView1.
		idleUntil("students", () -> text(main.findViewById(R.id.field_list), R.id.label_total).equals("班级人数：2"));
		assertEquals("[陈静, 刘洋]", names(people).toString());
		clickItem(people, o -> ((ContactsSortModel) o).getName().equals("刘洋"));
		View student = main.findViewById(R.id.field_detail_student);
		idleUntil("student card", () -> text(student, R.id.detail_student_banji).equals("七年级(1)班"));
		assertEquals("14700070101", text(student, R.id.detail_student_mobile));
		assertEquals("13900070101", text(student, R.id.detail_parent_phone));
		student.findViewById(R.id.btnChatParent).performClick();
		idle();
		assertTrue(currentFragment(main) instanceof ChatDetailFragment_Parent);
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("contacts again", () -> currentFragment(main) instanceof ContactsFragment);

		// a teaching group's members
		tab(main, "教学组");
		ListView rows2 = main.findViewById(R.id.listView1);
		// Only one teaching group is listed for the logged-in teacher.
		idleUntil("her teaching group", () -> names(rows2).toString().equals("[语文组]"));
		clickItem(rows2, o -> "语文组".equals(((Map<?, ?>) o).get("Name")));
		idleUntil("members", () -> text(main.findViewById(R.id.field_list), R.id.label_total).equals("群组人数：2"));
		assertEquals("[王丽, 张敏]", names(main.findViewById(R.id.sortlist)).toString());
	}

	@Test
	public void refreshReloadsTheTeachers() throws Exception {
		MainActivity main = openContacts();
		// Edits go straight into the test server's store, so the screen shows nothing new until
		// the refresh reloads it. Index 1 is the second teacher in store order.
		server.store.teachers.get(1).put("UserName", "李刚强");
		String[][] added = { { "1005", "吴刚" }, { "1006", "周全" }, { "1007", "郑和" } };
		for (String[] t : added)
			server.store.teachers.add(new org.json.JSONObject(server.store.teachers.get(2).toString()).put("UserCode", t[0]).put("UserName", t[1]));
		// The refresh button asks for confirmation first; confirm accepts the dialog.
		main.findViewById(R.id.btn_titleRight).performClick();
		confirm();
		ListView people = main.findViewById(R.id.sortlist);
		// The wait needs both the renamed teacher and the new count, 4 existing plus 3 added,
		// which is 7.
		idleUntil("refreshed", () -> names(people).contains("李刚强") && people.getCount() == 7);
		assertEquals("通讯录已更新", ShadowToast.getTextOfLatestToast());
		// ordered by the pinyin of the first character, and found by more than one letter of it
		assertEquals("[陈刚, 李刚强, 王丽, 吴刚, 张敏, 郑和, 周全]", names(people).toString());
		((EditText) main.findViewById(R.id.filter_edit)).setText("ZH");
		assertEquals("[张敏, 郑和, 周全]", names(people).toString());
		((EditText) main.findViewById(R.id.filter_edit)).setText("wang");
		assertEquals("[王丽]", names(people).toString());
	}

	@Test
	public void classTabAndAStudentWithoutWatch() throws Exception {
		MainActivity main = openContacts();
		// a manager sees every class; 孙悦 has no watch, so her card offers no student chat
		tab(main, "班级");
		ListView rows = main.findViewById(R.id.listView1);
		idleUntil("classes", () -> rows.getCount() == 3);
		assertEquals("[七年级(1)班, 七年级(2)班, 八年级(1)班]", names(rows).toString());
		// This picks the class by its ID key rather than its displayed name.
		clickItem(rows, o -> "C702".equals(((Map<?, ?>) o).get("ID")));
		ListView people = main.findViewById(R.id.sortlist);
		idleUntil("students", () -> people.getCount() == 2);
		// pausing and resuming the screen keeps the class's students listed
		currentFragment(main).onPause();
		currentFragment(main).onResume();
		assertEquals("[孙悦, 赵磊]", names(people).toString());
		clickItem(people, o -> ((ContactsSortModel) o).getName().equals("孙悦"));
		View card = main.findViewById(R.id.field_detail_student);
		idleUntil("card", () -> text(card, R.id.detail_parent_phone).equals("13900070202"));
		// This student has no watch, so the student chat button is disabled while the parent
		// number is still shown.
		assertTrue(!card.findViewById(R.id.btnChatStudent).isEnabled());
		// back: card, then the class, then the class list
		main.findViewById(R.id.btn_back2).performClick();
		assertTrue(main.findViewById(R.id.field_list).isShown() && people.isShown());
		main.findViewById(R.id.btn_titleLeft).performClick();
		assertTrue(rows.isShown());
		assertEquals("通讯录", text(main.findViewById(R.id.field_list), R.id.title));
	}
}
