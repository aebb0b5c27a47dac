/*
 * Exercises the home screen after login in both layouts: style 2's grid badges, points and daily
 * sign-in, its slide-out profile menu and pages, style 1's tabs, and the paged points list with
 * its rule page. Each test acts on views found through the activity, then polls with idleUntil
 * until the asynchronous server answers land, and checks both the screen and the in-process
 * server's store. Pushes come from the store itself, for a new notice, or from a second chat
 * client logged in as another teacher. Toast checks depend on ShadowToast being reset before the
 * action whose toast is awaited.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.ui.MyPullRefreshListView;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.IntegralInfo;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.common.ui.FuWuFragment;
import com.zensaro.common.ui.JiFenFragment;
import com.zensaro.common.ui.PasswordChangeFragment;
import com.zensaro.common.ui.PersonalFragment;
import com.zensaro.common.ui.SettingFragment;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WoDeFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolStore;

/** Job 3: the home screen (style 2 and style 1). */
public class HomeTest extends AppTestBase {

	/**
	 * Concatenating with "" turns the CharSequence into a String for equals, and gives "null"
	 * instead of throwing when the text is null.
	 */
	static String text(android.app.Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	/** Badge of the grid cell at this position ("" when hidden). */
	private static String badge(MainActivity main, int pos) {
		// getChildAt indexes the cells the grid has laid out, so the position must be on screen;
		// position 0 carries the notice count and position 2 the chat count.
		View cell = ((GridView) main.findViewById(R.id.gridView)).getChildAt(pos);
		TextView dot = (TextView) cell.findViewById(R.id.newMsgCnt);
		// A hidden badge reads as the empty string, whatever stale text it still holds.
		return dot.getVisibility() == View.VISIBLE ? "" + dot.getText() : "";
	}

	@Test
	public void homeShowsBadgesPointsAndSignsInOncePerDay() throws Exception {
		MainActivity main = login();
		// 120 is the seeded point total of the logged-in teacher; a sign-in adds 5 to reach 125.
		idleUntil("points", () -> text(main, R.id.myScore).equals("120"));
		assertEquals("2", badge(main, 0)); // two unread notices for this teacher
		// a notice from the school reaches the home screen as a push
		server.store.addNotice("1004", 1, 0, 1, "S001", 0, "新学期", "开学", "", null, null);
		// The badge counts all unread notices, so the two already there plus the new one give "3"
		// without any tap.
		idleUntil("notice badge", () -> badge(main, 0).equals("3"));
		// and a chat message from 李强's app
		RapidPassiveEngine li = new RapidPassiveEngine();
		// A logon result of 0 means the second client connected; it logs in with the store's md5
		// of the shared password, the form the server compares.
		assertEquals(0, li.initialize("MCT1002", SchoolStore.md5(PASSWORD), "127.0.0.1", server.chatPort, null, app).getLogonResult());
		try {
			// The message goes to the logged-in teacher's chat account as custom type 20, with a
			// UTF-8 JSON body naming sender and receiver, and it should show as one unread chat in
			// the third cell.
			li.getCustomizeOutter().send("MCT1001", 20, new JSONObject().put("SendUserID", "1002").put("SendUserName", "李强")
					.put("SendUserHeadImageUrl", "").put("RecvUserID", "1001").put("MsgType", 1).put("MsgContent", "收到")
					.put("MsgTimeStr", MyTimeHelper.getCurTime()).toString().getBytes("UTF-8"));
			idleUntil("chat badge", () -> badge(main, 2).equals("1"));
		} finally {
			// Closing in finally drops the second connection even when the badge never arrives.
			li.Close();
		}
		// Clearing earlier toasts lets the sign-in wait below react only to a toast raised after
		// the tap.
		ShadowToast.reset();

		main.findViewById(R.id.btn_titleRight).performClick();
		idleUntil("sign-in", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("签到成功    积分 +5", ShadowToast.getTextOfLatestToast());
		assertEquals("125", text(main, R.id.myScore));
		// The store is checked as well, so the +5 is shown to be recorded by the server and not
		// only on the screen.
		assertEquals(125, server.store.teacher("1001").getInt("Integral"));
		ShadowToast.reset();
		// A second sign-in on the same day is refused: a different toast, and neither the screen
		// nor the store changes.
		main.findViewById(R.id.btn_titleRight).performClick();
		idleUntil("second sign-in", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("今日已签到", ShadowToast.getTextOfLatestToast());
		assertEquals("125", text(main, R.id.myScore));
		assertEquals(125, server.store.teacher("1001").getInt("Integral"));
	}

	@Test
	public void profileMenuShowsTheTeacherAndOpensItsPages() {
		MainActivity main = login();
		main.findViewById(R.id.btn_titleLeft).performClick();
		idle();
		// Opening the menu shows a mask over the home screen; tapping the mask hides it again.
		assertEquals(View.VISIBLE, main.findViewById(R.id.mask).getVisibility());
		assertEquals("示范实验中学", text(main, R.id.mySchoolName));
		assertEquals("1001", text(main, R.id.myUserCode));
		assertEquals("13800000001", text(main, R.id.myPhone));
		assertEquals("女", text(main, R.id.mySex));
		main.findViewById(R.id.mask).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.mask).getVisibility());
		main.findViewById(R.id.btn_titleLeft).performClick();
		int[] buttons = { R.id.btnScore, R.id.btnChangePassword, R.id.btnSetting };
		Class<?>[] pages = { JiFenFragment.class, PasswordChangeFragment.class, SettingFragment.class };
		// Before every page after the first, the back key returns home, so each menu button is
		// tried from the home fragment.
		for (int i = 0; i < buttons.length; i++) {
			if (i > 0) {
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				idleUntil("home", () -> currentFragment(main) instanceof MainFragment_S2);
			}
			main.findViewById(buttons[i]).performClick();
			Class<?> page = pages[i];
			idleUntil(page.getSimpleName(), () -> page.isInstance(currentFragment(main)));
		}
	}

	@Test
	@Config(shadows = HonorTest.TitledWebView.class)
	public void style1HomeHasTabsForProfileServicesAndDiscover() throws Exception {
		// The style is committed before the activity is built so that it starts in the style 1
		// layout, and login is then done by hand on that new activity.
		MyUtils.getSharedPreference(app).edit().putInt("Style", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		((EditText) main.findViewById(R.id.entry_username)).setText(LOGIN_ID);
		((EditText) main.findViewById(R.id.entry_password)).setText(PASSWORD);
		main.findViewById(R.id.btn_login).performClick();
		// Style 1's home is MainFragment with a list of at least two rows instead of style 2's
		// grid.
		idleUntil("style 1 home", () -> currentFragment(main) instanceof MainFragment
				&& ((ListView) main.findViewById(R.id.list)).getCount() >= 2);

		main.findViewById(R.id.btn_wode).performClick();
		idleUntil("我的", () -> currentFragment(main) instanceof WoDeFragment && text(main, R.id.myScore).equals("120"));
		assertEquals("王丽", text(main, R.id.name));
		// 120 may be the home's answer: the page's own query (97) must land before the sign-in's 125, not after it
		idleUntil("points queries answered", () -> !tasksRunning());
		// The sign-in is tapped only after every pending points query has answered, so 125 is the
		// last value written to the view.
		main.findViewById(R.id.btn_titleRight).performClick();
		idleUntil("sign-in", () -> text(main, R.id.myScore).equals("125"));
		main.findViewById(R.id.btnName).performClick();
		idleUntil("personal page", () -> currentFragment(main) instanceof PersonalFragment);
		assertEquals("王丽", text(main, R.id.detail_name));
		assertEquals("1001", text(main, R.id.detail_usercode));
		assertEquals("女", text(main, R.id.detail_sex));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to 我的", () -> currentFragment(main) instanceof WoDeFragment);
		main.findViewById(R.id.btnScore).performClick();
		idleUntil("points", () -> currentFragment(main) instanceof JiFenFragment && text(main, R.id.myScore).equals("125"));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to 我的 again", () -> currentFragment(main) instanceof WoDeFragment);

		main.findViewById(R.id.btn_fuwu).performClick();
		idleUntil("services", () -> currentFragment(main) instanceof FuWuFragment);
		// The services tab loads the service page url followed by the teacher's user code.
		assertEquals(APP_DEFINE.SERVICE_PAGE_URL + "1001",
				shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		// HonorTest.page fetches the same url from the test server, so this checks the page's
		// content rather than the WebView.
		assertTrue(HonorTest.page(APP_DEFINE.SERVICE_PAGE_URL + "1001").contains("<li>学校简介</li>"));
		// the first page, titled 教师服务, shows its title and no back button
		WebView web = main.findViewById(R.id.webView);
		// The shadow WebView loads no page and fires no callbacks, so the test calls the app's
		// onPageFinished itself; the TitledWebView shadow configured on this test then answers
		// getTitle from the page's title tag.
		shadowOf(web).getWebViewClient().onPageFinished(web, APP_DEFINE.SERVICE_PAGE_URL + "1001");
		assertEquals("教师服务", text(main, R.id.title));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_titleLeft).getVisibility());
		main.findViewById(R.id.btn_faxian).performClick();
		idleUntil("discover list", () -> currentFragment(main) instanceof FaXianFragment
				&& ((ListView) main.findViewById(R.id.listView)).getCount() > 3);
		// From style 1's discover tab, one back press returns straight to MainFragment.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleUntil("back home", () -> currentFragment(main) instanceof MainFragment);
	}

	/** Job 17: the points list pages by ten; the rule page opens over it. */
	@Test
	public void pointsListPagesAndShowsTheRulePage() throws Exception {
		// Ten extra records numbered 10 to 19, with ids 910 to 919 and day of month matching the
		// number, are all newer than the seeded ones, so the first page holds exactly these and
		// its first row is "批改作业19".
		for (int d = 10; d < 20; d++)
			server.store.integrals.add(new JSONObject().put("Id", 900 + d).put("UserCode", "1001").put("Description", "批改作业" + d)
					.put("CreateDate", "2026-12-" + d + " 09:00:00").put("InType", 1).put("Integral", 1));
		MainActivity main = login();
		main.findViewById(R.id.btn_titleLeft).performClick();
		main.findViewById(R.id.btnScore).performClick();
		idleUntil("points list", () -> currentFragment(main) instanceof JiFenFragment && rows(main).size() == 10);
		assertEquals("120", text(main, R.id.myScore));
		assertEquals("批改作业19", rows(main).get(0).getDescription());
		((MyPullRefreshListView) main.findViewById(R.id.list)).doLoadMore();
		// The second page adds the store's two other records to make 12; rows 9 to 11 are the
		// oldest new record followed by those two.
		idleUntil("second page", () -> rows(main).size() == 12);
		assertEquals("[批改作业10, 每日签到, 发布通知]", "" + rows(main).subList(9, 12).stream().map(IntegralInfo::getDescription).toList());

		main.findViewById(R.id.btnRule).performClick();
		// The rule page opens in the in-place browser over the list. The first left-title tap
		// closes only that browser, and the second leaves the points page.
		assertEquals(View.VISIBLE, main.findViewById(R.id.field_webView).getVisibility());
		assertEquals(APP_DEFINE.INTEGRAL_RULE_URL, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(HonorTest.page(APP_DEFINE.INTEGRAL_RULE_URL).contains("每日签到：每天第一次签到加 5 分"));
		main.findViewById(R.id.btn_titleLeft).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.field_webView).getVisibility());
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("home", () -> currentFragment(main) instanceof MainFragment_S2);
	}

	@Test
	public void emptyPointsListSaysSo() {
		// With no point records the page shows the "无数据" toast and lists no rows.
		server.store.integrals.clear();
		MainActivity main = login();
		main.findViewById(R.id.btn_titleLeft).performClick();
		main.findViewById(R.id.btnScore).performClick();
		idleUntil("no data", () -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(main).size());
	}

	@SuppressWarnings("unchecked")
	private static List<IntegralInfo> rows(MainActivity main) {
		// Items that are not IntegralInfo, such as header or footer entries, are skipped, so the
		// size counts records only.
		ListAdapter a = ((ListView) main.findViewById(R.id.list)).getAdapter();
		List<IntegralInfo> r = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof IntegralInfo)
				r.add((IntegralInfo) a.getItem(i));
		return r;
	}
}
