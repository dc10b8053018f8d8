/*
 * Implemented by screens that must react once a logout finishes; the callback takes no arguments.
 */
package com.obvirio.register;

/**
 * 退出登陆后的回调
 */
public interface LoginCallBackInterface {

	void Logout();
}
