/*
 * Stand-in for the terminal maker's companion library (PCL utilities): the Bluetooth devices the
 * phone is paired with, and which one is the activated terminal. The activated address is kept in
 * the pairing file under the app's files folder. Only the members the app calls.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class PclUtilities {

	public static class BluetoothCompanion {
		private final BluetoothDevice device_;
		private final boolean activated_;

		public BluetoothCompanion(BluetoothDevice device, boolean activated) {
			device_ = device;
			activated_ = activated;
		}

		public BluetoothDevice getBluetoothDevice() {
			return device_;
		}

		public boolean isActivated() {
			return activated_;
		}
	}

	private final File pairingFile_;

	public PclUtilities(Context context, String packageName, String fileName) {
		pairingFile_ = new File(context.getFilesDir(), fileName);
	}

	/**
	 * The paired devices, the one whose address the pairing file holds marked activated.
	 */
	public Set<BluetoothCompanion> GetPairedCompanions() throws IOException {
		String activated = pairingFile_.exists() ? new String(Files.readAllBytes(pairingFile_.toPath())).trim() : "";
		Set<BluetoothCompanion> companions = new HashSet<BluetoothCompanion>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				companions.add(new BluetoothCompanion(device, device.getAddress().equals(activated)));
			}
		}
		return companions;
	}

	public void ActivateCompanion(String address) {
		try (FileWriter writer = new FileWriter(pairingFile_)) {
			writer.write(address);
		} catch (IOException e) {
			// the activation is not kept
		}
	}
}
