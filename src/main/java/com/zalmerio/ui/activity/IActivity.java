/*
 * Two task-ID-keyed entry points through which results are pushed into a screen.
 */
package com.zalmerio.ui.activity;

public interface IActivity {
	public abstract void init(int taskID, Object args);
	public abstract void refresh(int taskID, Object arg);
}
