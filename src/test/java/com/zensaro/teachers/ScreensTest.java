/*
 * Drives every listed fragment through MainActivity's fragment switch and builds every listed
 * activity, failing when a screen is not the current fragment, has no view, is not resumed, or
 * prints a stack trace from the test step. Before each fragment, the preferences it reads are
 * stored so it loads with the data it expects. Each activity is then built under the Style given
 * in its row and torn down again. Every screen is opened through open, which captures System.err
 * while the step and its queued work run.
 */
package com.zensaro.teachers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.zalmerio.media.video.MyVideoActivity;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.DataMgr;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.common.ui.*;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.service.TaskService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens every layout-inflating fragment in MainActivity's container and every activity once. */
public class ScreensTest extends AppTestBase {
	/** Fragment, then the preference its callers store before switching to it (style-1 screens: Style 1). */
	private static final Object[][] FRAGMENTS = { { AboutFragment.class }, { AlertFragment.class },
			{ ChatDetailFragment.class, "CurChatInfo", chat(10, "GR01", "语文组", 0, 0) },
			{ ChatDetailFragment_Class.class, "CurChatInfo", chat(11, "C701", "七年级(1)班", 1, 0) },
			{ ChatDetailFragment_Parent.class, "CurChatInfo", chat(2, "13900070101", "刘洋的爸爸", 0, 1) },
			{ ChatDetailFragment_Student.class, "CurChatInfo", chat(7, "S70101", "刘洋", 1, 0) },
			{ ChatDetailFragment_Teacher.class, "CurChatInfo", chat(1, "1002", "李强", 0, 0) },
			{ ChatListFragment.class }, { FaXianFragment.class }, { FuWuFragment.class, "Style", 1 }, { JiFenFragment.class },
			{ NoticeFragment.class }, { PasswordChangeFragment.class }, { PersonalFragment.class, "Style", 1 },
			{ SettingFragment.class },
			{ WebViewFragment.class, "CurWebView", "{\"StartFrom\":6,\"Title\":\"学校简介\",\"URL\":\"about:blank\"}" },
			{ ContactsFragment.class }, { BaoXiuFragment.class }, { BaoXiuListFragment.class },
			{ DuanXinSendStudentFragment.class }, { DuanXinSendTeacherFragment.class }, { DuanXinWebFragment.class },
			{ HonorFragment.class }, { ExChangeListFragment.class, "CurModelParams", ":Honor:ExChangeList" },
			{ HonorClassFragment.class, "CurModelParams", ":Honor:HonorList_Class" },
			{ HonorPersonalFragment.class, "CurModelParams", ":Honor:HonorList_Personal" },
			{ HonorRankFragment.class, "CurModelParams", ":Honor:Rank" },
			{ HonorSendFragment.class, "CurModelParams", ":Honor:SendTeacherClass" },
			{ HonorSendListFragment.class, "CurModelParams", ":Honor:SendHonorHistory" },
			{ MainFragment.class, "Style", 1 }, { MainFragment_S2.class }, { NoticeSendFragment.class },
			{ NoticeSendListFragment.class }, { QingJiaFragment.class }, { QingJiaFragment_S2.class },
			{ QingJiaListFragment.class }, { WoDeFragment.class, "Style", 1 } };
	/** Activity and the Style preference it starts under. */
	private static final Object[][] ACTIVITIES = { { GuidePageActivity.class, 2 }, { NFCActivity.class, 2 },
			{ MyVideoActivity.class, 2 }, { CaptureActivity.class, 2 }, { WelcomeActivity.class, 2 },
			{ WelcomeActivity.class, 1 }, { MainActivity.class, 1 }, { MainActivity.class, 2 } };

	/**
	 * Builds the CurChatInfo JSON that a chat screen reads; for example, chat(1, "1002", …, 0, 0)
	 * gives ChatUserType 1 with ChatStudent 0 and ChatParent 0. StartFrom 3, an empty head-image
	 * URL and an empty target array are the same in every row.
	 */
	private static String chat(int type, String code, String name, int student, int parent) {
		return "{\"StartFrom\":3,\"ChatUserCode\":\"" + code + "\",\"ChatUserName\":\"" + name + "\",\"ChatUserType\":"
				+ type + ",\"ChatUserHeadImageUrl\":\"\",\"SendUserName\":\"王丽\",\"ChatStudent\":" + student
				+ ",\"ChatParent\":" + parent + ",\"TargetUserArray\":\"\"}";
	}

