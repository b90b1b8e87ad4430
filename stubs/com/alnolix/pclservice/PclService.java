/*
 * Stand-in for the terminal maker's companion service (PCL): in the real companion app it bridges
 * a Bluetooth-paired payment terminal to a local TCP port. Here no terminal is driven: the service
 * reports the terminal as connected, keeps the bridges that are asked for, and announces its state
 * with a sticky STATE_CHANGED broadcast. Only the members the C3 API calls.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public class PclService extends Service {

	public class LocalBinder extends Binder {
		public PclService getService() {
			return PclService.this;
		}
	}

	private final IBinder binder_ = new LocalBinder();

	private final Set<Integer> bridges_ = new HashSet<Integer>();

	@Override
	public IBinder onBind(Intent intent) {
		Intent state = new Intent("com.alnolix.pclservice.intent.action.STATE_CHANGED");
		state.putExtra("state", "CONNECTED");
		sendStickyBroadcast(state);
		return binder_;
	}

	/**
	 * @return 0 when the bridge is added, -2 when one already serves that port
	 */
	public int addDynamicBridge(int tcpPort, int direction) {
		return bridges_.add(tcpPort) ? 0 : -2;
	}

	/**
	 * Puts 0x10 (terminal connected) into status[0].
	 */
	public boolean serverStatus(byte[] status) {
		status[0] = 0x10;
		return true;
	}
}
