/*
 * Receives purchase SDK callbacks and turns each finished init, billing or query into a Message
 * for the IAPHandler, with the status code in arg1 and, for billing and query, the SDK's result
 * map in obj. For billing and query a readable string is also built from the code and the map's
 * LeftDay, OrderId, Paycode and TradeID entries, but only printed to standard output. The download
 * and apply callbacks do nothing.
 */
package com.obvirio.epaper.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * IAPListener实现了OnPurchaseListener接口，包含了支付时所需要的回调函数
 * 用户需要实现这些函数，特别是onBillingFinish，在onBillingFinish中得到订购的结果，更新UI及数据
 */
public class IAPListener implements OnPurchaseListener {

    private IAPHandler iapHandler;
    private final String TAG = "IAPListener";
    private Activity context;

    public IAPListener(Context context, IAPHandler iapHandler) {
        // Cast to Activity, so passing any other Context throws ClassCastException.
        this.context = (Activity) context;
        this.iapHandler = iapHandler;
    }

    @Override
    public void onAfterApply() {

    }

    @Override
    public void onAfterDownload() {

    }

    @Override
    public void onBeforeApply() {

    }

    @Override
    public void onBeforeDownload() {

    }

    @Override
    public void onBillingFinish(int code, HashMap arg1) {
        Log.d(TAG, "billing finish, status code = " + code);
        String result = "订购结果：订购成功";
        // 10001 marks billing results; init uses 10000 and query 10002, so the handler can tell
        // them apart by what.
        Message msg = iapHandler.obtainMessage(10001);
        // Codes 102 and 104 get details appended; any other code is described through
        // Purchase.getReason.
        if ( code == 102 || code == 104) {
            //订购成功、正在订购返回项目中可能包含的key值
            if (arg1 != null) {
                String leftday = (String) arg1.get("LeftDay");
                // Each entry is appended only when present and not blank, e.g. LeftDay "30" adds
                // ",剩余时间 ： 30".
                if (leftday != null && leftday.trim().length() != 0) {
                    result = result + "," + "剩余时间 ： " + leftday;
                }
                String orderId = (String) arg1.get("OrderId");
                if (orderId != null && orderId.trim().length() != 0) {
                    result = result + "," + "OrderID ： " + orderId;
                }
                String paycode = (String) arg1.get("Paycode");
                if (paycode != null && paycode.trim().length() != 0) {
                    result = result + "," + "Paycode:" + paycode;
                }
                String tradeID = (String) arg1.get("TradeID");
                if (tradeID != null && tradeID.trim().length() != 0) {
                    result = result + "," + "tradeID:" +tradeID;
                }
            }
        } else {
            //进行鉴权失败处理，返回码，code
            result = "订购结果：" + Purchase.getReason(code);
        }
        System.out.println(result);
        msg.arg1 = code;
        msg.obj = arg1;
        msg.sendToTarget();
    }

    @Override
    public void onInitFinish(int code) {
        Log.d(TAG, "Init finish, status code = " + code);
        Message msg = iapHandler.obtainMessage(10000);
        //初始化结果返回码，错误码，code可以用Purchase的getReason()函数获取对应的描述 
        String result = "初始化结果：" + Purchase.getReason(code);
        // Init messages carry only the code; obj stays unset.
        msg.arg1 = code;
        msg.sendToTarget();
    }

    @Override
    public void onQueryFinish(int code, HashMap arg1) {
        Log.d(TAG, "license finish, status code = " + code);
        Message msg = iapHandler.obtainMessage(10002);
        String result = "查询成功,该商品已购买"; 
        // Only code 101 yields the purchased text; every other code gives a reason string.
        if ((code != 101)) {
            result = "查询结果：" + Purchase.getReason(code);
        }else{
            String leftday = (String) arg1.get("LeftDay");
            if(leftday!=null&&leftday.trim().length()!=0){      	
                result = result + "," + "剩余时间 ： "+leftday;}
            String orderId = (String) arg1.get("OrderId");
            if(orderId!=null&&orderId.trim().length()!=0){
                result = result + "," + "OrderID ： " + orderId;  	
            }
            String paycode = (String) arg1.get("Paycode");
            if(paycode!=null&&paycode.trim().length()!=0){
                result = result + "," +"Paycode:" + paycode;
            }
        }
        System.out.println(result);
        msg.arg1 = code;
        msg.obj = arg1;
        msg.sendToTarget();
    }

}
