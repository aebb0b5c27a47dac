/*
 * Builds an order without quotes, joining subject and body with a space: "Pen", "Blue" and "1.00"
 * give body=Pen Blue&total_fee=1.00. It calls PayStandIn.pay with "wechat" on a new thread. The
 * toast is posted with runOnUiThread and reports success only when the status equals
 * PayStandIn.PAID.
 */
package com.zalmerio.pay.webchatpay;

import android.app.Activity;

import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;

import paystub.PayStandIn;

/**
 * 微信支付: 订单交给支付 SDK (后台线程), 在界面提示结果.
 */
public class MyWebChatPayHelper {
	private static final boolean DEBUG = true;
	private static final String TAG = ".MyWebChatPayHelper";
	private Activity activity;

	public MyWebChatPayHelper(Activity activity) {
		this.activity = activity;
	}

	public void pay(String subject, String body, String price) {
		final String order = "body=" + subject + " " + body + "&total_fee=" + price;
		new Thread(new Runnable() {
			public void run() {
				final String status = PayStandIn.pay("wechat", order);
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
