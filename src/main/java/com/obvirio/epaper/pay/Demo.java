/*
 * Activity that drives the purchase SDK: onCreate reads the saved paycode, sets app info and
 * initialises Purchase with an IAPListener that forwards results to an IAPHandler, then wires four
 * buttons to order, query, order with extra arguments and cache clearing. The paycode lives in the
 * static mPaycode and in SharedPreferences "data"; the options menu opens a dialog whose OK
 * listener, PaycodeSaveListener, writes the edited value to both. SDK calls must follow onCreate,
 * which sets purchase and mPaycode.
 */
package com.obvirio.epaper.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvirio.epaper.R;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * Demo的主Activity类。
 */
public class Demo extends Activity implements View.OnClickListener {

    private final String TAG = "Demo";
    private Button billButton;
    private Button billNextButton;
    private Button queryButton;
    private Button cleanButton;
    private Context context;
    /**
     * Package-visible so PaycodeSaveListener can read the edited text; set only when the menu
     * dialog is built.
     */
    EditText mPaycodeView;
    private IAPListener mListener;
    /**
     * Static and shared with PaycodeSaveListener and the static order; each SDK call takes its
     * paycode from here.
     */
    static String mPaycode;
    private ProgressDialog mProgressDialog;

    /**
     * Assigned from Purchase.getInstance in onCreate and null before that.
     */
    public static Purchase purchase;
    private static final String APPID = "YOUR_APP_ID";
    private static final String APPKEY = "YOUR_APP_KEY";
    private static final String PAYCODE = "Paycode";

    /**默认连续包月的代码*/
    private static final String LEASE_PAYCODE = "YOUR_PAYCODE";
    public static final int ITEM0 = Menu.FIRST;

    private DialogInterface.OnClickListener mOkListener = new PaycodeSaveListener(this);

    private void initShow(String info) {
        Toast.makeText(context, "初始化：" + info, Toast.LENGTH_LONG).show();
    }

    public static void order(Context context, OnPurchaseListener listener) {
        // An exception, including one from purchase still being null before onCreate, is only
        // printed.
        try {
            purchase.order(context, mPaycode, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 读取paycode
     */
    private String readPaycode() {
        SharedPreferences pre = getSharedPreferences("data", MODE_PRIVATE);
        // Falls back to LEASE_PAYCODE when nothing has been saved under PAYCODE.
        return pre.getString(PAYCODE, LEASE_PAYCODE);
    }
    
    /**
     * 保存paycode
     */
    final void savePaycode(String s) {
        SharedPreferences pre = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.putString(PAYCODE, s);
        // commit writes synchronously, so a readPaycode right after sees the new value.
        edit.commit();
    }
    
    private void showProgressDialog() {
    	// Creates the dialog only if none exists; after onCreate one always exists, so the message
    	// set there is kept.
    	if (mProgressDialog == null) {
    		mProgressDialog = new ProgressDialog(Demo.this);
    		mProgressDialog.setIndeterminate(true);
    		mProgressDialog.setMessage("请稍候.....");
    	}
    	// Skips show when already visible, so repeated calls do not stack dialogs.
    	if (!mProgressDialog.isShowing()) {
    		mProgressDialog.show();
    	}
    }
    
    /**
     * Public so other classes can hide the spinner; does nothing if it is not showing.
     */
    public void dismissProgressDialog() {
    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
    		mProgressDialog.dismiss();
    	}
    }
    
    /**
     * 前台主界面的事件监听
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.pay_for_odr:
            order(this, mListener);
            break;
        case R.id.pay_for_qry:
            try {
                purchase.query(context, mPaycode, mListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the query path shows the progress dialog; the order paths do not.
            showProgressDialog();
            break;
        case R.id.pay_for_the_bill_no:
            try {
                // Same paycode as the plain order, with ITEM0 and true as the extra arguments.
                purchase.order(context, mPaycode, ITEM0, true, mListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.clean_cache:
            try {
                purchase.clearCache(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_demo);
        setTitle(getResources().getString(R.string.app_name) + "(APPID:"+APPID+")");
        
        mProgressDialog = new ProgressDialog(Demo.this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("请稍候...");
		
        context = this;
        IAPHandler iapHandler = new IAPHandler(Demo.this);
        
        //初始化paycode
        mPaycode = readPaycode();
        // The listener gets the handler so SDK callbacks reach this activity as Messages.
        mListener = new IAPListener(Demo.this, iapHandler);
        purchase = Purchase.getInstance();
        
        // App info is set before init; both calls swallow exceptions, so a failure here shows only
        // in the log.
        try {
            //设置计费敏感信息APPID，APPKEY
            purchase.setAppInfo(APPID, APPKEY);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            //初始化计费
            purchase.init(context, mListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays up during initialisation until dismissProgressDialog is called.
        showProgressDialog();
        billButton = (Button) findViewById(R.id.pay_for_odr);
        queryButton = (Button) findViewById(R.id.pay_for_qry);
        cleanButton = (Button) findViewById(R.id.clean_cache);
        billNextButton= (Button) findViewById(R.id.pay_for_the_bill_no);
        billButton.setOnClickListener(this);
        queryButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        billNextButton.setOnClickListener(this);
    }
    
    /**
     * 创建菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, ITEM0, 0, "修改paycode");
        return true;
    }

    /**
     * 响应菜单按钮
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case ITEM0:
            LayoutInflater factory = getLayoutInflater();
            // The layout is inflated fresh each time and mPaycodeView points at its EditText,
            // prefilled with the stored paycode.
            View layout = factory.inflate(R.layout.pay_paycode_dialog, (ViewGroup) findViewById(R.id.dialog));
            mPaycodeView = (EditText) layout.findViewById(R.id.paycode);
            mPaycodeView.setText(readPaycode());
            new AlertDialog.Builder(Demo.this).setTitle("自定义布局").setView(layout)
                    .setPositiveButton("确定", mOkListener).setNegativeButton("取消", null).show();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showDialog(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        Drawable errorIcon = context.getResources().getDrawable(R.drawable.pay_error_icon);
        dialog.setIcon(errorIcon);
        // A null message becomes "Undefined error" so the dialog never has an empty body.
        if (msg == null)
            dialog.setMessage("Undefined error");
        else
            dialog.setMessage(msg);

        dialog.setPositiveButton("OK", new DismissListener(this));
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
}
