/*
 * Counts down on ModifyPswActivity's request-code button. Each tick disables the button and shows
 * the seconds left in smaller text; finishing restores its label, text size and clickability.
 */
package com.obvirio.register.activity;

import android.os.CountDownTimer;

class TimeCount extends CountDownTimer {

    final ModifyPswActivity activity;

    public TimeCount(ModifyPswActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.btn_vertical.setText("获取验证码");
        activity.btn_vertical.setClickable(true);
        activity.btn_vertical.setEnabled(true);
        activity.btn_vertical.setTextSize(13);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        activity.btn_vertical.setEnabled(false);
        activity.btn_vertical.setClickable(false);
        // Integer division floors the seconds, so 59400 ms left shows 59.
        activity.btn_vertical.setText("再次获取验证码需" + millisUntilFinished / 1000 + "秒");
        activity.btn_vertical.setTextSize(9);
    }
}
