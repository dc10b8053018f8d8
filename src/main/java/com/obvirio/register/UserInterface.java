/*
 * Static helpers for the account screens: opening the login, personal and register activities,
 * writing the personal-data record, and showing the change-password and logout dialogs. The
 * change-password dialog stores its three input fields in static fields. checkModify reads those
 * fields, so it works only while that dialog is showing, and onDismiss clears them again. Both
 * dialogs change the mShowing field inherited by the dialog's runtime class through reflection.
 * Clearing it keeps the dialog open after a button click, and setting it back to true lets the
 * dialog close. Personal data and the isfirst preference are written through PersonalDataUtils and
 * the default SharedPreferences.
 */
package com.obvirio.register;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.activity.LoginActivity;
import com.obvirio.register.activity.ModifyAsyn;
import com.obvirio.register.activity.PersonalActivity;
import com.obvirio.register.activity.RegisterActivity;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.lang.reflect.Field;

public class UserInterface {

    /**
     * Reads old_pwd, new_pwd and new_pwd_confirm, which showDialog sets and onDismiss nulls, so
     * calling this when the dialog is not showing dereferences null. Each failure shows a toast
     * and returns false.
     */
    static boolean checkModify(Context context) {
        if (old_pwd.getText().toString().trim().length() == 0) {
            setToast(context, "请输入旧密码");
            return false;
        }
        // Checks run in order, so only the first failure is reported: empty old password, then
        // new-password format via Utils.checkPwd, then a mismatch with the confirmation. All
        // values are trimmed first, so "abcd" and "abcd " count as equal.
        if (!Utils.checkPwd(new_pwd.getText().toString().trim())) {
            setToast(context, "密码格式有误,请输入4~16位数字或字母");
            return false;
        } else if (!new_pwd.getText().toString().trim()
                .equals(new_pwd_confirm.getText().toString().trim())) {
            setToast(context, "两次输入密码不一致");
            return false;
        }
        return true;
    }

    /**
     * 退出登陆
     * 
     * @param context
     */
    public static void exitLogin(Context context, LoginCallBackInterface lcbi) {
        // Does not log out by itself; the record reset and the Logout callback run only if the
        // user confirms in the dialog.
        showExitDialog(context, lcbi);
    }

    /**
     * 跳转到登陆页面
     * 
     * @param context
     */
    public static void go2LoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * 跳转登陆后的个人信息页面
     * 
     * @param context
     */
    public static void go2PersonalActivity(Context context) {
        Intent intent = new Intent(context, PersonalActivity.class);
        context.startActivity(intent);
    }

