/*
 * Sync states: offline, blocking sync, non-blocking sync, fully synchronised.
 */
package fr.zalritia.core.edi.state;

public enum LMBState {
    NOT_CONNECTED_TO_INTERNET,
    SYNCHRONISING_BLOCKING,
    SYNCHRONISING_NOT_BLOCKING,
    SYNCHRONISED;
}
