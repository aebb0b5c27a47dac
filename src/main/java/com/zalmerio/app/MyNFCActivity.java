/*
 * Activity base that, when the device has NFC turned on, routes scanned tags to itself while in
 * the foreground and saves each tag's ID to shared preferences. onCreate decides whether NFC is
 * used by setting nfcAdapter. onResume and onPause turn foreground dispatch and NDEF push on and
 * off only when it is set, and onNewIntent handles each tag. If NFC is missing or off at creation,
 * the adapter stays null and the activity runs without NFC until it is recreated.
 */
package com.zalmerio.app;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.hardware.nfc.MyNFCHelper;
import com.zalmerio.ui.activity.MyFragmentActivityBase;
import com.zalmerio.utils.MyUtils;

import java.util.Locale;

/**
 * NFC识别
 */
public class MyNFCActivity extends MyFragmentActivityBase {
	private boolean DEBUG = false;
	private String TAG = ".MyNFCActivity";

	byte[] defaultKeyBuffer = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }; // placeholder

	byte[] defaultMifareKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }; // placeholder
	
	// NFC
	protected NfcAdapter nfcAdapter = null;
	protected PendingIntent mPendingIntent = null;
	protected IntentFilter[] mFilters = null;

	protected String[][] techListsArray;
	
	protected String[][] mTechLists = new String[][] { new String[] { NfcA.class.getName() }, new String[] { MifareClassic.class.getName() }
	};
	
	protected NdefMessage mNdefPushMessage;

	// 1.获取默认的NFC控制器
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NfcAdapter _nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (_nfcAdapter != null && _nfcAdapter.isEnabled()) {
			nfcAdapter = _nfcAdapter;
			// The pending intent relaunches this same class with SINGLE_TOP, so a scanned tag
			// reaches the running instance through onNewIntent instead of starting a new one.
			mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0); 
			
			NdefRecord[] arrayOfNdefRecord = { MyNFCHelper.newTextRecord(
					"Message from NFC Reader :-)", Locale.CHINA, true) };
			mNdefPushMessage = new NdefMessage(arrayOfNdefRecord);
		}
	}

	// 2.在onResume()函数中启动对Tag标签的监听
	@Override
	protected void onResume() {
		super.onResume();

		if (nfcAdapter != null) {
			// With null filters and tech lists, every discovered tag is dispatched to this
			// activity while it is in the foreground.
			nfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
			nfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
		}
	}

	// 3.当Activity失去焦点时停止对Tag标签的监听
	@Override
	protected void onPause() {
		super.onPause();

		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
			nfcAdapter.disableForegroundNdefPush(this);
		}
	}

	// 4.得到tag信息，处理Tag数据
	@SuppressLint("InlinedApi")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		try {
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				// setIntent makes later getIntent calls return this tag intent; the tag ID from
				// MyNFCHelper then overwrites any earlier value stored under "CardID", and
				// failures are logged and ignored.
				setIntent(intent);
				MyLogger.d(DEBUG, TAG, "onNewIntent by NFC, action=" + action);
				Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				String tagID = MyNFCHelper.getTagID(tag);
				MyUtils.getSharedPreference(this).edit().putString("CardID", tagID).commit();
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

}
