/*
 * Callback contract for peripheral events: BCR_STATE values are single-bit codes sent as the first
 * argument, GPIO81 and GPIO82 are pin numbers sent with the pin state, and data events also carry
 * a string.
 */
package com.jalmetro.library;

public interface EloPeripheralEventListener {    
    static final int BCR_STATE_DEVICE_CONNECTION=0x00000001;
    static final int BCR_STATE_DEVICE_DISCONNECTION=0x00000002;
    static final int BCR_STATE_DATA_RECEIVIED=0x00000004;
   	static final int BCR_STATE_PIN_AUTO_DISABLE=0x00000008;
   	static final int GPIO_STATE_LOW=0x00000010;
   	static final int GPIO_STATE_HIGH=0x00000020;
   	static final int GPIO81_INPUT_CHANGE=81;
   	static final int GPIO82_INPUT_CHANGE=82;
   
    void onEvent(int args);
    void onEvent(int args, int number);
    void onEvent(int args, String data);
}
