/*
 * Stand-in for the carrier billing SDK "mm.purchasesdk" (China Mobile MM), which cannot be had.
 * It is not the SDK and charges nothing: every order is answered UNPAID through the listener, as
 * the SDK answers a purchase that did not go through. Only a test's own call of
 * answerNextOrder(...) makes the next order answer otherwise (e.g. 102 = paid); nothing in the
 * app calls it. Only the members the app calls are here.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {
	/** init went through */
	public static final int INIT_OK = 100;
	/** query: the item was bought (IAPListener reads the map then) */
	public static final int QUERY_PAID = 101;
	/** order: paid */
	public static final int ORDER_OK = 102;
	/** query: not bought */
	public static final int QUERY_NOT_PAID = 103;
	/** order: the item was already bought */
	public static final int ORDER_ALREADY = 104;
	/** order: not paid; the stand-in's answer */
	public static final int UNPAID = 401;

	private static Purchase sInstance;

	private static int sNextCode = UNPAID;
	private static HashMap sNextMap;

	private String mAppId;
	private String mAppKey;

	private Purchase() {
	}

	public static synchronized Purchase getInstance() {
		if (sInstance == null) {
			sInstance = new Purchase();
		}
		return sInstance;
	}

	/**
	 * For tests only: the next order (one) is answered with this code and map instead of UNPAID.
	 */
	public static synchronized void answerNextOrder(int code, HashMap map) {
		sNextCode = code;
		sNextMap = map;
	}

	public void setAppInfo(String appId, String appKey) {
		mAppId = appId;
		mAppKey = appKey;
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(INIT_OK);
	}

	public void order(Context context, String paycode, int count, boolean next, OnPurchaseListener listener) {
		int code;
		HashMap map;
		synchronized (Purchase.class) {
			code = sNextCode;
			map = sNextMap;
			sNextCode = UNPAID;
			sNextMap = null;
		}
		listener.onBillingFinish(code, map);
	}

	public void order(Context context, String paycode, OnPurchaseListener listener) {
		order(context, paycode, 1, false, listener);
	}

	/**
	 * Every query is answered QUERY_NOT_PAID with a null map in this stub, even after an order was
	 * answered ORDER_OK, unlike the SDK, which reports a bought item as bought.
	 */
	public void query(Context context, String paycode, OnPurchaseListener listener) {
		listener.onQueryFinish(QUERY_NOT_PAID, null);
	}

	public void clearCache(Context context) {
	}

	public static String getReason(int code) {
		return code + " " + getDescription(code);
	}

	public static String getDescription(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case QUERY_PAID:
			return "已订购";
		case ORDER_OK:
			return "订购成功";
		case QUERY_NOT_PAID:
			return "未订购";
		case ORDER_ALREADY:
			return "已订购过";
		case UNPAID:
			return "未订购 [" + code + "]";
		default:
			return "计费失败 [" + code + "]";
		}
	}
}
