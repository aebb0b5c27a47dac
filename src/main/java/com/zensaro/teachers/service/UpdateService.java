/*
 * Downloads an APK from the URL in the start intent to the given file on a worker thread and shows
 * per-percent progress in a custom notification. The worker calls install only when download
 * reports success, then stops the service either way. A download that throws leaves a failure
 * notice; one that ends short just skips the install.
 */
package com.zensaro.teachers.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本APK (apkURL -> apkSave), 通知栏显示进度, 完成后交给系统安装
 */
public class UpdateService extends Service {
	private static final boolean DEBUG = true;
	private static final String TAG = ".UpdateService";
	private static final int NOTIFY_ID = 3;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service; then nothing is downloaded.
		if (intent != null) {
			final String apkURL = intent.getStringExtra("apkURL");
			final String apkSave = intent.getStringExtra("apkSave");
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (download(apkURL, apkSave)) {
						install(apkSave);
					}
					// Runs after both success and failure, so the service ends after each attempt.
					stopSelf();
				}
			}).start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("deprecation")
	protected boolean download(String apkURL, String apkSave) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = "正在下载新版本";
		RemoteViews percentView = new RemoteViews(getPackageName(), R.layout.notification_progress);
		percentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
		percentView.setTextViewText(R.id.title, getString(R.string.app_name));
		percentView.setTextViewText(R.id.description, "正在下载新版本...");
		// The same Notification and RemoteViews are reused, so each notify under NOTIFY_ID
		// replaces the previous one instead of adding another.
		notification.contentView = percentView;
		try {
			MyLogger.d(DEBUG, TAG, "download " + apkURL + " -> " + apkSave);
			HttpURLConnection conn = (HttpURLConnection) new URL(apkURL).openConnection();
			// Content length is -1 when the server sends none; progress then stays at 0% and
			// completeness is not checked.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			File file = new File(apkSave);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int len, lastPercent = -1;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				done += len;
				// done is a long, so done * 100 cannot overflow: with total 4,000,000 and done
				// 1,000,000 the percent is 100,000,000 / 4,000,000 = 25.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				// The notification is pushed only when the whole percent changes, at most 101
				// times, not once per 8 KB chunk.
				if (percent != lastPercent) {
					lastPercent = percent;
					percentView.setProgressBar(R.id.progress, 100, percent, false);
					percentView.setTextViewText(R.id.percent, percent + "%");
					manager.notify(NOTIFY_ID, notification);
				}
			}
			out.close();
			in.close();
			manager.cancel(NOTIFY_ID);
			// True when the length was unknown or every announced byte arrived; a stream that ends
			// early returns false, so install is skipped.
			return total <= 0 || done == total;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			// Only this exception path leaves a notification showing, now reading as a failure.
			percentView.setTextViewText(R.id.description, "下载失败");
			manager.notify(NOTIFY_ID, notification);
		}
		return false;
	}

	// 交给系统安装; 记下APK位置, 新版本启动后删除
	protected void install(String apkSave) {
		try {
			// commit writes synchronously, so the path is stored before the installer starts.
			MyUtils.getSharedPreference(this).edit().putString("APKSave", apkSave).commit();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apkSave)), "application/vnd.android.package-archive");
			// A Service has no activity task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
