/*
 * Runs one pass over the received-message queue for a profile and returns how many results came
 * out of it. When there is a connection, unprocessed rows are loaded from the local queue and
 * handed to the event dispatcher. The dispatcher's failure count and result list then decide what
 * is logged, what is returned and what sync listeners are told. Listeners are notified only when
 * the handled profile is the active one. With no connection the pass goes to handleNoConnection
 * and returns 0.
 */
package fr.zalritia.core.edi.handle;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBDaemon;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.edi.event.EventDispacher;
import fr.zalritia.core.edi.process.LMBLoadNewMessagesProcess;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.List;

public class LMBHandleMessagesDaemon extends LMBDaemon {
    /**
     * Built from the runtime class, so a subclass reports its own simple name through getName.
     */
    private final String NAME = getClass().getSimpleName();

    /**
     * Returns 0 on every path except one: at least one loaded message must have been handled by
     * the dispatcher, and then the size of the result list is returned.
     */
    @Override
    protected int work(Context context, LMBProfile profile) {
        int nbCreated = 0;

        if (!HttpUtils.isConnected(CommonsCore.getContext())) {
            handleNoConnection();
        } else {
            // Get messages from queue
            LMBLoadNewMessagesProcess loadMessagesProcess = new LMBLoadNewMessagesProcess(context, profile);
            List<LMBMessage> messages = loadMessagesProcess.process(null);

            if (messages.isEmpty()) {
                LMBLog.d(getName(), "No message to process, aborting handle process");
                noMessagesSynced(profile);
            } else {
                LMBLog.i(getName(), messages.size() + " messages to be sent to the EventDispatcher");

                // Handle all messages
                Pair<Integer, List<LMBMessageResult>> result = EventDispacher.getInstance().dispachEvents(context, profile, messages);
                // result.first counts the messages the dispatcher failed on. A non-zero count is
                // only logged here, and the remaining results are still processed below.
                if (result.first != 0l) {
                    LMBLog.e(getName(), "Error while reading " + String.valueOf(result.first) + " messages");
                } else {
                    LMBLog.i(getName(), "All the messages have been handled by the EventDispatcher");
                }

                // If every loaded message failed, nothing is counted and listeners get 0. For
                // example, 5 loaded and 5 failed gives 0, while 5 loaded and 2 failed goes to the
                // else branch and returns the result list size.
                if (messages.size() == result.first.intValue()) {
                    Log.e(getName(), "Number of messages to handle == number of messages not handled");
                    noMessagesSynced(profile);
                } else {
                    LMBLog.i(getName(), result.second.size() + " new objects created");

                    // Manage sync state
                    manageSyncState(profile, result.second);

                    nbCreated = result.second.size();
                }
            }
        }

        return nbCreated;
    }

    private void noMessagesSynced(RoverCashProfile profile) {
        manageSyncState(profile, null);
    }

    private void manageSyncState(RoverCashProfile profile, List<LMBMessageResult> result) {
        // Test if the profile currently sync is the active one
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        // Syncing a profile that is not the active one notifies no listener at all.
        if (activeProfile != null && activeProfile.isSameAs(profile)) {
            // sync des messages traités
            if (result != null && !result.isEmpty()) {
                notifyDaemonListeners(result.size(), result);
            } else {
                notifyDaemonListeners(0);
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
