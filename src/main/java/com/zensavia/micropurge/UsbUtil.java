/*
 * Reports no supported device: the lookup returns null for any context.
 */
package com.zensavia.micropurge;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class UsbUtil {
	public static UsbDevice findSupportedDevice(Context ctx) {
		return null;
	}
}
