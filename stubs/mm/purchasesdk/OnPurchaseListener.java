/*
 * Stand-in for the carrier billing SDK "mm.purchasesdk" (China Mobile MM), which cannot be had.
 * Not the SDK: only the callback interface with the methods the app's IAPListener implements.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {

	void onBeforeApply();

	void onAfterApply();

	void onBeforeDownload();

	void onAfterDownload();

	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap arg1);

	void onQueryFinish(int code, HashMap arg1);
}