    /**
     * 跳转到注册页面
     * 
     * @param context
     */
    public static void go2RegisterActivity(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    /**
     * 获取修改密码的页面
     * 
     * @param context
     */
    public static void gotoModifyPwd(Context context) {
        showDialog(context);
    }

    /**
     * 将保存的uid写入个人数据，并设置isfirst标记
     * 
     * @param context
     */
    public static void insertUid2DB(Context context) {
        // Reads the stored "uid" preference and writes a personal-data record with that uid in the
        // first and last positions, "0" in the third, and blanks elsewhere. This is the same shape
        // showExitDialog writes on logout.
        String uid = Utils.getDataFromPreferences(context,
                "uid");
        PersonalDataUtils.insertPersonalData(context, uid, "", "0", "", "", "",
                "", uid);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so a call to isFirst right after this returns true.
        editor.putBoolean("isfirst", true);
        editor.commit();
    }

    /**
     * 读取isfirst标记
     * 
     * @param context
     * @return
     */
    public static boolean isFirst(Context context) {
        // Returns false until insertUid2DB has stored the flag.
        boolean isFirst = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("isfirst", false);
        return isFirst;
    }

    static void openNetErrDialog(Context context) {
        // Shown when no network is available while a password change is attempted.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog
                .setTitle("提示")
                .setMessage("联网失败，请检查您的联网设置！")
                .setPositiveButton(
                        Utils.getResId(context, "string",
                                "btn_ok_txt"),
                        new DialogInterface.OnClickListener() {

                            // The listener does nothing; the button's own default handling closes
                            // the dialog.
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        });
        alertDialog.create().show();
    }

    private static void setToast(Context context, String tips) {
        Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
    }

    /**
     * These three fields exist only between showDialog and the dialog's dismissal. Each new
     * showDialog call replaces them, so two open change-password dialogs would share the latest
     * set.
     */
    static EditText new_pwd;

    static EditText old_pwd;

    private static EditText new_pwd_confirm;

    /**
     * Inflates the r_modify_pwd layout, binds the three fields and shows a dialog. The OK button
     * validates the input and, if valid and online, starts ModifyAsyn. The dialog stays open after
     * OK on a validation or network failure, because mShowing has been cleared.
     */
    private static void showDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(
                Utils.getResId(context, "layout", "r_modify_pwd"), null);
        old_pwd = (EditText) view.findViewById(Utils.getResId(context, "id",
                "modify_old_pwd"));
        new_pwd = (EditText) view.findViewById(Utils.getResId(context, "id",
                "modify_new_pwd"));
        new_pwd_confirm = (EditText) view.findViewById(Utils.getResId(context,
                "id", "modify_pwd_confirm"));
        new AlertDialog.Builder(context).setTitle("修改密码")
                .setView(view)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // Back sets mShowing to true first, so the dialog can close even when an
                        // earlier failed OK click left the flag false.
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            try {
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为true，使对话框可以正常关闭
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Returning false leaves the key to default handling, which performs the
                        // actual close.
                        return false;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    // Nulling the static fields here keeps the closed dialog's views from being
                    // held.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 对话框关闭后不再持有其输入框（及界面）
                        old_pwd = new_pwd = new_pwd_confirm = null;
                    }
                })
                .setPositiveButton(
                        Utils.getResId(context, "string",
                                "btn_ok_txt"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Clearing the flag first makes the click's automatic dismissal
                                // see the dialog as not showing, so the dialog stays open unless
                                // the flag is set back below.
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 将mShowing变量设为false，表示对话框已经关闭
                                    field.set(dialog, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // On a failed check, a toast is shown and the flag stays false, so
                                // the user can correct the input in the same dialog.
                                if (checkModify(context)) {
                                    String oldPwd = old_pwd.getText().toString()
                                            .trim();
                                    String newPwd = new_pwd.getText()
                                            .toString().trim();
                                    if (Utils.isNetAvailable(context)) {
                                        ConfigureManager cManager = new ConfigureManager(
                                                context);
                                        String version = cManager.getVersion();
                                        String deviceId = Utils
                                                .getDeviceId(context);
                                        String nettype = Utils
                                                .getNetType(context);
                                        String scode = cManager.getScode();
                                        String from = cManager.getFrom();
                                        String pcode = cManager.getPcode();
                                        // Both passwords are trimmed and then hashed with
                                        // Utils.getMD5Str, so only hashes go into the request
                                        // parameters.
                                        oldPwd = Utils.getMD5Str(oldPwd);
                                        String newPassword = Utils
                                                .getMD5Str(newPwd);
                                        // ModifyAsyn receives the values in exactly this
                                        // positional order, with the old hash before the new one.
                                        String[] modiParams = {version,
                                                deviceId, nettype, scode, from,
                                                pcode, oldPwd, newPassword};
                                        new ModifyAsyn(context)
                                                .execute(modiParams);
                                        // Only after the request has started is the flag set back
                                        // to true, so the dialog closes once this click finishes.
                                        try {
                                            Field field = dialog.getClass()
                                                    .getSuperclass()
                                                    .getDeclaredField(
                                                            "mShowing");
                                            field.setAccessible(true);
                                            // 设置mShowing值，欺骗android系统
                                            field.set(dialog, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // With no network, the error dialog is shown on top while
                                        // this dialog stays open, because the flag is still false.
                                        openNetErrDialog(context);
                                    }
                                }
                            }
                        })
                .setNegativeButton(Utils.getResId(context, "string",
                        "btn_cancel_txt"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Cancel sets the flag to true so the dialog closes even after a
                                // failed OK click had cleared it.
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 设置mShowing值，欺骗android系统
                                    field.set(dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create().show();
    }

    /**
     * Asks for confirmation; it only acts if the user presses OK. Back and Cancel restore
     * mShowing, so the dialog closes without any change.
     */
    private static void showExitDialog(final Context context,
            final LoginCallBackInterface lcbi) {
        new AlertDialog.Builder(context).setTitle("注销登录")
                .setMessage("您确定要注销登录吗?")
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            try {
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为true，使对话框可以正常关闭
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                })
                .setPositiveButton(
                        Utils.getResId(context, "string",
                                "btn_ok_txt"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The stored luid is kept, and the rest of the personal-data
                                // record is reset to blanks and "0", in the same shape
                                // insertUid2DB writes.
                                String uid = PersonalDataUtils
                                        .getPersonalData(context).luid;
                                PersonalDataUtils.insertPersonalData(context,
                                        uid, "", "0", "", "", "", "", uid);
                                // Sets the flag to true so the click's automatic dismissal closes
                                // the dialog.
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 设置mShowing值，欺骗android系统
                                    field.set(dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The callback is optional; a null lcbi still resets the record
                                // and shows the toast.
                                if (null != lcbi) {
                                    lcbi.Logout();
                                }
                                Toast.makeText(context, "已成功退出登陆",
                                        Toast.LENGTH_LONG).show();
                            }
                        })
                .setNegativeButton(Utils.getResId(context, "string",
                        "btn_cancel_txt"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 设置mShowing值，欺骗android系统
                                    field.set(dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).create().show();
    }

}
