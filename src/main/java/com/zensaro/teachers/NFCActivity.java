/*
 * Handles an NFC tag that launches the app. When the current intent carries a tag-, tech- or
 * NDEF-discovered action, it stores the tag's ID as the CardID preference. It then starts
 * TaskService if that service is not running, or otherwise opens MainActivity through
 * startProgram. startProgram proceeds only when login credentials and a user code are stored, and
 * init with type 0 reaches the same step. The activity registers itself with TaskService in
 * onCreate and removes itself by name before finishing.
 */
package com.zensaro.teachers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.zalmerio.base.MyLogger;
import com.zalmerio.hardware.nfc.MyNFCHelper;
import com.zalmerio.ui.activity.IActivity;
import com.zalmerio.utils.MyUtils;
import com.zalmerio.utils.Utils;
import com.zensaro.teachers.service.TaskService;

public class NFCActivity  extends Activity implements IActivity {
    private static final boolean DEBUG = false;
    private static final String TAG = ".NFCActivity";

    NfcAdapter nfcAdapter;                  //NFC管理

    protected MediaPlayer mediaPlayer = null;

    byte[] defaultKey = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    byte[] keyBuffer = new byte[6];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaskService.putToActivityList(this);

        MyLogger.d(DEBUG, TAG, "onCreate");

        setContentView(R.layout.activity_nfc);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MyLogger.d(DEBUG, TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyLogger.d(DEBUG, TAG, "onResume");

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only an NFC action goes further; any other launch just shows the layout.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            setIntent(getIntent());

            MyLogger.d(DEBUG, TAG, "onNewIntent by NFC, action="+ action);

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String tagID = MyNFCHelper.getTagID(tag);
            // commit writes the preference synchronously, so CardID is saved before the service or
            // MainActivity starts.
            MyUtils.getSharedPreference(this).edit().putString("CardID", tagID).commit();

            // The service is looked up by its fully qualified class name as a string, so moving or
            // renaming TaskService requires updating this text.
            if (!Utils.isServiceRunning(this, "com.zensaro.teachers.service.TaskService")) {
                Intent intent1 = new Intent();
                intent1.setClass(this, TaskService.class);
                startService(intent1);
            }
            else {
                startProgram();
            }
        }
    }

    private void startProgram() {
        SharedPreferences preference = MyUtils.getSharedPreference(this);
        String loginID = preference.getString("LoginID", "");
        String password = preference.getString("Password", "");
        // If LoginID or Password is blank, or UserCode is blank below, startProgram returns
        // without launching anything and this activity stays open.
        if (MyUtils.isBlank(loginID) || MyUtils.isBlank(password))
            return;

        String userCode = preference.getString("UserCode", "");
        if (MyUtils.isBlank(userCode))
            return;

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("TargetFragID", 54);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Removing the entry by name undoes the putToActivityList call made in onCreate before the
        // activity finishes.
        TaskService.removeActivityByName("NFCActivity");
        finish();
    }
    @Override
    public void init(int informationType, Object object) {
        // Any informationType other than 0 is ignored.
        if (informationType == 0) {
            startProgram();
        }
    }

    @Override
    public void refresh(int informationType, Object object) {
    }
}
