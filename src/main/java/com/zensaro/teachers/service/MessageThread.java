/*
 * Watchdog loop run on its own thread for PushService that keeps TaskService running.
 */
package com.zensaro.teachers.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.utils.Utils;

/**
 * 一个线程，用于监控服务
 * 定时检查并在需要的时候重新启动任务服务
 *
 */
public class MessageThread implements Runnable
{
	private boolean isGettingMsg = false;

	private PushService msgService = null;
	
	
	public MessageThread(Notification msgNotification, NotificationManager msgNotificationManager, PushService msgService, PendingIntent msgPendingIntent)
	{
		this.msgService = msgService;
	}

	@Override
	public void run()
	{
		isGettingMsg = true;
		while(isGettingMsg)
		{
			try
			{
				// Waits 90 milliseconds between checks; an interrupt is logged and the loop goes
				// on, because only isGettingMsg ends it.
				Thread.sleep(90L);
				
				// 定时检查服务是否启动
				if(!Utils.isServiceRunning(msgService, "com.zensaro.teachers.service.TaskService"))
				{
					// Starting the service from msgService's context relaunches TaskService
					// whenever the running-service check does not find it.
					msgService.startService(new Intent(msgService, TaskService.class));
				}
			}
			catch (InterruptedException ex)
			{
				MyExceptionHelper.printStackTrace(ex);
			}
			
		}
	}
}
