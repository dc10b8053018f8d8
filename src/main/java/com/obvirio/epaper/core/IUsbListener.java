/*
 * Callbacks that UsbBroadCastReceiver makes when storage is removed or mounted.
 */
package com.obvirio.epaper.core;

/**
 * 存储卡的插拔
 */
public interface IUsbListener {
	void onSdEject();

	void onSdConnect();
}
