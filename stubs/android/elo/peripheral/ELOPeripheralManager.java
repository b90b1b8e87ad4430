// Stand-in for the Elo device's system-side peripheral SDK (android.elo.peripheral), which ships only on
// Elo hardware: the manager behind getSystemService("elo"), with its barcode-reader (BCR) and GPIO calls.
// It keeps the reader's on/off state and each pin's level, and tells the registered listeners of every change.
package android.elo.peripheral;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ELOPeripheralManager {

    // values of the BCR and GPIO states passed to the listeners
    public static final int BCR_STATE_DEVICE_CONNECTION = 0x00000001;
    public static final int BCR_STATE_DEVICE_DISCONNECTION = 0x00000002;
    public static final int GPIO_STATE_LOW = 0x00000010;
    public static final int GPIO_STATE_HIGH = 0x00000020;

    private final List<ELOPeripheralEventListener> listeners = new ArrayList<ELOPeripheralEventListener>();

    public final BCR mBCR_APIs = new BCR();
    public final GPIO mGPIO_APIs = new GPIO();

    public void registerListener(ELOPeripheralEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ELOPeripheralEventListener listener) {
        listeners.remove(listener);
    }

    public class BCR {
        private boolean active;

        public void activeBCR() throws RemoteException {
            setActive(true);
        }

        public void disactiveBCR() throws RemoteException {
            setActive(false);
        }

        private void setActive(boolean value) {
            if (active == value) {
                return;
            }
            active = value;
            for (ELOPeripheralEventListener listener : new ArrayList<ELOPeripheralEventListener>(listeners)) {
                listener.onBCR_StateChange(value ? BCR_STATE_DEVICE_CONNECTION : BCR_STATE_DEVICE_DISCONNECTION, null);
            }
        }
    }

    public class GPIO {
        private final Map<String, Integer> levels = new HashMap<String, Integer>();

        public void pullHighGPIO(String pinName) throws RemoteException {
            setLevel(pinName, GPIO_STATE_HIGH);
        }

        public void pullLowGPIO(String pinName) throws RemoteException {
            setLevel(pinName, GPIO_STATE_LOW);
        }

        private void setLevel(String pinName, int level) {
            Integer previous = levels.put(pinName, level);
            if (previous != null && previous == level) {
                return;
            }
            for (ELOPeripheralEventListener listener : new ArrayList<ELOPeripheralEventListener>(listeners)) {
                listener.onGPIO_StateChange(level, pinName);
            }
        }
    }
}
