/*
 * An index bar that draws the 27 letters in equal rows. A touch maps the finger's height to a row,
 * reports each newly reached letter to the listener, and shows it in the optional dialog text
 * view. The letter stays highlighted until the finger lifts. choose is the state shared between
 * touch handling and drawing.
 */
package com.zalmerio.ui.sortlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zensaro.teachers.R;

/**
 * 右侧字母索引条 A-Z #: 触摸时回调所在字母并在 dialog 中显示
 */
public class SideBar extends View {
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private OnTouchingLetterChangedListener listener;
	private TextView dialog;
	/**
	 * Index of the highlighted letter; -1 means none.
	 */
	private int choose = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView dialog) {
		this.dialog = dialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Example: a height of 540 gives rows of 20 pixels and text of at most 16, which is also
		// capped at 80% of the width.
		float h = getHeight() / (float) letters.length;
		paint.setTextSize(Math.min(h * 0.8f, width * 0.8f));
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.GRAY);
			float x = (width - paint.measureText(letters[i])) / 2;
			// The baseline sits at 80% of each row's height.
			canvas.drawText(letters[i], x, h * i + h * 0.8f, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Uses the same row mapping as drawing: y of 100 on a height of 540 gives row 5, "F".
		// Because the cast truncates toward zero, a finger slightly above the top also maps to row
		// 0.
		int c = (int) (event.getY() / getHeight() * letters.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundDrawable(null);
			choose = -1;
			if (dialog != null)
				dialog.setVisibility(View.INVISIBLE);
		} else {
			setBackgroundResource(R.drawable.sidebar_background);
			// Reports only when the row changes, so moving within one letter calls the listener
			// once.
			if (c != choose && c >= 0 && c < letters.length) {
				if (listener != null)
					listener.onTouchingLetterChanged(letters[c]);
				if (dialog != null) {
					dialog.setText(letters[c]);
					dialog.setVisibility(View.VISIBLE);
				}
				choose = c;
			}
		}
		invalidate();
		// Consuming every event, including ACTION_DOWN, keeps the move and up events coming to
		// this view.
		return true;
	}
}
