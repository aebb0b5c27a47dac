/*
 * Owns the ImageView's matrix. bindControler computes a fit-to-screen matrix and installs the
 * controller as the touch listener. Each gesture starts from savedMatrix, copied when a finger
 * goes down, and applies the total movement or pinch ratio since then, so changes do not add up
 * between move events. Taps go through a GestureDetector. The end of a drag or pinch reports
 * whether the matrix still equals the fit matrix.
 */
package com.zalmerio.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch-zoom and drag of a picture in an ImageView through its image matrix; the picture starts
 * fitted to the screen, a single tap and a double tap are reported to the callback.
 */
public class MyImageViewControler implements View.OnTouchListener {

	public interface MyImageViewControlerCallback {
		void onSingleClick(boolean changed);

		void onDoubleClick();

		void onMartixChange(boolean changed);
	}

	private final ImageView view;
	private final MyImageViewControlerCallback callback;
	private final Matrix matrix = new Matrix();
	private final Matrix fitMatrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float oldDist = 1f;
	/**
	 * Mode 2 starts only when two fingers are more than 10 px apart, which keeps the pinch ratio
	 * from dividing by a tiny distance.
	 */
	private int mode = 0; // 0 无, 1 拖动, 2 缩放
	private final GestureDetector detector;

	public static void bindControler(ImageView view, Bitmap bitmap, int screenW, int screenH, MyImageViewControlerCallback callback) {
		MyImageViewControler c = new MyImageViewControler(view, bitmap, screenW, screenH, callback);
		view.setOnTouchListener(c);
	}

	private MyImageViewControler(ImageView view, Bitmap bitmap, int screenW, int screenH, MyImageViewControlerCallback callback) {
		this.view = view;
		this.callback = callback;
		// 适应屏幕并居中
		float scale = Math.min(screenW / (float) bitmap.getWidth(), screenH / (float) bitmap.getHeight());
		// Example: a 2000x1000 bitmap on a 1080x1920 screen scales by min(0.54, 1.92) = 0.54,
		// giving 1080x540, shifted down (1920 - 540) / 2 = 690 px.
		fitMatrix.setScale(scale, scale);
		fitMatrix.postTranslate((screenW - bitmap.getWidth() * scale) / 2f, (screenH - bitmap.getHeight() * scale) / 2f);
		matrix.set(fitMatrix);
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageMatrix(matrix);
		detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (MyImageViewControler.this.callback != null)
					MyImageViewControler.this.callback.onSingleClick(isChanged());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (MyImageViewControler.this.callback != null)
					MyImageViewControler.this.callback.onDoubleClick();
				return true;
			}
		});
	}

	private boolean isChanged() {
		// Matrix.equals is exact, so any drag or zoom away from the fitted start, however small,
		// counts as changed.
		return !matrix.equals(fitMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event also goes to the detector, so taps are recognised alongside drag and zoom.
		detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = 2;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting a second finger also ends the gesture, so the remaining finger does not drag
		// until a new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			if (mode != 0 && callback != null)
				callback.onMartixChange(isChanged());
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: fingers 100 px apart at pointer down and 150 px now give a scale of
					// 1.5 about the midpoint saved then.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			view.setImageMatrix(matrix);
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent event) {
		// With fewer than two pointers the distance is 0, which the 10 px checks reject.
		if (event.getPointerCount() < 2)
			return 0;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
