package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.media.MyImageUtils;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.models.NoticeTypeInfo;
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
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolStore;

/** Jobs 4 and 5: reading notices and alerts, opening one, replying with photos. */
public class NoticeTest extends AppTestBase {

	/** Taps the home grid item with that name. */
	static void openModule(MainActivity main, String name) {
		AdapterView<?> grid = main.findViewById(R.id.gridView);
		clickItem(grid, o -> name.equals(((FaXianInfo) o).getName()));
	}

	/** Taps the first row of a list whose item matches. */
	static void clickItem(AdapterView<?> list, Predicate<Object> which) {
		for (int i = 0; i < list.getCount(); i++) {
			if (which.test(list.getItemAtPosition(i))) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		fail("no such item in the list");
	}

	/** The row view the list's own adapter makes for the item that matches. */
	static View row(ListView list, Predicate<Object> which) {
		ListAdapter a = list.getAdapter();
		Adapter inner = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
		for (int i = 0; i < inner.getCount(); i++)
			if (which.test(inner.getItem(i)))
				return inner.getView(i, null, list);
		throw new AssertionError("no such row");
	}

	/** Picks a picture the way the picker does: the camera writes its file, or the gallery returns a file's Uri. */
	static void pickPicture(MainActivity main, View slot, boolean camera) throws Exception {
		slot.performClick();
		main.findViewById(camera ? R.id.btn_camera : R.id.btn_picture).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		File file = camera ? new File(MyImageUtils.imageUriFromCamera.getPath())
				: new File(main.getCacheDir(), "gallery" + System.nanoTime() + ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
	}

	static JSONObject notice(SchoolStore store, String title) {
		for (JSONObject n : store.notices)
			if (n.optString("Title").equals(title))
				return n;
		throw new AssertionError("no notice " + title);
	}

	@Test
	public void readMarkOpenAndReplyWithPhotos() throws Exception {
		MainActivity main = login();
		openModule(main, "通知公告");
		ListView types = main.findViewById(R.id.list_type);
		idleUntil("notice categories", () -> currentFragment(main) instanceof NoticeFragment && types.getCount() >= 3);
		Predicate<Object> school = o -> "学校通知".equals(((NoticeTypeInfo) o).getCategoryName());
		assertEquals("1", ((TextView) row(types, school).findViewById(R.id.newMsgCnt)).getText().toString());
		clickItem(types, school);

		ListView list = main.findViewById(R.id.list);
		Predicate<Object> exam = o -> ((NoticeInfo) o).getTitle().equals("期末考试安排");
		idleUntil("notice list", () -> main.findViewById(R.id.field_list).isShown() && list.getCount() > 0);
		// opening the notice marks it read (task 40) and shows its page with the reply button
		row(list, exam).findViewById(R.id.noticeLookAll).performClick();
		assertTrue(main.findViewById(R.id.field_detail).isShown() && main.findViewById(R.id.btnReply).isShown());
		main.findViewById(R.id.btnReply).performClick();

		main.findViewById(R.id.btnOK_reply).performClick();
		assertEquals("回复内容为空, 请先填写内容或者选择图片", ShadowToast.getTextOfLatestToast());
		pickPicture(main, main.findViewById(R.id.imageView1), true);
		pickPicture(main, main.findViewById(R.id.imageView2), true);
		pickPicture(main, main.findViewById(R.id.imageView3), false);
		assertEquals("附加图片：3/3", ((TextView) main.findViewById(R.id.addCount)).getText().toString());
		main.findViewById(R.id.deleteIcon1).performClick();
		assertEquals("附加图片：2/3", ((TextView) main.findViewById(R.id.addCount)).getText().toString());
		((EditText) main.findViewById(R.id.replyContent)).setText("收到，已安排监考");
		main.findViewById(R.id.btnOK_reply).performClick();

		JSONArray replies = notice(server.store, "期末考试安排").getJSONArray("Replies");
		idleUntil("reply stored", () -> replies.length() == 1);
		JSONObject reply = replies.getJSONObject(0);
		assertEquals("1001", reply.getString("RecvCode"));
		assertEquals("收到，已安排监考", reply.getString("Description"));
		String[] pics = reply.getString("PicUrl").split(",");
		assertEquals(2, pics.length);
		for (String pic : pics)
			assertTrue(pic, new java.net.URL(pic).openStream().read() >= 0);
		idleUntil("reply panel closed", () -> main.findViewById(R.id.field_detail).isShown());

		// back to the category list: its unread count comes from the read notice (task 38)
		main.findViewById(R.id.btnBack_detail).performClick();
		main.findViewById(R.id.btnBack_list).performClick();
		idleUntil("unread count", () -> !row(types, school).findViewById(R.id.newMsgCnt).isShown());
	}
}
