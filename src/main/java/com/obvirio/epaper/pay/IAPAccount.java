/*
 * Holds the billing app id and key as interface constants, implicitly public static final.
 */
package com.obvirio.epaper.pay;

/**
 * IAPAccount包含了计费所需的APPID和APPKEY
 */
public interface IAPAccount {
	// 用户使用计费SDK时需要填写移动MM提供的APPID，APPKEY
	static final String APPID = "YOUR_APP_ID";
	static final String APPKEY = "YOUR_APP_KEY";
	
}
