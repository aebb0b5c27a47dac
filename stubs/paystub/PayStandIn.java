package paystub;

/**
 * Stand-in for the payment SDKs (Alipay, WeChat Pay) that MyAlipayHelper and MyWebChatPayHelper
 * call; the SDKs can't be had here. A billing stand-in: it answers unpaid ("6001", cancelled);
 * only a test's own call to setResultForTest may set another answer (e.g. "9000", paid).
 */
public class PayStandIn {
	public static final String PAID = "9000";
	public static final String UNPAID = "6001";
	private static volatile String result = UNPAID;
	private static volatile String lastOrder = null;

	public static void setResultForTest(String status) {
		result = status;
	}

	public static String getLastOrder() {
		return lastOrder;
	}

	// 支付 (channel "alipay"/"wechat"), 返回结果状态码; 调用在后台线程
	public static String pay(String channel, String orderInfo) {
		// Unlike the real SDKs, no payment flow starts; the preset status simply returns.
		lastOrder = channel + ":" + orderInfo;
		return result;
	}
}
