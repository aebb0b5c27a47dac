package com.zensaro.teachers.jobs;

import static com.zensaro.teachers.jobs.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.ui.MyUIHelper;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.BaoXiuFragment;
import com.zensaro.teachers.BaoXiuListFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.QingJiaFragment;
import com.zensaro.teachers.QingJiaFragment_S2;
import com.zensaro.teachers.QingJiaListFragment;
import com.zensaro.teachers.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: leave requests (web and native) and repair requests, each with its list. */
public class RequestsTest extends AppTestBase {

	/** Opens a screen nothing in the app links to, the way the app switches screens. */
	private void openFromHome(MainActivity main, Fragment screen) {
		MainActivity.removeFragmentByName(".MainFragment_S2");
		MyUIHelper.changeFragment(main, screen, 0);
		idleUntil(screen.getClass().getSimpleName(), () -> currentFragment(main) == screen && screen.isResumed());
	}

	private static String lastUrl(MainActivity main) {
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void leaveModuleOpensTheSchoolsLeavePages() {
		MainActivity main = login();
		DiscoverTest.open((GridView) main.findViewById(R.id.gridView), "请假");
		idleUntil("leave pages", () -> currentFragment(main) instanceof QingJiaFragment_S2);
		assertEquals(APP_DEFINE.LEAVE_PAGE_PATH + "askforleave_student?school_code=S001&user_code=1001", lastUrl(main));
		main.findViewById(R.id.btnNew).performClick();
		assertEquals(APP_DEFINE.LEAVE_PAGE_PATH + "askforleave_student_add?school_code=S001&user_code=1001", lastUrl(main));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnNew).getVisibility());
		main.findViewById(R.id.btn_close).performClick();
		idleUntil("home", () -> currentFragment(main) instanceof MainFragment_S2);
	}

	@Test
	public void nativeLeaveRequestForAStudentIsSentAndListed() throws Exception {
		MainActivity main = login();
		openFromHome(main, new QingJiaFragment());
		main.findViewById(R.id.btn_send).performClick();
		assertEquals("请假人不能为空", ShadowToast.getTextOfLatestToast());

		// class, then student from the class's list
		ListView students = main.findViewById(R.id.sortlist);
		idleUntil("students of the first class", () -> students.getCount() == 2);
		long t = SystemClock.uptimeMillis();
		main.findViewById(R.id.qingjia_name).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.field_select).getVisibility());
		students.performItemClick(null, 0, 0);
		assertEquals("陈静", text(main, R.id.qingjia_name));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.field_select).getVisibility());
		// start date
		main.findViewById(R.id.qingjia_starttime).performClick();
		((DatePicker) main.findViewById(R.id.datePicker1)).updateDate(2026, 11, 21);
		main.findViewById(R.id.btn_ok).performClick();
		((EditText) main.findViewById(R.id.content)).setText("生病");
		main.findViewById(R.id.btn_send).performClick();
		idleUntil("sent", () -> server.store.leaves.size() == 1);
		JSONObject leave = server.store.leaves.get(0);
		assertEquals("陈静 七年级(1)班 生病 2节课 2026-12-21", leave.get("StudentName") + " " + leave.get("ClassName") + " "
				+ leave.get("Content") + " " + leave.get("AskLen") + " " + leave.get("StartTime"));
		idleUntil("done", () -> "操作完成".equals(ShadowToast.getTextOfLatestToast()));

		main.findViewById(R.id.btn_titleRight).performClick();
		idleUntil("leave list", () -> currentFragment(main) instanceof QingJiaListFragment
				&& ((ListView) main.findViewById(R.id.list1)).getChildCount() == 1);
		assertEquals("陈静", text(main, R.id.name));
		assertEquals("未处理", text(main, R.id.status));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to the form", () -> currentFragment(main) instanceof QingJiaFragment);
	}

	@Test
	public void repairRequestIsSentAndListed() {
		MainActivity main = login();
		openFromHome(main, new BaoXiuFragment());
		main.findViewById(R.id.btn_send).performClick();
		assertEquals("没有内容", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.content)).setText("灯损坏，地点：三楼办公室");
		main.findViewById(R.id.btn_send).performClick();
		idleUntil("done", () -> "操作完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("灯损坏，地点：三楼办公室", server.store.repairs.get(0).optString("Content"));

		main.findViewById(R.id.btn_titleRight).performClick();
		idleUntil("repair list", () -> currentFragment(main) instanceof BaoXiuListFragment
				&& ((ListView) main.findViewById(R.id.list1)).getChildCount() == 1);
		assertEquals("灯损坏，地点：三楼办公室", text(main, R.id.content));
		assertEquals("未处理", text(main, R.id.status));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to the form", () -> currentFragment(main) instanceof BaoXiuFragment);
	}
}
