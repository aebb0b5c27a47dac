/*
 * Listens for connectivity broadcasts and reports network changes to a Handler as empty messages
 * whose what value is one of the NETWORK_TYPE codes. One shared instance holds the Handler. When a
 * broadcast finds no network, or a type other than mobile or Wi-Fi, it reports at once. With
 * mobile or Wi-Fi, it starts a background thread that pings a host until the host answers, and
 * only then reports. startDetect and stopDetect set the flag that lets that polling continue or
 * end it.
 */
package com.zalmerio.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyNetHelper extends BroadcastReceiver{
	private static final String TAG = ".MyNetHelper";
	private static final boolean DEBUG = false;
	private Handler msgHandler;
	private static volatile MyNetHelper myNetHelper;
	public static int NETWORK_TYPE_NONE = -1;
	public static int NETWORK_TYPE_MOBILE = 0;
	public static int NETWORK_TYPE_WIFI = 1;
	public static int NETWORK_TYPE_UNKONW = 3;

	private MyNetHelper(Handler msgHandler) {
		this.msgHandler = msgHandler;
	}

	/**
	 * Only the first call creates the instance, so the Handler passed by any later call is
	 * ignored.
	 */
	public static MyNetHelper getInstance(Handler msgHandler) {

		if (myNetHelper == null) {
			synchronized (MyNetHelper.class) {
				if (myNetHelper == null) {
					myNetHelper = new MyNetHelper(msgHandler);
				}
			}
		}
		return myNetHelper;

	}

	private boolean stopDetect = false;
	private boolean hasNetwork = false;

	public void startDetect() {
		stopDetect = false;
	}

	public void stopDetect() {
		stopDetect = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLogger.e(DEBUG, TAG, "网络状态改变");
		int networkType = getNetworkType(context);
		// Unknown types (3) count as no network here, as does none (-1); the message carries that
		// code.
		if(networkType != NETWORK_TYPE_MOBILE && networkType != NETWORK_TYPE_WIFI){
			hasNetwork = false;

			if (msgHandler != null) {
				msgHandler.sendEmptyMessage(networkType);
			}
			return;
		}

		hasNetwork = true;
		// 有网络状态, 开异步线程去进行网络联通性测试

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each broadcast with mobile or Wi-Fi starts its own thread. The thread exits when
				// it reports, when stopDetect is called, or when a later broadcast clears
				// hasNetwork.
				while (!stopDetect && hasNetwork) {
					// When the emulator flag is set, the ping is skipped and recovery is reported
					// at once; otherwise a failed ping waits two seconds before the next try.
					if (!APP_DATA.EMULATER && !ping(APP_DEFINE.PING_HOST)) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}else{
						// 网络状态恢复
						if(msgHandler != null){
							msgHandler.sendEmptyMessage(networkType);
						}
						break;
					}
				}
			}
		}).start();
	}

	public static boolean ping(String ip) {
		Process p = null;
		BufferedReader in = null;
		// Sends one echo request with a one-second deadline; only the process exit status decides
		// the outcome.
		String cmd = "/system/bin/ping -c 1 -w 1 " + ip;
		InputStream input = null;
		String result = null;
		try {
			MyLogger.d(DEBUG, TAG, "start ping:" + ip);
			p = Runtime.getRuntime().exec(cmd);
			input = p.getInputStream();
			in = new BufferedReader(new InputStreamReader(input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = null;
			// The output is drained before waitFor so the child cannot stall on a full pipe; the
			// text is only logged.
			while ((content = in.readLine()) != null) {
				stringBuffer.append(content);
			}

			MyLogger.d(DEBUG, TAG, "result content : " + stringBuffer.toString());
			int status = p.waitFor();
			if (status == 0) {
				// result only feeds the log line in finally, which runs before this return
				// completes.
				result = "success";
				return true;
			} else {
				result = "failed";
			}
		} catch (IOException e) {
			result = "IOException";
		} catch (InterruptedException e) {
			result = "InterruptedException";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
			if (p != null) {
				p.destroy();
			}
			MyLogger.d(DEBUG, TAG, "ping:" + ip + ",result=" + result);
		}
		return false;
	}
	public static int getNetworkType(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if(info != null && info.isAvailable()){
			int networkType = info.getType();
			// TODO 还有更多类型
			if(networkType == android.net.ConnectivityManager.TYPE_MOBILE){
				return NETWORK_TYPE_MOBILE;
			} else if(networkType == android.net.ConnectivityManager.TYPE_WIFI){
				return NETWORK_TYPE_WIFI;
			}
			return NETWORK_TYPE_UNKONW;
		}
		return NETWORK_TYPE_NONE;
	}
	
	/**
	 * Returns true for mobile, Wi-Fi and unknown types alike; only NETWORK_TYPE_NONE gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if(getNetworkType(context) == NETWORK_TYPE_NONE){
			return false;
		}else{
			return true;
		}
	}
}
