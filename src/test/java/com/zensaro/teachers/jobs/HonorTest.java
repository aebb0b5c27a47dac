/*
 * UI tests for the honour screens, run against the test server's store: sending stars and flowers,
 * the class and personal walls, the sent list, and the ranking and exchange pages shown in a
 * WebView. Most tests enter through openHonor, wait on the current fragment's type and the list
 * counts with idleUntil, and then check server.store for the stored record or its totals. Small
 * helpers tap grid items, find students by name and fetch pages over HTTP for their content.
 * TitledWebView lets a WebView title come from the fetched page, as a browser's would.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.common.models.HonorRecord;
import com.zensaro.common.models.ItemInfo;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.ExChangeListFragment;
import com.zensaro.teachers.HonorClassFragment;
import com.zensaro.teachers.HonorFragment;
import com.zensaro.teachers.HonorPersonalFragment;
import com.zensaro.teachers.HonorRankFragment;
import com.zensaro.teachers.HonorSendFragment;
import com.zensaro.teachers.HonorSendListFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;
import com.zensaro.teachers.RecordTeacher;
import com.zensaro.teachers.models.StudentInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 15 and 16: giving stars, and the honour walls, ranking, exchange records and sent list. */
public class HonorTest extends AppTestBase {

	/** Home → 光荣榜 → the hub's module with that name. */
	MainActivity openHonor(MainActivity main, String module) {
		NoticeTest.openModule(main, "光荣榜");
		// The hub counts as ready only when it is the current fragment and its grid holds at least
		// six modules, so the click that follows never meets an empty grid.
		idleUntil("honour hub", () -> currentFragment(main) instanceof HonorFragment && grid(main).getCount() >= 6);
		NoticeTest.clickItem(grid(main), o -> module.equals(((FaXianInfo) o).getName()));
		return main;
	}

	static GridView grid(MainActivity main) {
		return (GridView) currentFragment(main).getView().findViewById(R.id.gridView);
	}

