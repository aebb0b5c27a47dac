/*
 * Single shared wrapper around the Testin crash agent. init configures the agent and registers
 * this object as its uncaught-exception callback. After that, uploadException reports caught
 * throwables and setUserInfo tags reports. init must run first, because uploadException and the
 * callback use the context it stores.
 */
package com.zalmerio.app;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.testin.agent.TestinAgent;
import com.testin.agent.TestinAgentConfig;
import com.testin.agent.TestinUncaughtExceptionHandler;

public class MyTestinCrashHelper implements
		TestinUncaughtExceptionHandler {
	private Context mContext;
	private static MyTestinCrashHelper INSTANCE = new MyTestinCrashHelper();
	
	private MyTestinCrashHelper() {
	}

	public static MyTestinCrashHelper getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String testinKey, String testinChannel) {
		mContext = context;

		// Reports are sent only over Wi-Fi, NDK crashes are not captured, and the agent's error
		// activity is enabled.
		TestinAgentConfig config = new TestinAgentConfig.Builder(context.getApplicationContext())
		.withAppKey(testinKey)
		.withAppChannel(testinChannel)
		.withUserInfo("")
		.withDebugModel(false)  				//调试模式
		.withErrorActivity(true)				//错误弹出式activity
		.withCollectNDKCrash(false)				//ndk崩溃捕捉
		.withOpenCrash(true)
		.withReportOnlyWifi(true)
		.withReportOnBack(true)
		.build();

		TestinAgent.init(config);
		TestinAgent.setTestinUncaughtExceptionHandler(this);
	}

	public void setUserInfo(String userInfo) {
		TestinAgent.setUserInfo(userInfo);
	}

	public void uploadException(Throwable e) {
		TestinAgent.uploadException(mContext, "MidSchTeachers", e);
	}

	@Override
	public void testinUncaughtException() {
		// The toast is shown from a new thread that prepares its own Looper, because Toast needs
		// one; Looper.loop then keeps that thread running.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(
						mContext,
						"很抱歉,程序出现异常,即将退出.",
						Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
	}
}
