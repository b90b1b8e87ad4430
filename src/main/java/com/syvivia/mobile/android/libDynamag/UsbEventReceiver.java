/*
 * Handles the permission broadcast and USB attach and detach for one MagTeklibDynamag, acting only
 * on devices with the reader's vendor and product id. A granted permission or an attach calls
 * connectDevice and posts DEVICE_STATUS_CONNECTED with success, failure or denial in obj. A detach
 * stops the read thread, closes the connection and posts DEVICE_STATUS_DISCONNECTED, changing the
 * owner's package-private fields directly, in the same steps closeDevice takes.
 */
package com.syvivia.mobile.android.libDynamag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;

final class UsbEventReceiver extends BroadcastReceiver {

	private MagTeklibDynamag owner;

	UsbEventReceiver(MagTeklibDynamag owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// This action string must equal the one that openDevice puts in its PendingIntent.
		if ("com.android.missilelauncher.USB_PERMISSION".equals(action)) {
			synchronized (this) {
				// "device" is the key of UsbManager.EXTRA_DEVICE.
				UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
				if (device.getVendorId() == 0x0801 && device.getProductId() == 0x0011) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							if (owner.connectDevice(device)) {
								// Success is posted only on the change from disconnected, so
								// repeated grants while connected send nothing, while a failure is
								// posted every time.
								if (owner.deviceConnected == false) {
									Message msg = new Message();
									msg.what = MagTeklibDynamag.DEVICE_STATUS_CONNECTED;
									msg.obj = MagTeklibDynamag.DEVICE_STATUS_CONNECTED_SUCCESS;
									owner.handler.sendMessage(msg);
								}
								owner.deviceConnected = true;
							} else {
								Message msg = new Message();
								msg.what = MagTeklibDynamag.DEVICE_STATUS_CONNECTED;
								msg.obj = MagTeklibDynamag.DEVICE_STATUS_CONNECTED_FAIL;
								owner.handler.sendMessage(msg);
							}
						}
					} else {

						Message msg = new Message();
						msg.what = MagTeklibDynamag.DEVICE_STATUS_CONNECTED;
						msg.obj = MagTeklibDynamag.DEVICE_STATUS_CONNECTED_PERMISSION_DENIED;
						owner.handler.sendMessage(msg);
					}
				}
			}
		} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
			if (device.getVendorId() == 0x0801 && device.getProductId() == 0x0011) {
				if (device != null) {
					if (owner.connectDevice(device)) {
						// Same rule as for a permission grant: success is posted once per
						// connection, failure every time.
						if (owner.deviceConnected == false) {
							Message msg = new Message();
							msg.what = MagTeklibDynamag.DEVICE_STATUS_CONNECTED;
							msg.obj = MagTeklibDynamag.DEVICE_STATUS_CONNECTED_SUCCESS;
							owner.handler.sendMessage(msg);
						}
						owner.deviceConnected = true;
					} else {
						Message msg = new Message();
						msg.what = MagTeklibDynamag.DEVICE_STATUS_CONNECTED;
						msg.obj = MagTeklibDynamag.DEVICE_STATUS_CONNECTED_FAIL;
						owner.handler.sendMessage(msg);
					}
				}
			}
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
			if (device.getVendorId() == 0x0801 && device.getProductId() == 0x0011) {
				// Nothing happens unless the owner holds a device, which openDevice's search sets.
				if (owner.usbDevice != null) {
					owner.running = false;

					if (owner.readThread != null) {
						Thread tmpThread = owner.readThread;
						owner.readThread = null;
						tmpThread.interrupt();
					}

					if (owner.usbConnection != null) {

						if (owner.usbInterface != null) {
							owner.usbConnection.releaseInterface(owner.usbInterface);
							owner.usbInterface = null;
						}

						owner.usbConnection.close();
						owner.usbDevice = null;
						owner.usbConnection = null;
					}
					// The disconnect message has no obj, and deviceConnected is cleared after it
					// is posted.
					Message msg = new Message();
					msg.what = MagTeklibDynamag.DEVICE_STATUS_DISCONNECTED;
					owner.handler.sendMessage(msg);
					owner.deviceConnected = false;
				}
			}
		}
	}
}
