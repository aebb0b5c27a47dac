/*
 * Looks through the system's list of running services for one whose class name matches exactly.
 */
package com.zalmerio.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Utils {

	/**
	 * True when a service of the given full class name runs in this device.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 200 services are checked, and on newer Android versions the list holds
		// only this app's own services.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
		if (list == null) return false;
		for (ActivityManager.RunningServiceInfo info : list) {
			if (info.service != null && className.equals(info.service.getClassName())) return true;
		}
		return false;
	}
}