	static void tap(GridView grid, int i) {
		// A fresh item view is built from the adapter and its itemBG clicked, so the click
		// listener must be set inside getView; the view is never attached to the grid.
		grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemBG).performClick();
	}

	/**
	 * Returns -1 when no student has the name, which the waits use (>= 0) to know the class's list
	 * has loaded.
	 */
	static int student(GridView grid, String name) {
		for (int i = 0; i < grid.getCount(); i++)
			if (name.equals(((StudentInfo) grid.getAdapter().getItem(i)).getName()))
				return i;
		return -1;
	}

	static int[] counts(JSONObject total) {
		// optInt gives 0 for a missing key, so a student without totals reads as no roses and no
		// stars.
		return new int[] { total.optInt("MeiGuiCount"), total.optInt("StarCount") };
	}

	@Test
	public void giveStarsToAStudentOfMyClassAndSeeItInTheSentList() throws Exception {
		MainActivity main = openHonor(login(), "发放奖励");
		idleUntil("send screen", () -> currentFragment(main) instanceof HonorSendFragment);
		GridView students = main.findViewById(R.id.gridView_student);
		GridView trunk = main.findViewById(R.id.gridView_trunk_type);
		idleUntil("classes, students and honour types", () -> students.getCount() == 2 && trunk.getCount() == 3
				&& main.findViewById(R.id.btnSwitch).isShown());
		// switch to the second class (C702) in the right-hand list, pick its second student
		ListView classes = main.findViewById(R.id.rigthList);
		main.findViewById(R.id.btnSwitch).performClick();
		// Position 1 is the second class in the right-hand list.
		classes.performItemClick(null, 1, 1);
		idleUntil("class C702", () -> student(students, "赵磊") >= 0);
		tap(students, student(students, "孙悦"));
		main.findViewById(R.id.btnOK).performClick();
		assertEquals("孙悦", ((TextView) main.findViewById(R.id.targetName)).getText().toString());
		assertTrue(main.findViewById(R.id.field_send_star).isShown());

		// no stars: refused on the screen
		int before = server.store.honors.size();
		// No rating has been set yet, so the send is refused before anything reaches the server.
		main.findViewById(R.id.btnSend).performClick();
		assertEquals("星星数不能为 0 哦~", ShadowToast.getTextOfLatestToast());
		// type 学习 → 作业优秀, three stars
		tap(trunk, 1);
		GridView branch = main.findViewById(R.id.gridView_branch_type);
		idleUntil("branch types of 学习", () -> branch.getCount() == 2
				&& "作业优秀".equals(((ItemInfo) branch.getItemAtPosition(1)).getName()));
		tap(branch, 1);
		((RatingBar) main.findViewById(R.id.ratingBar)).setRating(3);
		// Index 1 is StarCount, the total the three stars must raise.
		int[] old = counts(server.store.honorTotal("S70202"));
		main.findViewById(R.id.btnSend).performClick();
		idleUntil("honour stored", () -> server.store.honors.size() == before + 1);
		JSONObject h = server.store.honors.get(before);
		// The stored fields are joined with spaces so one assertion shows every field when it
		// fails: user 1001, student S70202, result type 2, number 3, type ID 22.
		assertEquals("1001 S70202 2 3 22", h.get("User_Code") + " " + h.get("Student_Code") + " " + h.get("Result_Type") + " "
				+ h.get("Result_Number") + " " + h.get("Type_ID"));
		assertEquals(old[1] + 3, counts(server.store.honorTotal("S70202"))[1]);
		idleUntil("back at the hub", () -> currentFragment(main) instanceof HonorFragment && grid(main).getCount() >= 6);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		// 94 (SOAP): the award is the newest of the honours I sent
		NoticeTest.clickItem(grid(main), o -> "发送记录".equals(((FaXianInfo) o).getName()));
		idleUntil("sent list", () -> currentFragment(main) instanceof HonorSendListFragment);
		ListView sent = main.findViewById(R.id.list);
		idleUntil("sent rows", () -> sent.getCount() >= 2);
		// Position 0 holds the newest record.
		RecordTeacher r = (RecordTeacher) sent.getItemAtPosition(0);
		assertEquals("孙悦 作业优秀 3", r.getStudentName() + " " + r.getTypeName() + " " + r.getResultNumber());
	}

	@Test
	public void wallsRankingAndExchangeRecords() throws Exception {
		MainActivity main = openHonor(login(), "班级荣誉墙");
		idleUntil("class wall", () -> currentFragment(main) instanceof HonorClassFragment);
		ListView wall = main.findViewById(R.id.list);
		// class wall of C701: both seeded honours, newest first, after the header row
		idleUntil("class wall rows", () -> wall.getCount() - wall.getHeaderViewsCount() - wall.getFooterViewsCount() >= 3);
		assertEquals("陈静", ((HonorRecord) wall.getAdapter().getItem(wall.getHeaderViewsCount() + 1)).getRecvName());
		main.findViewById(R.id.btn_close).performClick();

		idleUntil("hub", () -> currentFragment(main) instanceof HonorFragment && grid(main).getCount() >= 6);
		NoticeTest.clickItem(grid(main), o -> "班级排行".equals(((FaXianInfo) o).getName()));
		idleUntil("rank page", () -> currentFragment(main) instanceof HonorRankFragment
				&& shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl() != null);
		String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
		// The loaded address must end with the class code of C701, the teacher's class.
		assertTrue(url, url.endsWith("&class_code=C701"));
		// The page is fetched over HTTP, since the WebView shadow records addresses but renders
		// nothing.
		assertTrue(page(url).contains("刘洋"));
		main.findViewById(R.id.btn_close).performClick();

		idleUntil("hub", () -> currentFragment(main) instanceof HonorFragment && grid(main).getCount() >= 6);
		NoticeTest.clickItem(grid(main), o -> "兑换记录".equals(((FaXianInfo) o).getName()));
		idleUntil("exchange page", () -> currentFragment(main) instanceof ExChangeListFragment
				&& shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl() != null);
		url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&class_code=C701"));
		assertTrue(page(url).contains("笔记本"));
	}

	@Test
	public void starForTheStudentInTheModuleParamsShowsOnTheirPersonalWall() throws Exception {
		MainActivity main = login();
		// a module whose params name a student (FaXianBaseFragment stores them before switching)
		MyUtils.getSharedPreference(main).edit().putString("CurModelParams", new JSONObject().put("DisplayTitle", "个人荣誉")
				.put("StudentCode", "S70101").put("StudentName", "刘洋").put("ClassCode", "C701").put("ClassName", "七年级(1)班")
				.put("SchoolCode", "S001").put("HonorGroupID", 1).put("HeadImageUrl", "").toString()).commit();
		MyUIHelper.changeFragment(main, new HonorSendFragment(), 0);
		idleUntil("send panel", () -> currentFragment(main) instanceof HonorSendFragment && main.findViewById(R.id.panel_send).isShown()
				&& ((GridView) main.findViewById(R.id.gridView_trunk_type)).getCount() == 3);
		assertEquals("刘洋", ((TextView) main.findViewById(R.id.targetName)).getText().toString());
		((RatingBar) main.findViewById(R.id.ratingBar)).setRating(1);
		int before = server.store.honors.size();
		main.findViewById(R.id.btnSend).performClick();
		idleUntil("sent", () -> currentFragment(main) instanceof HonorFragment);
		assertEquals(before + 1, server.store.honors.size());

		// the hub's personal wall shows the student of her class with the most honours, 刘洋:
		// 93 lists the new record first, 95 brings the counts (3 seeded stars + 1)
		idleUntil("hub", () -> grid(main).getCount() >= 6);
		NoticeTest.clickItem(grid(main), o -> "个人荣誉墙".equals(((FaXianInfo) o).getName()));
		ListView wall = shownWall(main, R.id.star_count, "4");
		int top = wall.getHeaderViewsCount();
		HonorRecord r = (HonorRecord) wall.getAdapter().getItem(top + 1);
		// The second data row, joined as type name, show count and show type.
		assertEquals("品德 1 2", r.getTypeName() + " " + r.getShowCount() + " " + r.getShowType());
		// The header row's flower count stays 0, since only stars were given to this student.
		assertEquals("0", ((TextView) wall.getAdapter().getView(top, null, wall).findViewById(R.id.flower_count)).getText().toString());
	}

	@Test
	public void flowerWithTextAndPictureReachesTheStudentsWall() throws Exception {
		MainActivity main = openHonor(login(), "送小红花");
		idleUntil("send screen", () -> currentFragment(main) instanceof HonorSendFragment);
		GridView students = main.findViewById(R.id.gridView_student);
		GridView trunk = main.findViewById(R.id.gridView_trunk_type);
		// the module's honour group 2: the flower types
		idleUntil("students and flower types", () -> student(students, "陈静") >= 0 && trunk.getCount() == 2);
		tap(students, student(students, "陈静"));
		main.findViewById(R.id.btnOK).performClick();
		assertTrue(main.findViewById(R.id.field_send_flower).isShown() && !main.findViewById(R.id.field_send_star).isShown());
		tap(trunk, 1);
		idleUntil("branch types of 热爱劳动", () -> ((GridView) main.findViewById(R.id.gridView_branch_type)).getCount() == 1);
		((EditText) main.findViewById(R.id.content)).setText("主动留下打扫教室");
		NoticeTest.pickPicture(main, main.findViewById(R.id.imageView1), false);
		int before = server.store.honors.size();
		main.findViewById(R.id.btnSend).performClick();
		idleUntil("flower stored", () -> server.store.honors.size() == before + 1);
		JSONObject h = server.store.honors.get(before);
		// ImgList holds the one picture picked above, so its length is 1.
		assertEquals("1001 S70102 1 1 5 主动留下打扫教室 1", h.get("User_Code") + " " + h.get("Student_Code") + " " + h.get("Result_Type") + " "
				+ h.get("Result_Number") + " " + h.get("Type_ID") + " " + h.get("Type_Info") + " " + h.getJSONArray("ImgList").length());

		// 93 shows the flower with its text and picture, 95 the count (1 seeded + 1)
		MyUtils.getSharedPreference(main).edit().putString("CurModelParams", new JSONObject().put("DisplayTitle", "个人荣誉")
				.put("StudentCode", "S70102").put("StudentName", "陈静").put("ClassCode", "C701").put("ClassName", "七年级(1)班")
				.put("SchoolCode", "S001").put("HeadImageUrl", "").toString()).commit();
		MyUIHelper.changeFragment(main, new HonorPersonalFragment(), 0);
		ListView wall = shownWall(main, R.id.flower_count, "2");
		HonorRecord r = (HonorRecord) wall.getAdapter().getItem(wall.getHeaderViewsCount() + 1);
		assertEquals("热爱劳动 1 主动留下打扫教室", r.getTypeName() + " " + r.getShowType() + " " + r.getContent());
		// The image address must serve a non-empty page, so the upload really reached the server.
		assertTrue(r.getImageUrls(), page(r.getImageUrls()).length() > 0);
	}

	/** The personal wall, once it lists two records or more and its header's count view shows count. */
	private ListView shownWall(MainActivity main, int countView, String count) {
		// Waits until the personal wall lists at least two data rows (header and footer rows
		// excluded) and the header's countView shows the count, then returns the list.
		idleUntil("personal wall", () -> currentFragment(main) instanceof HonorPersonalFragment);
		ListView wall = main.findViewById(R.id.list);
		int top = wall.getHeaderViewsCount();
		idleUntil("record and counts", () -> wall.getCount() - top - wall.getFooterViewsCount() >= 2 && count.equals(((TextView) wall.getAdapter()
				.getView(top, null, wall).findViewById(countView)).getText().toString()));
		return wall;
	}

	static String page(String url) throws Exception {
		// Fetches with ChatTest's helper and decodes the bytes as UTF-8, so Chinese content can be
		// searched.
		return new String(ChatTest.fetch(url), "UTF-8");
	}

	/** A page view whose title, as a browser's, is the shown page's &lt;title&gt;, or its address when it has none (Robolectric's is the address). */
	@Implements(WebView.class)
	public static class TitledWebView extends ShadowWebView {
		/**
		 * Body of the last postUrl call; it stays null until a post is made, and while null
		 * getTitle fetches the page with GET.
		 */
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			posted = new String(postData);
			// Loading the address is what makes super.getTitle return it.
			loadUrl(url);
		}

		@Override
		@Implementation
		protected String getTitle() {
			String url = super.getTitle();
			try {
				// The non-greedy pattern takes the first title element; a page without one, or any
				// fetch error, gives the address as the title.
				Matcher m = Pattern.compile("<title>(.+?)</title>").matcher(posted == null ? page(url) : RequestsTest.post(url, posted));
				return m.find() ? m.group(1) : url;
			} catch (Exception e) {
				return url;
			}
		}
	}
}
