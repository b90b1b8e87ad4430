/*
 * Receives daemon notifications: a zero count calls onNothingToHandle, any other count calls an
 * onMessagesHandled overload.
 */
package fr.zalritia.core.edi;

import java.util.List;

public interface LMBDaemonListener {
	void onNothingToHandle(LMBDaemon daemon);
	void onMessagesHandled(LMBDaemon daemon, int numResults);
	void onMessagesHandled(LMBDaemon daemon, int numResults, List<LMBMessageResult> handeldResults);
}
