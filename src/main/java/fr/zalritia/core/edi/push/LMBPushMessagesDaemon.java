/*
 * Runs one push cycle for a profile: when online it loads unsent events, posts them as one JSON
 * array, and flags their ids as sent only after the server accepts them. The daemon is held
 * unstoppable during send and flag. Listeners are notified with the pushed count, or 0, only when
 * the profile is the active one.
 */
package fr.zalritia.core.edi.push;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBDaemon;
import fr.zalritia.core.edi.LMBDaemonState;
import fr.zalritia.core.edi.process.LMBFlagEventsProcess;
import fr.zalritia.core.edi.process.LMBLoadNewEventsProcess;
import fr.zalritia.core.edi.process.LMBSendEventsProcess;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.List;

import org.json.JSONArray;

public class LMBPushMessagesDaemon extends LMBDaemon {

    private final String NAME = getClass().getSimpleName();

    @Override
    protected int work(Context context, LMBProfile profile) {
        if (!HttpUtils.isConnected(CommonsCore.getContext())) {
            handleNoConnection();
            return 0;
        } else {
            LMBLoadNewEventsProcess loadNewEventsProcess = new LMBLoadNewEventsProcess(context, profile);
            // The first element is the payload to send, the second the local ids that get flagged
            // once the send succeeds.
            Pair<JSONArray, List<Long>> result = loadNewEventsProcess.process(null);
            JSONArray content = result.first;
            List<Long> ids = result.second;
            // An empty batch notifies 0 and falls through to the final return 0.
            if (content.length() == 0) {
                noMessagesSynced(profile);
            } else {
                setDaemonState(LMBDaemonState.RUNNING_UNSTOPPABLE);
                LMBSendEventsProcess sendEventsProcess = new LMBSendEventsProcess(context, profile);
                boolean sent = sendEventsProcess.process(content);
                // Flagging happens only after an accepted send, so a failed POST leaves the events
                // to be loaded again next cycle.
                if (sent) {
                    LMBFlagEventsProcess flagEventsProcess = new LMBFlagEventsProcess(context, profile);
                    boolean flagged = flagEventsProcess.process(ids);
                    setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
                    // On a flag failure listeners are first notified with 0 and then again with
                    // ids.size(), and ids.size() is still returned.
                    if (!flagged) {
                        LMBLog.e(getName(), "Events have been sent but not flagged as so");
                        noMessagesSynced(profile);
                    }
                    manageSyncState(profile, ids.size());
                    return ids.size();
                } else {
                    setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
                    LMBLog.e(getName(), "Events could not be send to LMB");
                    noMessagesSynced(profile);
                    return 0;
                }
            }
            return 0;
        }
    }

    private void noMessagesSynced(RoverCashProfile profile) {
        manageSyncState(profile, 0);
    }

    /**
     * Nothing is notified for a profile other than the active one.
     */
    private void manageSyncState(RoverCashProfile profile, int messagePushed) {
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        if (activeProfile != null && activeProfile.isSameAs(profile)) {
            notifyDaemonListeners(messagePushed);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
