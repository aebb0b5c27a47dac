/*
 * Shared base for the session tests. Two Robolectric shadows make services behave as Android does
 * for an app targeting SDK 19. Helpers type text, check visibility, wait for a toast, confirm the
 * latest dialog, and follow the app through its restart after logout. relaunch expects the app to
 * have finished MainActivity; it stops the services named in the base's services map, then steps
 * through WelcomeActivity to a new MainActivity showing the login panel.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WelcomeActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/** What the start, login, settings and background tests share: the login panel, toasts, dialogs and the app's restart. */
@Config(shadows = { SessionTestBase.LegacyServiceIntents.class, SessionTestBase.ForegroundIdZero.class })
abstract class SessionTestBase extends AppTestBase {

	/**
	 * Android refuses implicit service intents only for apps targeting Lollipop or later (older ones get a warning);
	 * Robolectric refuses them always. The app targets 19 and stops its services by action.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class LegacyServiceIntents extends ShadowContextImpl {
		/**
		 * Robolectric's check runs only when there is no application yet or the app targets
		 * Lollipop or later; otherwise implicit service intents pass unchecked.
		 */
		@Override
		protected void validateServiceIntent(Intent service) {
			Application app = RuntimeEnvironment.getApplication();
			if (app == null || app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
				super.validateServiceIntent(service);
		}
	}

	/** Android's startForeground with id 0 makes no foreground notice (TaskService passes 0); Robolectric posts one under id 0. */
	@Implements(Service.class)
	public static class ForegroundIdZero extends ShadowService {
		@Override
		@Implementation
		protected void startForeground(int id, Notification notification) throws Exception {
			// Id 0 is dropped, so no notification is posted and the service is not marked
			// foreground.
			if (id != 0)
				super.startForeground(id, notification);
		}
	}

	static void type(MainActivity main, int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	static boolean shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps a button and waits for the toast that answers it. */
	void tapForToast(MainActivity main, int id, String toast) {
		// Resetting first keeps an earlier toast from satisfying the wait. The wait accepts any
		// toast, and the assert then fails if it is not the expected text.
		ShadowToast.reset();
		main.findViewById(id).performClick();
		idleUntil(toast, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work started by the positive button finish before the test goes on.
		idle();
	}

	/** After the app logged out: Android stops the services the app named, then the launcher it opened runs to the login panel. */
	MainActivity relaunch(MainActivity main) {
		idleUntil("MainActivity closed", main::isFinishing);
		Intent stop;
		// Each stopped-service intent is matched by its action against the services map. Matches
		// are removed and get onDestroy, as Android would do; actions not in the map are skipped.
		while ((stop = shadowOf(app).getNextStoppedService()) != null) {
			Service service = services.remove(stop.getAction());
			if (service != null)
				service.onDestroy();
		}
		WelcomeActivity welcome = nextActivity(main, WelcomeActivity.class);
		// The splash screen finishes itself before the next MainActivity is taken.
		idleUntil("splash", welcome::isFinishing);
		MainActivity next = nextActivity(welcome, MainActivity.class);
		idle();
		// Only a relaunch that lands on the login panel counts as logged out.
		assertTrue(shown(next, R.id.panel_login));
		return next;
	}
}
