/*
 * Runs one pull cycle for a profile: when online it fetches pending messages from LMB, stores
 * them, acknowledges them to the server, then flags them locally as acknowledged. The daemon state
 * is held unstoppable from storage until acknowledgement is settled. After a cycle,
 * manageSyncState notifies listeners and moves the app sync mode between synchronised and
 * synchronising-not-blocking. The lastTimeGotMessages field, shared across cycles, times a 20 s
 * quiet window before switching back to synchronised.
 */
package fr.zalritia.core.edi.pull;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBDaemon;
import fr.zalritia.core.edi.LMBDaemonState;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.process.LMBAcquittanceProcess;
import fr.zalritia.core.edi.process.LMBFlagAcquittanceProcess;
import fr.zalritia.core.edi.process.LMBGetMessagesProcess;
import fr.zalritia.core.edi.process.LMBSaveNewMessagesProcess;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.List;

import org.json.JSONObject;

public class LMBGetMessagesDaemon extends LMBDaemon {

    /**
     * Taken from the runtime class, so a subclass reports its own simple name.
     */
    private final String NAME = getClass().getSimpleName();
    /**
     * Epoch millis of the last cycle that processed messages; 0 until the first work call.
     */
    private long lastTimeGotMessages;

    @Override
    protected int work(Context context, LMBProfile profile) {
        // Seeding on the first call makes the 20 s quiet window count from daemon start; left at
        // 0, now minus 0 would exceed 20000 at once.
        if (lastTimeGotMessages == 0) {
            lastTimeGotMessages = System.currentTimeMillis();
        }
        if (!HttpUtils.isConnected(CommonsCore.getContext())) {
            handleNoConnection();
            // No connection counts as zero messages handled.
            return 0;
        } else {
            return ediGetProcess(context, profile);
        }
    }

    private int ediGetProcess(Context context, LMBProfile profile) {
        LMBGetMessagesProcess getMessagesProcess = new LMBGetMessagesProcess(context, profile);
        // The get process takes no input here; its result is used without a null check, so it must
        // return a list.
        List<JSONObject> result = getMessagesProcess.process(null);
        LMBLog.i(getName(), result.size() + " messages retrieved from LMB");
        for (int i = 0, resultSize = result.size(); i < resultSize; i++) {
            JSONObject jsonObject = result.get(i);
            LMBLog.d(getName(), "Item received : " + jsonObject.toString());

        }
        if (result.isEmpty()) {
            LMBLog.i(getName(), "No messages to process, work finished");
            manageSyncState(profile, 0);
            return 0;
        } else {
            // Set before the insert and the acknowledgement; both later branches put it back to
            // RUNNING_STOPPABLE.
            setDaemonState(LMBDaemonState.RUNNING_UNSTOPPABLE);
            //Insert new messages to have an history
            LMBSaveNewMessagesProcess saveNewMessagesProcess = new LMBSaveNewMessagesProcess(context, profile);
            List<LMBMessage> messages = saveNewMessagesProcess.process(result);
            LMBLog.i(getName(), messages.size() + " messages inserted in queue");

            LMBAcquittanceProcess acquittanceProcess = new LMBAcquittanceProcess(context, profile);
            // The acknowledgement is sent for the messages as inserted, after they are saved
            // locally.
            boolean acquitted = acquittanceProcess.process(messages);
            if (acquitted) {
                LMBFlagAcquittanceProcess flagAcquittanceProcess = new LMBFlagAcquittanceProcess(context, profile);
                boolean flagged = flagAcquittanceProcess.process(messages);
                setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
                // When flagging fails the method returns 0 without calling manageSyncState, so
                // listeners get no notification for that cycle.
                if (flagged) {
                    manageSyncState(profile, messages.size());
                    return messages.size();
                } else {
                    LMBLog.e(getName(), "Messages have been acquitted but not flagged as so");
                    return 0;
                }
            } else {
                // Even without acknowledgement the messages are stored, so the sync state is
                // updated with their count while the method still returns 0.
                setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
                manageSyncState(profile, messages.size());
                LMBLog.e(getName(), "Messages have been pulled from LMB but not acquitted after insertion in database");
                return 0;
            }
        }
    }


    /**
     * Acts only when the profile is the active one. A non-zero count notifies listeners, moves
     * synchronised to synchronising-not-blocking and restamps the time; a zero count notifies 0
     * and, if not-blocking and more than 20000 ms have passed since the last messages, moves back
     * to synchronised. Example: messages at t, empty pull at t+25000 switches; at t+15000 it does
     * not.
     */
    private void manageSyncState(LMBProfile profile, int nbMessagesProcessed) {
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        if (activeProfile != null && activeProfile.isSameAs(profile)) {
            MappingManager mappingManager = new MappingManager();
            String app_sync_mode = mappingManager.getVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE);
            long now = System.currentTimeMillis();
            if (nbMessagesProcessed > 0) {
                notifyDaemonListeners(nbMessagesProcessed);
                // The stored value is used as the regex and the constant as the input, so a plain
                // value matches only when equal to the constant.
                if ("app_sync_mode_synchronised".matches(app_sync_mode)) {
                    mappingManager.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronising_not_blocking");
                }
                lastTimeGotMessages = System.currentTimeMillis();
            } else {
                notifyDaemonListeners(0);
                if ("app_sync_mode_synchronising_not_blocking".matches(app_sync_mode) && (now - lastTimeGotMessages) > 20000) {
                    mappingManager.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");
                }
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
