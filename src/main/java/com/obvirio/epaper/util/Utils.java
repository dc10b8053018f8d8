/*
 * Helpers for the registration module: network type and device id for request parameters, MD5 and
 * DES hex encoding, input checks, URL building, XML response parsing, and default-preference
 * storage. MD5 and DES share one hex encoder, and request building pairs getURL with parseXml on
 * the reply.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.obvirio.epaper.log.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 注册模块用到的工具方法
 */
public class Utils {

	private static final String PACKAGE_NAME = "com.obvirio.epaper";

	/**
	 * 按名字取资源id
	 */
	public static int getResId(Context context, String type, String name) {
		// Resources are looked up under the fixed package name, not the context's; an unknown name
		// returns 0.
		return context.getResources().getIdentifier(name, type, PACKAGE_NAME);
	}

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 网络类型（参数ct）
	 */
	public static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		// An empty string means no network; any connected type other than wifi is reported as
		// "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * 设备id（参数did），新系统不允许读IMEI时用ANDROID_ID
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Failure to read the telephony id is only logged and falls through to the ANDROID_ID
			// fallback.
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			Log.w("getDeviceId: " + e);
		}
		// An empty id is treated like null.
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	/**
	 * 32位小写MD5
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Same hex format as Common.md5; on failure this returns null instead of throwing.
			return toHex(md.digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e("getMD5Str: " + e);
			return null;
		}
	}

	/**
	 * 密码：4~16位字母或数字
	 */
	public static boolean checkPwd(String pwd) {
		// matches covers the whole string; "abc" fails as too short, and "abcd_1" fails on the
		// underscore.
		return pwd != null && pwd.matches("[A-Za-z0-9]{4,16}");
	}

	/**
	 * 11位手机号
	 */
	public static boolean isMobileNum(String mobile) {
		// For example, "13800000000" passes with eleven digits, while "23800000000" fails on the
		// first digit.
		return mobile != null && mobile.matches("1\\d{10}");
	}

	public static boolean isEmail(String email) {
		return email != null
				&& email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * DES加密（8位密钥），结果为16进制字符串
	 */
	public static String encryptMode(String src, String key) {
		try {
			SecretKey deskey = SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			// ECB with PKCS5 padding: 3 bytes of input give one 8-byte block, which is 16 hex
			// characters.
			return toHex(cipher.doFinal(src.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e("encryptMode: " + e);
			return null;
		}
	}

	public static String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the raw string, but UTF-8 is always supported, so this path does not
			// run in practice.
			return str;
		}
	}

	/**
	 * base?k=v&k=v，值不再编码
	 */
	public static String getURL(String base, HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder(base);
		char sep = '?';
		// Parameter order follows HashMap iteration, not insertion order; a null value gives
		// "key=" with nothing after it.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(sep).append(entry.getKey()).append('=')
					.append(entry.getValue() == null ? "" : entry.getValue());
			sep = '&';
		}
		return sb.toString();
	}

	public static String getString(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			// Reads until read returns no bytes, then decodes the buffer as UTF-8.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("getString: " + e);
			// After an IOException the stream is not closed, and an empty string is returned.
			return "";
		}
	}

	/**
	 * 解析返回的xml：各元素的属性及叶子元素的文本，失败返回null
	 */
	public static HashMap<String, String> parseXml(InputStream in) {
		// Flattens the whole document into one map, so a later attribute or element with the same
		// name overwrites an earlier one.
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			String name = null;
			String text = null;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
					.next()) {
				if (type == XmlPullParser.START_TAG) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						map.put(parser.getAttributeName(i),
								parser.getAttributeValue(i));
					}
					name = parser.getName();
					text = null;
				} else if (type == XmlPullParser.TEXT) {
					text = parser.getText();
				} else if (type == XmlPullParser.END_TAG) {
					// Only leaf elements store their text. For <r code="0"><msg>ok</msg></r>, the
					// map is {code=0, msg=ok}, because name is cleared at </msg> and </r> then
					// matches nothing.
					if (parser.getName().equals(name) && text != null
							&& text.trim().length() > 0) {
						map.put(name, text.trim());
					}
					name = null;
				}
			}
		} catch (Exception e) {
			Log.e("parseXml: " + e);
			// Any parse error discards whatever was already collected and returns null.
			return null;
		}
		return map;
	}

	/**
	 * Writes to the default preferences file, not the one PaperSharePreference uses.
	 */
	public static void saveData2Preferences(Context context, String key,
			String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getDataFromPreferences(Context context, String key) {
		// An unset key reads as an empty string, not null.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, "");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}
}
