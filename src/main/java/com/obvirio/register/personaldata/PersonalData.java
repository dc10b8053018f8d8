/*
 * Mutable record of the single stored profile. Every field is a string and is null when nothing
 * has been saved.
 */
package com.obvirio.register.personaldata;

/**
 * 个人信息
 */
public class PersonalData {

	public String uid;

	public String mobile;

	/** "1" 已登录, "0" 未登录 */
	public String isOnline;

	public String email;

	/** "0" 男, "1" 女 */
	public String sex;

	public String birthday;

	public String address;

	/** 登录前的设备uid */
	public String luid;
}
