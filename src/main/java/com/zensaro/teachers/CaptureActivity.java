/*
 * Scans a code with the camera. Preview frames are requested one at a time and handed from the
 * camera callback to a background HandlerThread, where ZXing decodes them. Each outcome is posted
 * to resultHandler on the main thread. A failure asks for the next one-shot frame, so frames never
 * queue up. A success plays a beep, returns the text and finishes. The camera and decode thread
 * are created in onResume and released in onPause, and surfaceCreated starts the preview once the
 * surface exists.
 */
package com.zensaro.teachers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;

/**
 * 扫描二维码: 解码相机预览帧, 成功后返回 extra "ScanCodeResult" (RESULT_OK).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final boolean DEBUG = true;
	private static final String TAG = ".CaptureActivity";

	private Camera camera = null;
	private HandlerThread decodeThread = null;
	private Handler decodeHandler = null;
	/**
	 * Used only on the decode thread. reset after every attempt clears the state that
	 * decodeWithState keeps between calls.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	// 解码结果 (主线程)
	private final Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success the beep plays only if MediaPlayer.create returned a player. Failure
			// re-arms the callback only while camera is non-null, so no frame is requested after
			// onPause has released it.
			if (msg.what == R.id.decode_succeeded) {
				MyLogger.d(DEBUG, TAG, "decode succeeded: " + msg.obj);
				MediaPlayer player = MediaPlayer.create(CaptureActivity.this, R.raw.beep);
				if (player != null)
					player.start();
				setResult(RESULT_OK, new Intent().putExtra("ScanCodeResult", (String) msg.obj));
				finish();
			} else if (msg.what == R.id.decode_failed && camera != null) {
				// 继续解码下一帧
				camera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Bound to the decode thread's looper, so decode runs off the main thread. Messages carry
		// the frame in obj and its width and height in arg1 and arg2.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode)
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		try {
			camera = Camera.open();
			// Rotates only the on-screen preview to portrait; the frame bytes given to
			// onPreviewFrame keep the camera's own orientation.
			camera.setDisplayOrientation(90);
			// Only one frame is requested here; every later request comes from resultHandler after
			// a failed decode.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			camera = null;
			MyUIHelper.showShortToast(this, "无法打开相机");
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, and camera is then set to
			// null so resultHandler's failure branch cannot re-arm a released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		decodeThread.quit();
		// Drops a queued failure message so no re-arm is tried after the pause.
		resultHandler.removeMessages(R.id.decode_failed);
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				// If Camera.open failed in onResume, camera is null and no preview starts.
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// 预览帧交给解码线程
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The preview size is read on every frame because the luminance source needs the exact
		// width and height of the byte array.
		Camera.Size size = cam.getParameters().getPreviewSize();
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	// 解码线程: 用预览帧的亮度 (Y) 平面解码
	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			// The crop rectangle covers the whole frame (0, 0, width, height) and the last
			// argument turns off horizontal mirroring. An exception means no readable code in this
			// frame, so text stays null and a failure message is sent.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (Exception e) {
			// 本帧没有可识别的码
		} finally {
			reader.reset();
		}
		if (text != null)
			resultHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		else
			resultHandler.sendEmptyMessage(R.id.decode_failed);
	}
}
