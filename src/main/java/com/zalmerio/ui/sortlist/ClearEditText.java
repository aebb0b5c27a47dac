/*
 * An EditText with a clear icon on the right. A text watcher shows the icon only while there is
 * text, and a touch released over the icon's area empties the field. Emptying the field fires the
 * same watcher, which then hides the icon.
 */
package com.zalmerio.ui.sortlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zensaro.teachers.R;

/**
 * 带清除按钮的输入框: 有内容时右侧显示清除图标, 点击清空
 */
public class ClearEditText extends EditText {
	private Drawable clearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A right drawable set in the layout is kept as the icon; otherwise the default resource
		// is used.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null)
			clearDrawable = getResources().getDrawable(R.drawable.contacts_search_cancel);
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set here.
		// Without an intrinsic width, the icon becomes a square the size of the text.
		int size = clearDrawable.getIntrinsicWidth() > 0 ? clearDrawable.getIntrinsicWidth() : (int) getTextSize();
		clearDrawable.setBounds(0, 0, size, size);
		setClearIconVisible(length() > 0);
		addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setClearIconVisible(s.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
			setText("");
		}
		// The event still reaches EditText, so cursor placement and focus keep working.
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], visible ? clearDrawable : null, d[3]);
	}
}
