/*
 * Callback receiving the previous and new LMBState on each change.
 */
package fr.zalritia.core.edi.state;

public interface LMBStateChangeListener {

    void onLMBStateChanged(LMBState oldState, LMBState newState);

}
