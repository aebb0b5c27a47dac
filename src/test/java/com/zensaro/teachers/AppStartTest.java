/*
 * Drives the app's start from the launcher through the guide to the home screen, then saves a
 * picture of that screen. Each screen is reached by waiting for the previous activity to finish
 * and then opening the intent it started, through AppTestBase's nextActivity. The guide is paged
 * to its last page and swiped left, and that swipe is what must finish it. The home grid's item
 * names must include the two modules checked. The decor view is then drawn, under native graphics
 * mode, into a bitmap written as a PNG.
 */
package com.zensaro.teachers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launcher, update check, first-run guide, login as the seeded teacher, home screen.
 * Run alone with `mvn test -Dtest=AppStartTest`; it saves target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

	@Test
	public void startReachesHomeWithTheSchoolsModules() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("screen: WelcomeActivity");
		// Waits for the welcome activity to finish on its own, with the started services and the
		// main looper kept running.
		idleUntil("update check", () -> welcome.isFinishing());
		GuidePageActivity guide = nextActivity(welcome, GuidePageActivity.class);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
		// The pager jumps page by page to the last one, without animation.
		for (int i = 1; i < pages.getAdapter().getCount(); i++) {
			pages.setCurrentItem(i, false);
		}
		// a swipe on the last page
		long t = android.os.SystemClock.uptimeMillis();
		int y = pages.getHeight() / 2;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int x = 280; x >= 100; x -= 20) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y, 0));
		System.out.println("pager w=" + pages.getWidth() + " cur=" + pages.getCurrentItem() + " n=" + pages.getAdapter().getCount());
		idleUntil("guide's last page", () -> guide.isFinishing());
		MainActivity main = login(nextActivity(guide, MainActivity.class));

		GridView grid = (GridView) main.findViewById(R.id.gridView);
		StringBuilder names = new StringBuilder();
		// Only the grid's laid-out children are read, so modules outside the visible area are not
		// counted.
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.append(((TextView) grid.getChildAt(i).findViewById(R.id.itemName)).getText()).append(' ');
		}
		System.out.println("home modules: " + names);
		assertTrue(names.toString(), names.indexOf("光荣榜") >= 0 && names.indexOf("扫一扫") >= 0);

		View root = main.getWindow().getDecorView();
		// The bitmap is sized to the decor view's laid-out size. Native graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory the tests run in.
		File png = new File("target/home.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("home screen saved to " + png.getAbsolutePath());
	}
}
