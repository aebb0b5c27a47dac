/*
 * Keeps a MessageThread running in the background: onCreate starts one per service instance, and
 * the service cannot be bound.
 */
package com.zensaro.teachers.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 常驻服务: 运行 MessageThread, 保证 TaskService 一直在运行
 */
public class PushService extends Service {
	private Thread messageThread = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// MessageThread 只使用服务本身, 其余参数不用
		messageThread = new Thread(new MessageThread(null, null, this, null));
		messageThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has Android recreate the service after killing it, which runs onCreate
		// again and starts a fresh thread.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
