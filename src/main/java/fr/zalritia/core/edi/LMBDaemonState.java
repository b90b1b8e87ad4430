/*
 * Four states a daemon can be in: stopped, sleeping, or running stoppable or unstoppable.
 */
package fr.zalritia.core.edi;

public enum LMBDaemonState {
    STOPPED,
    SLEEPING,
    RUNNING_STOPPABLE,
    RUNNING_UNSTOPPABLE;
}
