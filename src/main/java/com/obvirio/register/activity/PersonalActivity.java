/*
 * Shows the signed-in user's stored personal data, routes the user to the login, edit or
 * password-change screens, and offers logout. getData copies the stored record into string fields,
 * mapping null to "". initControl then looks up the views by resource name, binds click listeners
 * and writes those strings into the text views. The two always run as a pair: at creation, after a
 * returning result and after logout. A non-empty mobile is what this screen treats as being logged
 * in. Login detours use request codes 9998 and 1001, so that when LoginActivity answers 9998 the
 * action the user first chose is resumed.
 */
package com.obvirio.register.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvirio.epaper.util.Utils;
import com.obvirio.register.UserInterface;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.lang.reflect.Field;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {

	private TextView accountText, uidText, mobileText, emailText, sexText,
			birthdayText, addressText;

	private Button modify_personal_data, modify_password, personal_exit;

	private String mobile, uid, sex, birthday, address, email;

	/**
	 * Leaves every field non-null, so initControl can call sex.equals and setText without checks;
	 * with no stored record every field becomes "", which onClick reads as not logged in.
	 */
	private void getData() {
		PersonalData personal = PersonalDataUtils.getPersonalData(this);
		if (personal != null) {
			mobile = (personal.mobile == null ? "" : personal.mobile);
			uid = (personal.uid == null ? "" : personal.uid);
			email = (personal.email == null ? "" : personal.email);
			sex = (personal.sex == null ? "" : personal.sex);
			birthday = (personal.birthday == null ? "" : personal.birthday);
			address = (personal.address == null ? "" : personal.address);
		} else {
			mobile = "";
			uid = "";
			email = "";
			sex = "";
			birthday = "";
			address = "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout, like every view below, is resolved by name through Utils.getResId rather
		// than a generated resource constant.
		setContentView(Utils.getResId(this, "layout", "r_show_persondata"));
		// getData must run before initControl, because initControl writes these fields into the
		// views.
		getData();
		initControl();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login opened from the edit button (request 9998) and answered with 9998: reload, then
		// open the editor the user asked for, using request 1000 so its RESULT_OK reaches the last
		// branch.
		if (requestCode == 9998
				&& resultCode == 9998) {
			getData();
			initControl();
			Intent intent = new Intent(this, EditPersonalDataActivity.class);
			this.startActivityForResult(intent, 1000);
		} else if (requestCode == 1001
				&& resultCode == 9998) {
			getData();
			initControl();
			UserInterface.gotoModifyPwd(this);
		} else if (resultCode == RESULT_OK) {
			getData();
			initControl();
		}

	}

	@Override
	public void initControl() {
		accountText = (TextView) this.findViewById(Utils.getResId(this, "id",
				"show_personal_account"));
		uidText = (TextView) this.findViewById(Utils.getResId(this, "id",
				"show_personal_id"));
		mobileText = (TextView) this.findViewById(Utils.getResId(this, "id",
				"show_personal_mobile"));
		emailText = (TextView) this.findViewById(Utils.getResId(this, "id",
				"show_personal_email"));
		sexText = (TextView) this.findViewById(Utils.getResId(this, "id",
				"show_personal_sex"));
		birthdayText = (TextView) this.findViewById(Utils.getResId(this, "id",
				"show_personal_birthday"));
		addressText = (TextView) this.findViewById(Utils.getResId(this, "id",
				"show_personal_address"));
		modify_personal_data = (Button) this.findViewById(Utils.getResId(this,
				"id", "show_personal_modify_personal_data"));
		modify_personal_data.setOnClickListener(this);
		modify_password = (Button) this.findViewById(Utils.getResId(this, "id",
				"show_personal_modify_password"));
		modify_password.setOnClickListener(this);

		personal_exit = (Button) this.findViewById(Utils.getResId(this, "id",
				"personal_exit"));
		personal_exit.setOnClickListener(this);
		accountText.setText(mobile);
		uidText.setText(uid);
		mobileText.setText(mobile);
		emailText.setText(email);
		// sex is stored as a code: "0" displays the male label, "1" the female label, and anything
		// else, including "", leaves the row blank.
		if (sex.equals("0")) {
			sexText.setText("男");
		} else if (sex.equals("1")) {
			sexText.setText("女");
		} else {
			sexText.setText("");
		}
		birthdayText.setText(birthday);
		addressText.setText(address);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both edit buttons require a non-empty mobile; otherwise a login prompt is toasted and
		// LoginActivity is opened with the frompersonal extra, its request code telling
		// onActivityResult which action to resume.
		if (modify_personal_data.getId() == id) {
			if (mobile != null && !mobile.equals("")) {
				Intent intent = new Intent(this, EditPersonalDataActivity.class);
				this.startActivityForResult(intent, 1000);
			} else {
				setToast("请先登录");
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("frompersonal", true);
				this.startActivityForResult(intent,
						9998);
			}
		} else if (modify_password.getId() == id) {
			if (mobile != null && !mobile.equals("")) {
				UserInterface.gotoModifyPwd(this);
			} else {
				setToast("请先登录");
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("frompersonal", true);
				this.startActivityForResult(intent,
						1001);

			}
		} else if (id == personal_exit.getId()) {
			showDialog();
		}

	}

	/**
	 * Logout confirmation: the positive button wipes the stored session and refreshes the screen,
	 * the negative button only touches the dialog.
	 */
	private void showDialog() {
		new AlertDialog.Builder(this).setTitle("注销登录")
				.setMessage("您确定要注销登录吗?")
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// On the back key, sets the private mShowing field declared in the
						// dialog's superclass to true by reflection; returning false leaves the
						// key to default handling, and any reflection failure is only printed.
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							try {
								// 通过反射将mShowing设为true，使对话框能被关闭
								Field field = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return false;
					}
				})
				.setPositiveButton(
						Utils.getResId(PersonalActivity.this, "string",
								"btn_ok_txt"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Clears and deletes the stored personal data and marks the
								// session as logged out in two places, so the following getData
								// finds no record and every row is shown empty.
								PersonalDataUtils.clear(PersonalActivity.this);// 清除个人信息
								PersonalDataUtils.delete(PersonalActivity.this);//删除本地的个人信息
								LoginState.setLoginState(
										PersonalActivity.this, "1");// 设置登录返回状态为未登录
								Utils.saveData2Preferences(
										PersonalActivity.this,
										"islogin", "0");// 当前为注销登录，不处于登录状态

								getData();
								initControl();
							}

						})
				.setNegativeButton(
						Utils.getResId(PersonalActivity.this, "string",
								"btn_cancel_txt"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Sets the same superclass mShowing field to true by reflection; a
								// lookup failure is printed and otherwise ignored.
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 通过反射将mShowing设为true，使对话框能被关闭
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create().show();
	}

}
