/*
 * Drives the discover screen of a logged-in session, seeding extra modules into the in-process
 * server's store before login so they show up both in the home grid and in the discover list.
 * Small static helpers read the names an adapter view shows, tap an entry by name and send the
 * back key. The single test goes down two levels of children, opens a web page inside the screen,
 * then backs out one step per key press until the home fragment returns.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.zensaro.common.models.FaXianInfo;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Job 14: the discover module tree and the web pages it opens in place. */
public class DiscoverTest extends AppTestBase {

	/**
	 * Casts every adapter item to FaXianInfo, so it only suits lists whose items are modules; the
	 * names keep the adapter's order, which the assertions compare as strings.
	 */
	static List<String> names(AdapterView<?> list) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			r.add(((FaXianInfo) list.getItemAtPosition(i)).getName());
		return r;
	}

	/** Taps the module of this name in a module list or grid. */
	static void open(AdapterView<?> list, String name) {
		// A name that is absent gives index -1. The position is passed both as position and as id,
		// so the click listener must not depend on distinct row ids.
		int i = names(list).indexOf(name);
		list.performItemClick(list.getChildAt(i), i, i);
	}

	static void back(MainActivity main) {
		// Only a key-down event is sent, so each step back relies on the activity reacting to
		// ACTION_DOWN alone.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Every seeded module is displayed and put in item group 3. In this test, mode 1 with an empty
	 * url lists its children, mode 2 with a url opens a page, and parent 0 puts a module on the
	 * top level.
	 */
	private void module(int id, String name, int displayMode, String url, int parentId) throws Exception {
		server.store.modules.add(new JSONObject().put("id", id).put("displayText", name).put("displayMode", displayMode).put("targetUrl", url)
				.put("isDisplay", 1).put("itemGroup", 3).put("parentId", parentId));
	}

	@Test
	public void moduleTreeDrillsIntoChildrenAndOpensPagesInPlace() throws Exception {
		// the school adds a web module to the home grid and a second level under 校园服务
		module(20, "教学资源", 1, "", 16);
		module(21, "课件下载", 2, "/web/school", 20);
		module(22, "校园网", 2, "/web/school", 0);
		MainActivity main = login();
		open((GridView) main.findViewById(R.id.gridView), "校园网");
		assertEquals(View.VISIBLE, main.findViewById(R.id.field_webView).getVisibility());
		// The stored url "/web/school" loses its leading slash and is appended to the server's
		// base url, so the expected string only matches when baseUrl() ends in a slash.
		assertEquals(server.baseUrl() + "web/school", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		back(main);
		// Back closes only the in-place browser, leaving its field INVISIBLE rather than leaving
		// the home screen.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.field_webView).getVisibility());

		main.findViewById(R.id.btn_faxian).performClick();
		// The wait also needs a non-empty list, because the modules arrive asynchronously after
		// the fragment switch.
		idleUntil("discover", () -> currentFragment(main) instanceof FaXianFragment
				&& ((ListView) main.findViewById(R.id.listView)).getCount() > 0);
		ListView list = main.findViewById(R.id.listView);
		List<String> top = names(list);
		// The full top list is kept so that, after backing out, the list can be compared against
		// exactly this content.
		assertEquals("[新建通知, 发送记录, 光荣榜, 请假, 报修报损, 扫一扫, 校园服务, 校园网, 教师短信, 学生短信, 短信平台, 请假登记]", top.toString());

		// a module without a page lists its children (a hidden one stays out), two levels down
		open(list, "校园服务");
		String children = "[荣誉发送记录, 学校简介, 教学资源]";
		// One ListView is reused for every level, so the same reference is polled while its
		// contents are replaced.
		idleUntil("children", () -> names(list).toString().equals(children));
		// A visible left title button marks a level below the top; it hides again once the top
		// level returns.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_titleLeft).getVisibility());
		open(list, "教学资源");
		idleUntil("grandchildren", () -> names(list).toString().equals("[课件下载]"));
		// a web module opens in the screen's own browser
		open(list, "课件下载");
		assertEquals(View.VISIBLE, main.findViewById(R.id.field_webView).getVisibility());
		assertEquals(server.baseUrl() + "web/school", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

		// Each back press undoes one step: close the browser, go up to the children, then to the
		// top level, then leave discover for the home fragment.
		back(main);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.field_webView).getVisibility());
		back(main);
		idleUntil("children again", () -> names(list).toString().equals(children));
		back(main);
		idleUntil("top level again", () -> names(list).equals(top));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_titleLeft).getVisibility());
		back(main);
		idleUntil("home", () -> currentFragment(main) instanceof MainFragment_S2);
	}
}
