/*
 * Shows the user's stored personal data for editing and uploads the changes. onCreate loads the
 * saved record through receiveData before initControl fills the views, so the fields open with
 * stored values. Tapping the birthday field opens a DatePickerDialog, and its listener writes the
 * chosen date back through updateDisplay. Tapping OK runs checkData, which copies email and
 * address from the views into fields, then builds a positional string array and hands it to
 * UpOnDataAsy. That task also reads this screen's views and its uid, mobile and sex fields
 * directly, so those members must stay visible within the package.
 */
package com.obvirio.register.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.util.Calendar;

/**
 * 个人资料修改界面
 */
public class EditPersonalDataActivity extends BaseActivity implements View.OnClickListener {

	String mobile;

	String uid;

	EditText more_email;

	/**
	 * Sent as the seventh request value, at index 6; UpOnDataAsy posts it under the "ut" key.
	 */
	private static final String CHPD = "0";

	private TextView more_account;

	private TextView more_id;

	private EditText more_mobile;

	RadioGroup more_radiogroup;

	EditText more_birthday;

	/**
	 * Taken once when the screen is built; initControl seeds the picker's year, month and day from
	 * it, so the first dialog opens on today's date.
	 */
	private final Calendar cd = Calendar.getInstance();

	/**
	 * Picker state; mMonth is zero-based as in Calendar, so updateDisplay adds one before showing
	 * it.
	 */
	int mYear, mMonth, mDay;

	EditText more_address;

	private Button more_btn_ok, more_btn_cancel;

	private ConfigureManager mConfigureManager = null;

