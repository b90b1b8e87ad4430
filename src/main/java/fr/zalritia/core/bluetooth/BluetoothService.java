/*
 * Connects on a background thread, which becomes the reader loop once the socket is open, while
 * writes run on the caller's thread. The fields are changed while holding this object's lock, and
 * currentDevice is compared by reference so that results of a superseded connection attempt are
 * dropped rather than applied. States reach the handler only through setState; close() resets the
 * state silently.
 */
package fr.zalritia.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import fr.zalritia.datas.LMBLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One serial (SPP) link to a Bluetooth device. Its state changes and the bytes read and written
 * go to the handler as messages: what 0 with the state in arg1 and the device name in obj
 * (0 none, 2 connecting, 3 connected, 4 disconnected, 5 failed), 3 bytes read, 4 bytes written.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";
    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTED = 4;
    public static final int STATE_FAILED = 5;

    private final Handler handler;
    private BluetoothDevice currentDevice;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private int state = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public BluetoothDevice getCurrentDevice() {
        return currentDevice;
    }

    public synchronized boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    private synchronized void setState(int newState) {
        state = newState;
        String name = currentDevice == null ? null : currentDevice.getName();
        handler.obtainMessage(0, newState, -1, name).sendToTarget();
    }

    /**
     * Opens the link in the background; secure asks for an authenticated socket.
     */
    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        // Stopping first changes currentDevice, so an earlier attempt still connecting will drop
        // its socket.
        stop();
        currentDevice = device;
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                            : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    connected(device, s);
                } catch (IOException | RuntimeException e) {
                    LMBLog.exception(TAG, "Connection failed", e);
                    synchronized (BluetoothService.this) {
                        // A failure is reported only if this attempt has not been replaced.
                        if (currentDevice == device) {
                            setState(STATE_FAILED);
                        }
                    }
                }
            }
        }, TAG).start();
    }

    private void connected(BluetoothDevice device, final BluetoothSocket s) throws IOException {
        // Taken outside the lock; a failure here is reported by connect's thread as a failed
        // connection.
        final InputStream in = s.getInputStream();
        synchronized (this) {
            // Replaced while connecting: the new socket is closed and nothing is reported.
            if (currentDevice != device) {
                s.close();
                return;
            }
            socket = s;
            outputStream = s.getOutputStream();
            setState(STATE_CONNECTED);
        }
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Copied because the buffer is reused by the next read.
                byte[] bytes = new byte[read];
                System.arraycopy(buffer, 0, bytes, 0, read);
                handler.obtainMessage(3, read, -1, bytes).sendToTarget();
            }
        } catch (IOException e) {
            LMBLog.d(TAG, "Connection closed : " + e.getMessage());
        }
        synchronized (this) {
            // Only when this socket is still current: if stop() already closed it, DISCONNECTED is
            // not sent twice.
            if (socket == s) {
                close();
                setState(STATE_DISCONNECTED);
            }
        }
    }

    public synchronized void write(byte[] data) {
        // Writes are dropped when no link is open.
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(data);
            handler.obtainMessage(4, data.length, -1, data).sendToTarget();
        } catch (IOException e) {
            LMBLog.exception(TAG, "Write failed", e);
        }
    }

    public synchronized void stop() {
        // DISCONNECTED is sent only when a link was open or opening.
        boolean wasOpen = state == STATE_CONNECTED || state == STATE_CONNECTING;
        close();
        if (wasOpen) {
            setState(STATE_DISCONNECTED);
        }
        currentDevice = null;
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LMBLog.exception(TAG, "Close failed", e);
            }
        }
        socket = null;
        outputStream = null;
        state = STATE_NONE;
    }
}
