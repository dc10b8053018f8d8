/*
 * Receives the purchase SDK's result messages and moves the purchase flow on. Every message first
 * hides the activity's progress dialog; what selects the operation and arg1 carries the SDK result
 * code. An order result stores the trade and order ids on the activity. On code 102 or 104 it also
 * sends the payment feedback and records the paid issue in PaperShelfManager. Every other outcome
 * is shown in a dialog built from the SDK description.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Message;

import com.obvirio.epaper.cache.PayInfo;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.pay.IAPHandler;

import java.util.HashMap;

import mm.purchasesdk.Purchase;

public class PayHandler extends IAPHandler {
    
    final SubMagazineInfoActivity activity;
    
    public PayHandler(SubMagazineInfoActivity activity, Activity context) {
        super(context); 
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        String eventResult = "";
        String title = "";

        int what = msg.what;
        Integer result = msg.arg1;

        activity.hideProgressDialog();

        switch (what) {
            // 订购商品
            case 10001:
                if (msg.obj == null) {

                }
                else {
                    // The ids are cleared only when a result map arrives, so a message with no obj
                    // keeps the ids of the previous order.
                    activity.transid = "";
                    activity.waresid = "";
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    HashMap<String, String> map = (HashMap) msg.obj;
                    // A map with fewer than three entries leaves both ids empty for the feedback
                    // sent below.
                    if (map != null && map.size() >= 3)
                    {
                        String transid = map.get("TradeID");
                        String waresid = map.get("OrderId");
                        
                        activity.transid = transid;
                        activity.waresid = waresid;
                    }
                }
                title = "商品购买";
                if (result == 102 || result == 104) {
                    // retryTime is reset after the feedback task is started; the task reads it
                    // only in onPostExecute, after its network call.
                    activity.payFeedback("0");
                    activity.retryTime = 0;
                    // paiditem is the issue last tapped in MagContentBtnOnClickListener; the
                    // PayInfo marks it as paid so that a later tap finds it through queryPayInfo.
                    if(activity.paiditem != null) {
                        PayInfo payInfo = new PayInfo();
                        payInfo.setUuid(activity.paiditem.uuid);
                        payInfo.setMsgId(activity.paiditem.getId());
                        payInfo.setIsPay(true);
                        activity.mPaperShelfManager.addPayInfo(payInfo);
                    }
                }
                else {
                    // The activity's getDescription strips the numeric code from the SDK text
                    // before it is shown.
                    eventResult = activity.getDescription(result);
                    showDialog(title, eventResult);
                    Log.e(Purchase.getReason(result));
                }
                break;
            // 查询订购
            case 10002:
                title = "查询结果：";
                // Only 101 is treated as the purchase being found; every other code is shown as
                // the query's failure reason.
                if (result != 101) {
                    eventResult = Purchase.getDescription(result);
                    showDialog(title, eventResult);
                    Log.e(Purchase.getReason(result));
                }
                else {
                    eventResult = Purchase.getDescription(result);
                    showDialog("查询成功,该商品已购买", eventResult);
                }
                break;
            // 退订
            case 10003:
                showDialog("已购商品退订", Purchase.getDescription(result));
                break;
            default:
                break;
        }

    }

}
