package com.sylavex;

/**
 * How BluetoothClientThread acknowledges the requests it receives: always ACK, always NAK, not at
 * all, NAK twice then ACK, or with a bare STX.
 */
public enum ControlState {
    ACK,
    NAK,
    NONE,
    NAK_NAK_ACK,
    STX
}
