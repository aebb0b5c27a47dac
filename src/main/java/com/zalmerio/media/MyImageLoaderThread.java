/*
 * Singleton loader. getT returns a cached bitmap directly; otherwise it returns null and queues a
 * download on a pool of three threads. Requests for the same cache file share one download, their
 * callbacks collected in loading and all called when it ends. A downloaded file that will not
 * decode is deleted, so the next request downloads it again.
 */
package com.zalmerio.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalmerio.base.MyLogger;
import com.zalmerio.utils.MyFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures: from the cache file at once if it exists, else downloads the url to the cache
 * file on a background thread and reports through ImageLoadCallback (off the UI thread).
 */
public class MyImageLoaderThread {
	private static final boolean DEBUG = true;
	private static final String TAG = ".MyImageLoaderThread";

	public interface ImageLoadCallback {
		void onImageLoaded(String url, Bitmap bitmap, boolean isInCache);

		void onImageLoadError(String error);
	}

	private static MyImageLoaderThread instance = null;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	// 正在下载的缓存文件 -> 等待结果的回调
	private final Map<String, List<ImageLoadCallback>> loading = new HashMap<String, List<ImageLoadCallback>>();

	/**
	 * The context is not used. synchronized keeps two threads that arrive together from creating
	 * two instances.
	 */
	public static synchronized MyImageLoaderThread getInstance(Context context) {
		if (instance == null)
			instance = new MyImageLoaderThread();
		return instance;
	}

	public Bitmap getT(final String url, final int maxW, final int maxH, final ImageLoadCallback cb, final String cacheFile) {
		// A cache file that exists but fails to decode falls through to a fresh download rather
		// than returning null.
		if (cacheFile != null && new File(cacheFile).exists()) {
			Bitmap bmp = MyPictureHelper.getPicFromLocal(cacheFile, maxW, maxH);
			if (bmp != null)
				return bmp;
		}
		synchronized (loading) {
			List<ImageLoadCallback> waiting = loading.get(cacheFile);
			// A download for this file is already running, so cb joins its list and gets the same
			// result; no second task is started.
			if (waiting != null) {
				waiting.add(cb);
				return null;
			}
			waiting = new ArrayList<ImageLoadCallback>();
			waiting.add(cb);
			loading.put(cacheFile, waiting);
		}
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				String error = null;
				try {
					if (!MyFileHelper.downloadFile(url, cacheFile))
						throw new Exception("download fail");
					bmp = MyPictureHelper.getPicFromLocal(cacheFile, maxW, maxH);
					if (bmp == null) {
						MyFileHelper.deleteFile(cacheFile);
						throw new Exception("decode fail");
					}
				} catch (Exception e) {
					MyLogger.d(DEBUG, TAG, "load " + url + " fail: " + e);
					error = "" + e.getMessage();
				}
				List<ImageLoadCallback> waiting;
				synchronized (loading) {
					// The entry is removed under the lock before the callbacks run. A request that
					// arrives after this point therefore starts a new download instead of joining
					// a finished list.
					waiting = loading.remove(cacheFile);
				}
				for (ImageLoadCallback c : waiting) {
					if (c == null)
						continue;
					if (bmp != null)
						c.onImageLoaded(url, bmp, false);
					else
						c.onImageLoadError(error);
				}
			}
		});
		return null;
	}
}