	@SuppressWarnings("unchecked")
	@Test
	public void everyScreenInflatesAndResumes() throws Exception {
		MainActivity main = login();
		SharedPreferences pref = MyUtils.getSharedPreference(main);
		List<FaXianInfo> honours = (List<FaXianInfo>) DataMgr.getInstance(null).HonorGetModelList().get("List");
		for (Object[] row : FRAGMENTS) {
			// Style is reset to 2 on every row, so only rows that store Style themselves run in
			// style 1.
			SharedPreferences.Editor edit = pref.edit().putInt("Style", 2);
			// One-element rows store nothing; rows with more elements always hold a key and a
			// value, and an Integer value becomes an int preference.
			if (row.length > 1 && row[2] instanceof Integer) {
				edit.putInt((String) row[1], (Integer) row[2]);
			} else if (row.length > 1) {
				String value = (String) row[2];
				// For CurModelParams rows the table holds a URL suffix such as ":Honor:Rank", and
				// the matching honour module's own ModelParams replace it. If nothing matches, the
				// suffix itself is stored; if several match, the last one wins.
				for (FaXianInfo item : honours) {
					if (item.getTargetUrl().endsWith(value)) {
						value = item.getModelParams();
					}
				}
				edit.putString((String) row[1], value);
			}
			// commit writes synchronously, so the values are in place before the fragment reads
			// them.
			edit.commit();
			// Every listed fragment needs a public no-argument constructor; a fresh instance per
			// row lets assertSame check that this very object became current.
			Fragment fragment = (Fragment) ((Class<?>) row[0]).getConstructor().newInstance();
			// as the callers do: the screen being left leaves the registry first
			MainActivity.removeFragmentByName(((MyFragmentBase) currentFragment(main)).getFragTag());
			// The step's name is the simple class name, which is printed before the step runs and
			// used in failure messages.
			open(((Class<?>) row[0]).getSimpleName(), () -> MyUIHelper.changeFragment(main, fragment, 1));
			assertSame(fragment, currentFragment(main));
			assertNotNull(fragment.getView());
			assertTrue(fragment.isResumed());
		}
		for (Object[] row : ACTIVITIES) {
			// Style is stored before the activity is built, so its setup runs under that style.
			pref.edit().putInt("Style", (Integer) row[1]).commit();
			// Every activity gets the same two extras; the URL points at the server's seeded clip.
			Intent intent = new Intent(app, (Class<?>) row[0]).putExtra("FileName", "课堂.mp4")
					.putExtra("Url", server.baseUrl() + "Content/seed/class.mp4");
			// The lambda can only capture effectively final locals, so the controller is handed
			// back through a one-element array.
			ActivityController<?>[] c = new ActivityController<?>[1];
			open(((Class<?>) row[0]).getSimpleName() + " style " + row[1],
					() -> c[0] = Robolectric.buildActivity((Class<Activity>) row[0], intent).setup());
			Activity activity = (Activity) c[0].get();
			// Something must have been inflated into the content view.
			assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
			if (activity instanceof MainActivity) {
				// Style 1 must land on MainFragment and style 2 on MainFragment_S2;
				// row[1].equals(1) compares the boxed Integer.
				assertSame(row[1].equals(1) ? MainFragment.class : MainFragment_S2.class,
						currentFragment((MainActivity) activity).getClass());
			}
			// Closing runs through open as well, so a trace printed while pausing, stopping or
			// destroying also fails the test.
			open(((Class<?>) row[0]).getSimpleName() + " closed", () -> c[0].pause().stop().destroy());
		}
	}

	/** Runs the step and the tasks it queues; fails on a stack trace the app printed on the main thread. */
	private void open(String screen, Runnable step) {
		System.out.println("screen: " + screen);
		// The real stream is kept so it can be restored; the replacement auto-flushes into trace,
		// so everything printed during the step is captured.
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		try {
			step.run();
			// The wait needs both conditions: the main looper must be idle, and no thread may be
			// inside run of a nested TaskService class, because background tasks can post new work
			// back to the main thread.
			idleUntil(screen + "'s tasks", () -> shadowOf(Looper.getMainLooper()).isIdle()
					&& Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s).anyMatch(
							f -> f.getClassName().startsWith(TaskService.class.getName() + "$") && f.getMethodName().equals("run"))));
		} finally {
			// In finally, so stderr is restored and the captured text is replayed even when the
			// step or the wait throws.
			System.setErr(err);
			err.print(trace);
		}
		// A trace fails the test only if it passes through this open method, which means it was
		// printed on the call stack of the step; traces printed from other threads never contain
		// it.
		assertFalse(screen + " threw:\n" + trace,
				trace.toString().contains(ScreensTest.class.getName() + ".open"));
	}
}
