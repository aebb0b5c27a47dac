/*
 * Builds an order of quoted values: subject "Pen", body "Blue" and price "1.00" give
 * subject="Pen"&body="Blue"&total_fee="1.00". It calls PayStandIn.pay with "alipay" on a new
 * thread, so the call does not run on the UI thread. The toast is posted back with runOnUiThread
 * and reports success only when the status equals PayStandIn.PAID.
 */
package com.zalmerio.pay.alipay;

import android.app.Activity;

import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;

import paystub.PayStandIn;

/**
 * 支付宝支付: 订单交给支付 SDK (后台线程), 在界面提示结果.
 */
public class MyAlipayHelper {
	private static final boolean DEBUG = true;
	private static final String TAG = ".MyAlipayHelper";
	private Activity activity;

	public MyAlipayHelper(Activity activity) {
		this.activity = activity;
	}

	public void pay(String subject, String body, String price) {
		final String order = "subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + price + "\"";
		new Thread(new Runnable() {
			public void run() {
				final String status = PayStandIn.pay("alipay", order);
				MyLogger.d(DEBUG, TAG, "pay " + order + " resultStatus=" + status);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						MyUIHelper.showShortToast(activity, PayStandIn.PAID.equals(status) ? "支付成功" : "支付失败");
					}
				});
			}
		}).start();
	}
}
