package fr.zalritia.core.bluetooth;

/**
 * Told by {@link BluetoothServiceHandler} how the connection to a device goes, with its name.
 */
public interface OnBluetoothConnectedListener {

    void onConnecting(String deviceName);

    void onConnected(String deviceName);

    void onConnectionFailed(String deviceName);

    void onDisconnected(String deviceName);
}
