/*
 * Turns a page's JavaScript alert and confirm calls into native dialogs and reports the user's
 * answer back to the page through the JsResult.
 */
package com.zalmerio.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that shows the page's JavaScript alert/confirm as dialogs.
 */
public class MyWebChromeClient extends WebChromeClient {
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// The dialog cannot be cancelled, so the user must press a button and the JsResult is
		// always resolved; an unresolved result would leave the page's script waiting.
		new AlertDialog.Builder(view.getContext()).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).show();
		// Returning true tells the WebView this client shows its own dialog, so the default one is
		// not shown.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		// OK makes the page's confirm() return true, and Cancel makes it return false.
		new AlertDialog.Builder(view.getContext()).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).show();
		return true;
	}
}
