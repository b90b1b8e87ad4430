// Stand-in for the Elo device's system-side peripheral SDK (android.elo.peripheral), which ships only on
// Elo hardware: the listener that the "elo" system service calls back on barcode-reader and GPIO changes.
package android.elo.peripheral;

public abstract class ELOPeripheralEventListener {

    public void onBCR_StateChange(int state, String data) {
    }

    public void onGPIO_StateChange(int state, String pinName) {
    }
}