	/**
	 * Stores the picked date and rewrites the birthday field, replacing any stored text with the
	 * picker's unpadded form.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	private String address, email, birthday;

	String sex;

	/**
	 * receiveData must run before initControl, because initControl copies the loaded fields into
	 * the views.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResId(this, "layout", "r_personaldata"));
		mConfigureManager = new ConfigureManager(this);
		receiveData();
		initControl();
	};

	/**
	 * Copies the email and address views into the fields that onClick later sends, then validates
	 * them. An empty email or address passes. A non-empty email must satisfy Utils.isEmail, and a
	 * failure returns at once. An address of 51 or more characters shows a toast and returns
	 * false.
	 */
	private boolean checkData() {
		boolean flag = true;
		email = more_email.getText().toString();
		address = more_address.getText().toString();
		if (!email.equals("")) {
			if (!Utils.isEmail(email)) {
				setToast("邮箱格式不正确");
				flag = false;
				return flag;
			}
		}

		if (!address.equals("")) {
			if (address.length() > 50) {
				setToast("请保证50个字符以内");
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 读取已保存的个人资料
	 */
	private void receiveData() {
		// When nothing is stored, the fields keep their null defaults; initControl later turns a
		// null mobile or uid into an empty string.
		PersonalData peData = PersonalDataUtils.getPersonalData(this);
		if (peData != null) {
			uid = peData.uid;
			mobile = peData.mobile;
			email = peData.email;
			sex = peData.sex;
			birthday = peData.birthday;
			address = peData.address;
			Log.e("personaldataActivity receiveData sex = " + sex);
		}
	}

	/**
	 * 更新界面显示的时间
	 */
	final void updateDisplay() {
		// Example: year 1990, mMonth 2 and day 5 display as 1990-3-5, with no zero padding.
		more_birthday.setText(new StringBuilder().append(mYear).append("-")
				.append(mMonth + 1).append("-").append(mDay));
	}

	@Override
	public void initControl() {
		mYear = cd.get(Calendar.YEAR);
		mMonth = cd.get(Calendar.MONTH);
		mDay = cd.get(Calendar.DAY_OF_MONTH);
		Log.e("=========== initControl ===============>>>>>: ");
		more_account = (TextView) findViewById(Utils.getResId(this, "id", "more_account"));
		// Falls back to a second lookup when receiveData found no mobile; with no stored record,
		// mobile ends up empty.
		if (mobile == null || mobile.equals("")) {
			PersonalData peData = PersonalDataUtils.getPersonalData(this);
			if (peData != null) {
				mobile = peData.mobile;
			} else {
				mobile = "";
			}
		}

		mobile = mobile == null ? "" : mobile;
		uid = uid == null ? "" : uid;
		more_account.setText("账号：  " + mobile);

		more_id = (TextView) findViewById(Utils.getResId(this, "id", "more_id"));
		more_id.setText("云端ID：" + uid);

		more_mobile = (EditText) findViewById(Utils.getResId(this, "id", "more_mobile"));
		more_mobile.setText(mobile);

		more_email = (EditText) findViewById(Utils.getResId(this, "id", "more_email"));
		more_email.setText(email);

		more_radiogroup = (RadioGroup) findViewById(Utils.getResId(this, "id",
				"more_radiogroup"));
		// Only the stored value "0" selects male; null or any other value selects female.
		if (sex == null || !sex.equals("0")) {
			more_radiogroup.check(Utils.getResId(this, "id", "sex_female"));
		} else {
			more_radiogroup.check(Utils.getResId(this, "id", "sex_male"));
		}

		more_birthday = (EditText) findViewById(Utils.getResId(this, "id", "more_birthday"));
		more_birthday.setOnClickListener(this);
		more_birthday.setInputType(InputType.TYPE_NULL); // disable soft
															// keyboard
		more_birthday.setText(birthday);

		more_address = (EditText) findViewById(Utils.getResId(this, "id", "more_address"));
		more_address.setText(address);
		more_btn_ok = (Button) findViewById(Utils.getResId(this, "id", "more_btn_ok"));
		more_btn_ok.setOnClickListener(this);

		more_btn_cancel = (Button) findViewById(Utils.getResId(this, "id",
				"more_btn_cancel"));
		more_btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		boolean flag = true;
		int checkID = v.getId();
		// OK validates the input, maps the checked radio button to "0" for male or "1" for female,
		// normalizes the birthday and starts the upload.
		if (more_btn_ok.getId() == checkID) {
			flag = checkData();
			if (flag) {
				int rid = more_radiogroup.getCheckedRadioButtonId();
				if (rid == Utils.getResId(this, "id", "sex_male")) {
					// If neither button is checked, sex keeps the value loaded by receiveData.
					sex = "0";
				} else if (rid == Utils.getResId(this, "id", "sex_female")) {
					sex = "1";
				}

				String birthDay = "";
				// Pads month and day to two digits, so 1990-3-5 becomes 1990-03-05 and 1990-12-25
				// stays the same; an empty field sends an empty birthday.
				if (!TextUtils.isEmpty(more_birthday.getText())) {
					String birthday = more_birthday.getText().toString();
					Log.e("birthday" + birthday);
					String birthdaArray[] = birthday.split("-");
					if (Integer.valueOf(birthdaArray[1]) < 10) {
						birthdaArray[1] = "0" + Integer.valueOf(birthdaArray[1]);
					}

					if (Integer.valueOf(birthdaArray[2]) < 10) {
						birthdaArray[2] = "0" + Integer.valueOf(birthdaArray[2]);
					}
					birthDay = birthdaArray[0] + "-" + birthdaArray[1] + "-"
							+ birthdaArray[2];
				}

				// The order is positional and must match indexes 0 to 10 as read by
				// UpOnDataAsy.doInBackground; address and email come from the fields that
				// checkData has just set.
				String[] array = {
						mConfigureManager.getVersion(), // ver
						Utils.getDeviceId(this), // did
						Utils.getNetType(this), // ct
						mConfigureManager.getScode(), // scode
						mConfigureManager.getFrom(), // from
						mConfigureManager.getPcode(), // pcode
						CHPD, // 0
						sex, // 性别
						birthDay, // 出生日期
						this.address, // 地址
						this.email // 邮箱
				};
				// Without a network the task is never started, and an error dialog opens instead.
				if (Utils.isNetAvailable(this)) {
					new UpOnDataAsy(this).execute(array);
				} else {
					openNetErrDialog();
				}

			}
		} else if (more_btn_cancel.getId() == checkID) {
			finish();
		} else if (more_birthday.getId() == checkID) {
			// Opens on the last picked date, or on today's date before any pick.
			DatePickerDialog dpDialog = new DatePickerDialog(this,
					mDateSetListener, mYear, mMonth, mDay);
			dpDialog.show();
		}
	}
}
