/*
 * Declares back-press and tagged-refresh callbacks implemented by the fragment base classes.
 */
package com.zalmerio.ui.fragment;

/**
 * Fragment 通用操作接口
 */
public interface IFragment {
	void onBackClick();
	void refresh(int tag, Object data);
}
