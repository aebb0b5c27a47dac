/*
 * Robolectric tests that drive library classes the app does not call yet, each straight through
 * its public API: crash reporting through the default uncaught handler, Bluetooth scanning over
 * shadow bonded devices, pull-to-refresh on an expandable list, three picture-picker fragments
 * plus an activity that receives album results, and a sliding task. The shared helpers do the
 * setup: idleUntil pumps the main looper, has reads report files, pull builds touch gestures and
 * picker prepares the picker fragments. picker fills MyFragmentActivityBase's static fragment
 * registry, and tearDown empties it after every test. The crash test puts back the previous
 * default handler in a finally block.
 */
package com.zalmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.testin.agent.a.d;
import com.zalmerio.app.MyLogFileHelper;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.hardware.bluetooth.BluetoothDeviceModel;
import com.zalmerio.hardware.bluetooth.MyBluetoothHelper;
import com.zalmerio.ui.MyPullRefreshExListView;
import com.zalmerio.ui.MySlideView;
import com.zalmerio.ui.activity.MyActivityBase;
import com.zalmerio.ui.activity.MyFragmentActivityBase;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.ui.fragment.MyPictureSendFragmentBase;
import com.zalmerio.ui.fragment.PictureMultiSelectFragment;
import com.zalmerio.ui.fragment.PictureSelectFragment;
import com.zensaro.common.models.PictureInfo;
import com.zensaro.teachers.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 24 (the crash-report agent) and job 26: library parts the app does not call yet. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	@After
	public void tearDown() {
		// picker registers each picker fragment in a static list that outlives the test, so
		// clearing it here stops a fragment from one test being found by the next.
		MyFragmentActivityBase.removeAllFragment();
	}

	/**
	 * Polls the condition, draining the main looper and sleeping 10 ms between checks, and fails
	 * with "timed out" once 20 seconds of wall-clock time pass; the condition is tested first, so
	 * one that already holds returns without idling. The real sleep gives background threads
	 * (AsyncTask pools, file writers) time that idling the looper alone would not.
	 */
	static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void crashAgentKeepsCaughtAndUncaughtReportsAndWarnsTheUser() throws Exception {
		// Kept so the finally block can reinstall it whatever the handler under test does when it
		// is invoked directly below.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// the app's start initialised the agent (one per process: its first context keeps the reports; a new process has reported nothing)
		d agent = d.a((android.content.Context) null);
		// The report path is built from the Context read reflectively from the instance's d_2
		// field, so reports land in that context's files directory under testin/reports.log.
		File log = new File(((android.content.Context) ReflectionHelpers.getField(agent, "d_2")).getFilesDir(), "testin/reports.log");
		ReflectionHelpers.setField(agent, "e", false);
		try {
			// a caught exception goes to the agent as type 11
			MyExceptionHelper.printStackTrace(new IllegalStateException("lost connection"));
			// String.matches needs the whole line to match, so the line must start with the type
			// key and show the activity name before the message; the write happens off the test
			// thread, hence the polling.
			idleUntil(() -> has(log, "\\{\"type\":11,.*\"activity\":\"MidSchTeachers\".*lost connection.*"));
			// an uncaught one: the day's log file and the report (type 0) keep it before the user is told
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
			// Checked at once, without idling, so both this log write and the type 0 report below
			// must be done before uncaughtException returns; only the toast is waited for, because
			// it is posted to the looper.
			assertTrue(MyLogFileHelper.getLogContent(MyLogFileHelper.getLogFileList().get(0)).get(0).contains("RuntimeException: boom"));
			assertTrue(has(log, "\\{\"type\":0,.*boom.*"));
			idleUntil(() -> "很抱歉,程序出现异常,即将退出.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	/**
	 * True when any line of the file matches the regex in full; any read failure, including a file
	 * not yet created, gives false, so idleUntil keeps waiting instead of throwing.
	 */
	static boolean has(File f, String line) {
		try {
			return Files.readAllLines(f.toPath()).stream().anyMatch(l -> l.matches(line));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void bluetoothScanListsBondedDevicesOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// The adapter starts disabled so init goes through the path that asks the user and
		// switches Bluetooth on.
		shadowOf(bt).setEnabled(false);
		BluetoothDevice watch = bt.getRemoteDevice("00:11:22:33:44:55"), printer = bt.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(watch).setName("手表");
		shadowOf(printer).setName("打印机");
		shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(watch, printer)));
		MyBluetoothHelper helper = new MyBluetoothHelper();
		// off: the user is asked to turn it on and make it visible, and it is switched on
		assertTrue(helper.init(activity));
		// Both started intents are consumed with getNextStartedActivity and compared as a set, so
		// the order in which init starts them does not matter.
		assertEquals(new HashSet<>(Arrays.asList(BluetoothAdapter.ACTION_REQUEST_ENABLE, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)),
				new HashSet<>(Arrays.asList(shadowOf(activity).getNextStartedActivity().getAction(), shadowOf(activity).getNextStartedActivity().getAction())));
		assertTrue(bt.isEnabled());

		AtomicInteger updates = new AtomicInteger();
		// The callback counts only messages whose what is 2 and returns true (the count after
		// incrementing is always above 0), so it consumes them.
		Handler handler = new Handler(Looper.getMainLooper(), m -> m.what == 2 && updates.incrementAndGet() > 0);
		helper.startScan(handler);
		assertTrue(bt.isDiscovering());
		// Stopping and then starting again checks that stopScan really ends discovery and that a
		// second scan can follow the first.
		helper.stopScan(handler);
		assertFalse(bt.isDiscovering());
		helper.startScan(handler);
		// Runs the work posted during the scan, which fills the device list from the bonded
		// devices.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (BluetoothDeviceModel d : helper.getDevList())
			names.add(d.getDevName());
		// Sorting removes the HashSet's order; by UTF-16 code unit the watch's name (first char
		// U+624B) comes before the printer's (U+6253), which fixes the expected list.
		Collections.sort(names);
		// An exact two-name list also shows that the two startScan calls did not add either bonded
		// device twice.
		assertEquals(Arrays.asList("手表", "打印机"), names);
		assertTrue(updates.get() >= 2);
	}

	@Test
	public void pullingTheExpandableListDownFarEnoughRefreshes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyPullRefreshExListView list = new MyPullRefreshExListView(activity);
		list.setAdapter(new SimpleExpandableListAdapter(activity, Arrays.asList(Collections.singletonMap("n", "七年级")),
				android.R.layout.simple_expandable_list_item_1, new String[] { "n" }, new int[] { android.R.id.text1 },
				Arrays.asList(Arrays.asList(Collections.singletonMap("n", "刘洋"))), android.R.layout.simple_list_item_1,
				new String[] { "n" }, new int[] { android.R.id.text1 }));
		activity.setContentView(list);
		AtomicInteger refreshes = new AtomicInteger();
		list.setOnRefreshListener(refreshes::incrementAndGet);
		// The header is read reflectively because the list gives no accessor; its negative top
		// padding hides it, so minus that padding is its height h.
		View head = ReflectionHelpers.getField(list, "headView");
		TextView tips = head.findViewById(R.id.text);
		int h = -head.getPaddingTop();
		assertTrue(h > 0);
		// a short pull springs back
		pull(list, 10, 20, 10 + h);
		assertEquals(0, refreshes.get());
		assertEquals(-h, head.getPaddingTop());
		// pulled past three header heights and let go: refresh, header shown until complete
		pull(list, 10, 20, 10 + 3 * h + 30);
		assertEquals(1, refreshes.get());
		assertEquals("正在获取...", tips.getText().toString());
		// Top padding 0 keeps the whole header visible while the refresh runs.
		assertEquals(0, head.getPaddingTop());
		list.onRefreshComplete();
		assertEquals(-h, head.getPaddingTop());
	}

	/**
	 * Sends one gesture: ACTION_DOWN at the first y, ACTION_MOVE at each later y and ACTION_UP at
	 * the last, all at x 50 with event times 0, 1, 2 and so on, so the moves arrive in order; a
	 * single y gives a down and an up at the same point.
	 */
	static void pull(View v, int... ys) {
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++)
			v.onTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		v.onTouchEvent(MotionEvent.obtain(0, ys.length, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
	}

	/** The three picture pickers, each on the honour-send layout (three slots, camera/album popup). */
	public static class Single extends PictureSelectFragment {
		{
			// The list must exist before picker runs, since picker adds the three slots to it;
			// Multi sets none here, so picker fills the list its superclass holds.
			imageList = new ArrayList<PictureInfo>();
		}

		/**
		 * Each picker delegates to picker, so all three are tested on the same layout and slot
		 * count.
		 */
		public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
			return picker(this, i, c);
		}
	}

	public static class Multi extends PictureMultiSelectFragment {
		public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
			return picker(this, i, c);
		}
	}

	public static class Send extends MyPictureSendFragmentBase {
		{
			imageList = new ArrayList<PictureInfo>();
		}

		public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
			return picker(this, i, c);
		}
	}

	/**
	 * Writes 900 into the fragment's FRAG_ID and registers it under that same id as the only
	 * fragment. It then adds three empty PictureInfo entries, one per slot, which gives the 0/3
	 * count the test starts from. The view is inflated without attaching, because the fragment
	 * manager adds it to the container.
	 */
	static View picker(MyFragmentBase f, LayoutInflater i, ViewGroup c) {
		ReflectionHelpers.setField(f, "FRAG_ID", 900);
		MyFragmentActivityBase.removeAllFragment();
		MyFragmentActivityBase.putToFragmentList(900, f);
		List<PictureInfo> list = ReflectionHelpers.getField(f, "imageList");
		for (int n = 0; n < 3; n++)
			list.add(new PictureInfo());
		return i.inflate(R.layout.honor_fragment_send, c, false);
	}

	@Test
	public void eachPickerTakesAPictureFromTheAlbumAndDropsIt() throws Exception {
		for (MyFragmentBase f : new MyFragmentBase[] { new Single(), new Multi(), new Send() }) {
			MyFragmentActivityBase activity = Robolectric.buildActivity(MyFragmentActivityBase.class).setup().get();
			// The commit only runs when the looper is idled, and getView stays null until then.
			activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
			shadowOf(Looper.getMainLooper()).idle();
			View v = f.getView();
			TextView count = v.findViewById(R.id.addCount);
			assertEquals("附加图片：0/3", count.getText().toString());
			v.findViewById(R.id.imageView1).performClick();
			assertEquals(View.VISIBLE, v.findViewById(R.id.panel_popup_mask).getVisibility());
			v.findViewById(R.id.btn_picture).performClick();
			// The fragment's class name is the failure message, so a failure names which of the
			// three pickers broke.
			assertNotNull(f.getClass().getSimpleName(), shadowOf(activity).peekNextStartedActivityForResult());
			Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
			// nanoTime makes the file name unique for each pass of the loop, and the file is a
			// real 8x8 PNG, so the picker gets a decodable image.
			File file = new File(activity.getCacheDir(), "album" + System.nanoTime() + ".png");
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
			// The result goes to the activity; the count can only change if the activity passes it
			// on to the fragment that asked.
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			assertEquals(f.getClass().getSimpleName(), "附加图片：1/3", count.getText().toString());
			assertEquals(View.VISIBLE, v.findViewById(R.id.deleteIcon1).getVisibility());
			// Deleting the only picture must bring the count back to 0/3.
			v.findViewById(R.id.deleteIcon1).performClick();
			assertEquals("附加图片：0/3", count.getText().toString());
		}
		// an activity on MyActivityBase gets the album's picture as task 4
		Picking activity = Robolectric.buildActivity(Picking.class).setup().get();
		// The request code 5002 comes back as the map's "Type" entry, next to the picked Uri under
		// "Data", delivered through refresh as task 4.
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 5002);
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(5002, activity.picked.get("Type"));
		assertEquals(picture, activity.picked.get("Data"));
	}

	public static class Picking extends MyActivityBase {
		Map<?, ?> picked;

		@Override
		public void refresh(int taskID, Object arg) {
			// Only task 4's argument is kept; refresh calls for other tasks leave picked as it
			// was.
			if (taskID == 4)
				picked = (Map<?, ?>) arg;
		}
	}

	@Test
	public void slideViewMovesTheWholeDistanceInSteps() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The menu starts with leftMargin 0 in a 200x200 RelativeLayout; both cases reuse it, so
		// the second starts at -100, where the first leaves it.
		RelativeLayout root = new RelativeLayout(activity), menu = new RelativeLayout(activity);
		root.addView(menu, new RelativeLayout.LayoutParams(200, 200));
		activity.setContentView(root);
		for (int[] move : new int[][] { { 100, -30, -100 }, { 100, 40, 0 } }) {
			MySlideView slide = new MySlideView(menu);
			// Each case is {first argument, step, expected leftMargin}: -30 steps end on -100 even
			// though 30 does not divide 100, and +40 steps from -100 end on 0, so the last step is
			// cut to the remaining distance.
			slide.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, move[0], move[1]);
			// The task runs on the thread pool; idling the looper delivers its progress and
			// completion callbacks on the main thread until it reports FINISHED.
			idleUntil(() -> slide.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(move[2], ((RelativeLayout.LayoutParams) menu.getLayoutParams()).leftMargin);
		}
	}
}
