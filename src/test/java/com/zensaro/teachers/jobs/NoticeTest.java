/*
 * Drives the notice and alert screens end to end against the test school server. Each test seeds
 * the server store, logs in, opens a home module, waits with idleUntil for data to arrive, then
 * acts on views and checks both the screen and the store. Helpers tap the first list row that
 * matches a predicate, build a row view from the list's own adapter, and answer the reply picker
 * with a picture, either written where the camera was told to save it or handed back as a gallery
 * Uri. The reply test must visit the category list, notice list, detail page and reply panel in
 * that order, because each step's views only show once the previous step has run.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.media.MyImageUtils;
import com.zalmerio.ui.MyPullRefreshListView;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.models.NoticeTypeInfo;
import com.zensaro.common.ui.AlertFragment;
import com.zensaro.common.ui.NoticeFragment;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolStore;

/** Jobs 4 and 5: reading notices and alerts, opening one, replying with photos. */
public class NoticeTest extends AppTestBase {

	/** Taps the home grid item with that name. */
	static void openModule(MainActivity main, String name) {
		// Grid items are cast to FaXianInfo, so the module grid's adapter must hold those; an
		// unknown name fails inside clickItem.
		AdapterView<?> grid = main.findViewById(R.id.gridView);
		clickItem(grid, o -> name.equals(((FaXianInfo) o).getName()));
	}

