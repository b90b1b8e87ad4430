/*
 * Logs Bluetooth service messages by kind and forwards connection state changes to an optional
 * listener. For state-change messages (what 0), arg1 holds the new state, and states 2 to 5 call
 * the listener's connecting, connected, disconnected or failed callback with msg.obj as a string.
 * The other kinds (what 1 to 4) read a Bundle entry or a byte array and only log it. The listener
 * is the only state this handler keeps. When it is null, state changes are still logged and no
 * callback is made.
 */
package fr.zalritia.core.bluetooth;

import android.os.Handler;
import android.os.Message;

import fr.zalritia.datas.LMBLog;

public class BluetoothServiceHandler extends Handler {

    /**
     * The single callback target; it is null until set, and every callback site checks it for null
     * before use.
     */
    private OnBluetoothConnectedListener onBluetoothConnectedListener;

    /**
     * Replaces any earlier listener; passing null turns the callbacks off again.
     */
    public void setOnBluetoothConnectedListener (OnBluetoothConnectedListener onBluetoothConnectedListener){
        this.onBluetoothConnectedListener = onBluetoothConnectedListener;
    }
    @Override
    public void handleMessage(Message msg) {
        // msg.what selects the message kind; values other than 0 to 4 match no case and are
        // ignored.
        switch (msg.what){
            case 0:
                LMBLog.d("BluetoothServiceHandler", "State changed");
                // arg1 carries the new state; states 0 and 1 are only logged, and unknown values
                // do nothing.
                switch (msg.arg1){
                    case 0:
                        LMBLog.i("BluetoothServiceHandler", "New state is none");
                        break;
                    case 1:
                        LMBLog.i("BluetoothServiceHandler", "New state is listening");
                        break;
                    case 2:
                        LMBLog.i("BluetoothServiceHandler", "New state is connecting");
                        if(onBluetoothConnectedListener != null){
                            // String.valueOf turns a null obj into the text "null", so the
                            // listener never receives a null argument.
                            onBluetoothConnectedListener.onConnecting(String.valueOf(msg.obj));
                        }
                        break;
                    case 3:
                        LMBLog.i("BluetoothServiceHandler", "New state is connected");
                        if(onBluetoothConnectedListener != null){
                            onBluetoothConnectedListener.onConnected(String.valueOf(msg.obj));
                        }
                        break;
                    case 4:
                        LMBLog.i("BluetoothServiceHandler", "New state is disconnected");
                        if(onBluetoothConnectedListener != null){
                            onBluetoothConnectedListener.onDisconnected(String.valueOf(msg.obj));
                        }
                        break;
                    case 5:
                        LMBLog.i("BluetoothServiceHandler", "New state is failed");
                        if(onBluetoothConnectedListener != null){
                            onBluetoothConnectedListener.onConnectionFailed(String.valueOf(msg.obj));
                        }
                        break;
                }
                break;
            case 1:
                //Device connecte
                String deviceName =  msg.getData().getString("device_name");
                LMBLog.i("BluetoothServiceHandler", "Connected device : " + deviceName);
                break;
            case 2:
                String message = msg.getData().getString("toast");
                LMBLog.i("BluetoothServiceHandler", "Message toast : " + message);
                break;
            case 3:
                // The cast requires obj to be a byte array; new String decodes it with the
                // platform default charset.
                byte[] readBuf = (byte[]) msg.obj;
                LMBLog.i("BluetoothServiceHandler", "Message read : " + new String(readBuf));
                break;
            case 4:
                byte[] writeBuf = (byte[]) msg.obj;
                LMBLog.i("BluetoothServiceHandler", "Message write : " + new String(writeBuf));
                break;

        }
    }
}
