/*
 * Exercises device-facing flows of the teacher app: NFC card reads that reach the honour-send
 * screen, QR scanning through CaptureActivity with frames drawn by ZXing, and a pay screen.
 * loggedIn switches on the NFC feature and adapter in Robolectric shadows before MainActivity is
 * built, so the activity can register foreground dispatch. Tests feed intents back through the
 * controller's pause, newIntent and resume cycle, as the system would. Tags and camera frames are
 * made up in code. The pay test resets PayStandIn's result in a finally block so later tests start
 * from the unpaid default.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalmerio.pay.PayFragment;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zensaro.teachers.AppTestBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.CaptureActivity;
import com.zensaro.teachers.HonorFragment;
import com.zensaro.teachers.HonorSendFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.NFCActivity;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.TaskService;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import paystub.PayStandIn;

/** Jobs 20, 21 and 23: an NFC card, a QR code, paying. */
public class DeviceTest extends AppTestBase {

	/**
	 * Turns each pair of hex digits into one ID byte, for example "AB12" into 0xAB and 0x12. An
	 * odd final digit is dropped, and a non-hex pair throws NumberFormatException.
	 */
	static Tag tag(String hex) {
		byte[] id = new byte[hex.length() / 2];
		for (int i = 0; i < id.length; i++)
			id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// createMockTag is a hidden static method reached by reflection. With empty tech and
		// extras arrays, the tag carries only its ID.
		return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
				ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]),
				ClassParameter.from(long.class, 0L));
	}

	ActivityController<MainActivity> loggedIn() {
		// Both the feature and the enabled adapter must be in place before setup, since
		// NfcAdapter.getDefaultAdapter returns null on a device without the NFC feature.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		login(c.get());
		return c;
	}

	@Test
	public void cardOnTheRunningAppOpensHonourSendForItsStudent() throws Exception {
		ActivityController<MainActivity> c = loggedIn();
		MainActivity main = c.get();
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(main);
		assertEquals(main, shadowOf(nfc).getEnabledActivity());
		// the system sends the tag to the foreground-dispatch intent
		shadowOf(nfc).getIntent().send(app, 0, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag("04A1B2C5")));
		c.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
		idleUntil("honour send for 赵磊", () -> currentFragment(main) instanceof HonorSendFragment
				&& "赵磊".equals(((TextView) main.findViewById(R.id.targetName)).getText().toString()));
		assertTrue(main.findViewById(R.id.btnSend).isShown());
		assertFalse(main.findViewById(R.id.maskInvalidStudent).isShown());
		// back closes the card's screen and forgets the card, so the hub's send opens the class picker again
		main.findViewById(R.id.btn_back2).performClick();
		idleUntil("hub", () -> currentFragment(main) instanceof HonorFragment);
		// Leaving the screen stores an empty CardID rather than removing the key, so the lookup
		// gets "" and not the null default.
		assertEquals("", MyUtils.getSharedPreference(main).getString("CardID", null));
	}

	@Test
	public void unknownCardReadByNfcActivityIsShownAsInvalid() {
		ActivityController<MainActivity> c = loggedIn();
		MainActivity main = c.get();
		c.pause();
		// TaskService runs (the login started it)
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, TaskService.class);
		// The shadow's list of running services starts empty, so TaskService is reported as
		// running here to match the state a login leaves.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		Intent dispatch = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag("0499"));
		NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class, dispatch).setup().get();
		// NFCActivity finishes at once and hands the tag on through an intent to MainActivity
		// naming target fragment 54.
		assertTrue(nfc.isFinishing());
		Intent open = shadowOf(nfc).getNextStartedActivity();
		assertEquals(54, open.getIntExtra("TargetFragID", 0));
		c.newIntent(open).resume();
		idleUntil("invalid card", () -> currentFragment(main) instanceof HonorSendFragment
				&& main.findViewById(R.id.maskInvalidStudent).isShown());
		assertFalse(main.findViewById(R.id.btnSend).isShown());
	}

	/** A camera preview frame (NV21 luminance first) showing a QR code, or a blank one. */
	static byte[] frame(Camera.Size size, String text) throws Exception {
		// An NV21 frame has width times height luminance bytes followed by half as many chroma
		// bytes, for example 640×480 gives 460800 bytes. Filling everything with 255 makes a white
		// luminance plane.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(data, (byte) 255);
		if (text != null) {
			// The code is a square with sides equal to the frame height. It is written row by row,
			// using the frame width as the stride, into the first height columns.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y))
						data[y * size.width + x] = 0;
		}
		return data;
	}

	@Test
	public void scanModuleReadsAQrCodeFromTheCamera() throws Exception {
		MainActivity main = login();
		NoticeTest.openModule(main, "扫一扫");
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// The activity's open camera is read from its private field by reflection.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		ShadowCamera shadow = Shadow.extract(camera);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// a frame without a code: the camera is asked for the next one
		shadow.invokePreviewCallback(frame(size, null));
		// Clearing the callback lets the wait detect that the activity asked for another preview
		// frame after failing to decode.
		ReflectionHelpers.setField(shadow, "previewCallback", null);
		idleUntil("next frame asked", () -> ReflectionHelpers.getField(shadow, "previewCallback") != null);
		assertFalse(capture.isFinishing());
		shadow.invokePreviewCallback(frame(size, "XS-2026-0042"));
		idleUntil("code decoded", () -> capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("XS-2026-0042", shadowOf(capture).getResultIntent().getStringExtra("ScanCodeResult"));
		// the home screen that started the scan shows a text, and opens a web address in its page view
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		idle();
		assertEquals("XS-2026-0042", ShadowToast.getTextOfLatestToast());
		String page = server.baseUrl() + "web/school";
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("ScanCodeResult", page));
		idle();
		assertTrue(main.findViewById(R.id.field_webView).isShown());
		assertEquals(page, shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/**
	 * A PayFragment that sets its TAG and FRAG_ID 70 in onCreateView. onResume registers it in
	 * MainActivity's fragment list, so the back key reaches its onBackClick, and then fills the
	 * pay view with a subject, a body and an amount.
	 */
	public static class UniformPayFragment extends PayFragment implements IFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TAG = ".UniformPayFragment";
			FRAG_ID = 70;
			return inflater.inflate(R.layout.pay_fragment, container, false);
		}

		@Override
		public void onResume() {
			super.onResume();
			MainActivity.putToFragmentList(FRAG_ID, this);
			showPayView(getView(), "校服", "冬季校服一套", "120.00");
		}

		@Override
		public void onBackClick() {
			MainActivity.removeFragmentByName(TAG);
			Fragment fragment;
			// Style 1 leads back to MainFragment, and any other value, including the default 2, to
			// MainFragment_S2. A kept instance is reused before a new one is made.
			if (MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1) {
				fragment = MainActivity.getFragmentByName(".MainFragment");
				if (fragment == null) {
					fragment = new MainFragment();
				}
			} else {
				fragment = MainActivity.getFragmentByName(".MainFragment_S2");
				if (fragment == null) {
					fragment = new MainFragment_S2();
				}
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 2);
		}

		@Override
		public void refresh(int taskId, Object args) {
		}
	}

	/** The pay screen as the README's example shows it. */
	@Test
	public void payingIsRefusedUntilTheBillingSideSaysPaid() {
		MainActivity main = login();
		UniformPayFragment pay = new UniformPayFragment();
		MyUIHelper.changeFragment(main, pay, 0);
		idle();
		assertTrue(pay.getView().findViewById(R.id.btnAlipay).isShown() && pay.getView().findViewById(R.id.btnWebChat).isShown());
		pay.getView().findViewById(R.id.btnAlipay).performClick();
		// The unpaid default makes the first attempt fail. The recorded order quotes each field.
		idleUntil("alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("alipay:subject=\"校服\"&body=\"冬季校服一套\"&total_fee=\"120.00\"", PayStandIn.getLastOrder());
		try {
			PayStandIn.setResultForTest(PayStandIn.PAID);
			pay.getView().findViewById(R.id.btnWebChat).performClick();
			idleUntil("wechat answer", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
			// The second button's order is recorded with a "wechat:" prefix and an unquoted
			// total_fee at its end.
			assertTrue(PayStandIn.getLastOrder().startsWith("wechat:") && PayStandIn.getLastOrder().endsWith("total_fee=120.00"));
		} finally {
			// Resetting here keeps the paid result from leaking into other tests even when an
			// assertion fails.
			PayStandIn.setResultForTest(PayStandIn.UNPAID);
		}
		// the back key, as a user presses it, goes to this screen and takes it back to the home screen
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idleUntil("home screen", () -> currentFragment(main) instanceof MainFragment_S2 && main.findViewById(R.id.gridView).isShown());
	}
}