	/** Taps the first row of a list whose item matches. */
	static void clickItem(AdapterView<?> list, Predicate<Object> which) {
		// Positions are adapter positions of the whole list, headers included, matching what
		// getItemAtPosition and performItemClick expect.
		for (int i = 0; i < list.getCount(); i++) {
			if (which.test(list.getItemAtPosition(i))) {
				// performItemClick takes the on-screen child, whose index is the position minus
				// the first visible position: position 5 with position 3 at the top is child 2.
				// Only the first match is clicked.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		// Reached only when no position matched, so a test never goes on as if it had tapped
		// something.
		fail("no such item in the list");
	}

	/**
	 * Any match is enough; positions whose item is null are skipped before the predicate runs, so
	 * predicates can cast without a null check.
	 */
	static boolean has(ListView list, Predicate<Object> which) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) != null && which.test(list.getItemAtPosition(i)))
				return true;
		return false;
	}

	/** The row view the list's own adapter makes for the item that matches. */
	static View row(ListView list, Predicate<Object> which) {
		ListAdapter a = list.getAdapter();
		// Unwrapping HeaderViewListAdapter makes index 0 the first data item rather than a header.
		// getView gets a null convertView, so the row is freshly inflated and bound to the same
		// data the list shows.
		Adapter inner = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
		for (int i = 0; i < inner.getCount(); i++)
			if (which.test(inner.getItem(i)))
				return inner.getView(i, null, list);
		// Thrown when no data item matches, so the caller's findViewById never runs on a missing
		// row.
		throw new AssertionError("no such row");
	}

	/** Android's media provider, as far as a camera intent with a file Uri needs it (the app targets SDK 19): scan_file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Every call method gets the same answer: a file Uri for the path passed in arg, under
		 * EXTRA_STREAM. The other overrides are minimal stubs that return null or 0.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Returning true marks the provider as loaded.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Picks a picture the way the picker does: the camera writes its file, or the gallery returns a file's Uri. */
	static void pickPicture(MainActivity main, View slot, boolean camera) throws Exception {
		// The provider is registered only on the camera path, under MediaStore.AUTHORITY, and
		// before the click that starts the capture.
		if (camera)
			Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Tapping the slot opens the picker. Its camera or gallery button then starts an activity
		// for result, and that request is taken next so receiveResult can answer it.
		slot.performClick();
		main.findViewById(camera ? R.id.btn_camera : R.id.btn_picture).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// Camera picks write to the path the app stored in MyImageUtils.imageUriFromCamera.
		// Gallery picks get a new cache file whose name includes nanoTime, so repeated picks never
		// overwrite one another.
		File file = camera ? new File(MyImageUtils.imageUriFromCamera.getPath())
				: new File(main.getCacheDir(), "gallery" + System.nanoTime() + ".png");
		// An 8 by 8 RGB PNG gives the app a real, decodable image with non-empty bytes to upload.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		// The camera result carries no data Intent, so the app reads the file it named itself. The
		// gallery result carries the file's Uri as its data.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
	}

	/**
	 * Linear search by Title that returns the first match and fails the test when none matches.
	 */
	static JSONObject notice(SchoolStore store, String title) {
		for (JSONObject n : store.notices)
			if (n.optString("Title").equals(title))
				return n;
		throw new AssertionError("no notice " + title);
	}

	@Test
	public void readMarkOpenAndReplyWithPhotos() throws Exception {
		// The picture field holds two image paths separated by a comma, which the detail page must
		// render as two images.
		server.store.addNotice("1004", 1, 0, 10, "1001", 1, "校运会报名", "请各班报名。", "/Content/seed/run1.png,/Content/seed/run2.png", null,
				"2026-12-09 08:00:00");
		MainActivity main = login();
		openModule(main, "通知公告");
		// The wait needs NoticeFragment and at least three categories, so the school category row
		// exists before row() looks it up.
		idleUntil("notice categories", () -> currentFragment(main) instanceof NoticeFragment
				&& ((ListView) main.findViewById(R.id.list_type)).getCount() >= 3);
		ListView types = main.findViewById(R.id.list_type);
		Predicate<Object> school = o -> "学校通知".equals(((NoticeTypeInfo) o).getCategoryName());
		// Before anything is opened, the school category's badge counts both of its unread
		// notices.
		assertEquals("2", ((TextView) row(types, school).findViewById(R.id.newMsgCnt)).getText().toString());
		clickItem(types, school);

		ListView list = main.findViewById(R.id.list);
		Predicate<Object> sports = o -> ((NoticeInfo) o).getTitle().equals("校运会报名");
		idleUntil("notice list", () -> main.findViewById(R.id.field_list).isShown() && has(list, sports));
		// opening the notice with two photos from its row marks it read (task 40) and shows its page with the reply button
		row(list, sports).findViewById(R.id.noticeLookAll).performClick();
		assertTrue(main.findViewById(R.id.field_detail).isShown() && main.findViewById(R.id.btnReply).isShown());
		// the page, with both photos, tells the server it was read
		String page = HonorTest.page(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		// Splitting on "<img " yields one more part than there are tags, so 3 means exactly two
		// images. The page text is the failure message.
		assertEquals(page, 3, page.split("<img ").length);
		// The Recv map keys the reader's code to a state: 1 after opening; 2 is expected after
		// replying.
		assertEquals(1, notice(server.store, "校运会报名").getJSONObject("Recv").getInt("1001"));
		main.findViewById(R.id.btnReply).performClick();

		main.findViewById(R.id.btnOK_reply).performClick();
		// Sending with no text and no picture is refused with a toast, and nothing reaches the
		// server.
		assertEquals("回复内容为空, 请先填写内容或者选择图片", ShadowToast.getTextOfLatestToast());
		// Three picks fill all three slots, two from the camera and one from the gallery, so both
		// result paths are exercised.
		pickPicture(main, main.findViewById(R.id.imageView1), true);
		pickPicture(main, main.findViewById(R.id.imageView2), true);
		pickPicture(main, main.findViewById(R.id.imageView3), false);
		assertEquals("附加图片：3/3", ((TextView) main.findViewById(R.id.addCount)).getText().toString());
		// Deleting the first picture drops the counter from 3/3 to 2/3, so the stored reply must
		// carry two picture URLs.
		main.findViewById(R.id.deleteIcon1).performClick();
		assertEquals("附加图片：2/3", ((TextView) main.findViewById(R.id.addCount)).getText().toString());
		((EditText) main.findViewById(R.id.replyContent)).setText("收到，已安排监考");
		main.findViewById(R.id.btnOK_reply).performClick();

		JSONArray replies = notice(server.store, "校运会报名").getJSONArray("Replies");
		// The wait polls the Replies array fetched on the line above until the server has appended
		// one reply.
		idleUntil("reply stored", () -> replies.length() == 1);
		JSONObject reply = replies.getJSONObject(0);
		assertEquals(2, notice(server.store, "校运会报名").getJSONObject("Recv").getInt("1001"));
		assertEquals("1001", reply.getString("RecvCode"));
		assertEquals("收到，已安排监考", reply.getString("Description"));
		// PicUrl is a comma-separated list. Each URL must download as non-empty bytes, proving the
		// upload was stored.
		String[] pics = reply.getString("PicUrl").split(",");
		assertEquals(2, pics.length);
		for (String pic : pics)
			assertTrue(pic, ChatTest.fetch(pic).length > 0);
		// After a successful send, the reply panel closes and the detail page shows again.
		idleUntil("reply panel closed", () -> main.findViewById(R.id.field_detail).isShown());

		// back to the category list: the unread count (task 38) leaves out the notice read (task 40)
		main.findViewById(R.id.btnBack_detail).performClick();
		main.findViewById(R.id.btnBack_list).performClick();
		// The badge is waited for until visible because the category list reloads after the two
		// back taps. 1 means only the unopened notice is still counted.
		idleUntil("unread count", () -> row(types, school).findViewById(R.id.newMsgCnt).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) row(types, school).findViewById(R.id.newMsgCnt)).getText().toString());
	}

	@Test
	public void alertsListPushedAlertsAndOpenWithoutReply() throws Exception {
		MainActivity main = login();
		openModule(main, "温馨提示");
		// Alert titles appear prefixed with their category in 【】, as in this seeded alert from the
		// store's starting data.
		Predicate<Object> seeded = o -> ((NoticeInfo) o).getTitle().equals("【考勤】 今日考勤提醒");
		idleUntil("alert list", () -> currentFragment(main) instanceof AlertFragment && ((ListView) main.findViewById(R.id.list)).getCount() > 0);
		ListView list = main.findViewById(R.id.list);
		// an alert the school sends now arrives by push (task 36) at the top of the list
		server.store.addNotice("1004", 0, 0, 10, "1001", 0, "图书馆闭馆", "今天下午图书馆闭馆。", "", "通知", null);
		Predicate<Object> pushed = o -> ((NoticeInfo) o).getTitle().equals("【通知】 图书馆闭馆");
		// The first data position comes just after the header views, so this checks that the
		// pushed alert lands at the top.
		idleUntil("pushed alert", () -> list.getItemAtPosition(list.getHeaderViewsCount()) != null
				&& pushed.test(list.getItemAtPosition(list.getHeaderViewsCount())));
		assertEquals("【通知】 图书馆闭馆", ((TextView) row(list, pushed).findViewById(R.id.noticeTitle)).getText().toString());
		row(list, seeded).findViewById(R.id.noticeLookAll).performClick();
		assertTrue(main.findViewById(R.id.field_detail).isShown());
		// The detail URL ends with the logged-in user's code as recvCode.
		assertTrue(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("&recvCode=1001"));
		// alerts ask for no reply
		assertFalse(main.findViewById(R.id.btnReply).isShown());
	}

	@Test
	public void loadMoreFetchesTheNextPageOnce() throws Exception {
		// Eleven notices of type 2, one per day from 10 to 20, so a full first page of 10 leaves
		// exactly one for the second page.
		for (int day = 10; day <= 20; day++)
			server.store.addNotice("1004", 2, 0, 10, "1001", 0, "教务安排" + day, "", "", null, "2026-11-" + day + " 08:00:00");
		MainActivity main = login();
		openModule(main, "通知公告");
		idleUntil("notice categories", () -> currentFragment(main) instanceof NoticeFragment
				&& ((ListView) main.findViewById(R.id.list_type)).getCount() >= 3);
		clickItem(main.findViewById(R.id.list_type), o -> "教务通知".equals(((NoticeTypeInfo) o).getCategoryName()));
		MyPullRefreshListView list = main.findViewById(R.id.list);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		// The wrapped adapter counts only data rows, not the pull-to-refresh header.
		idleUntil("first page", () -> rows.getWrappedAdapter().getCount() == 10);
		list.doLoadMore();
		idleUntil("second page", () -> rows.getWrappedAdapter().getCount() > 10);
		// The extra idle lets any repeated load-more request finish, so the count of 11 also
		// catches a page fetched twice.
		idle();
		assertEquals(11, rows.getWrappedAdapter().getCount());
		// The oldest notice, day 10, is at index 10, the only row on the second page, which shows
		// the list runs newest first.
		assertEquals("教务安排10", ((NoticeInfo) rows.getWrappedAdapter().getItem(10)).getTitle());
	}
}
