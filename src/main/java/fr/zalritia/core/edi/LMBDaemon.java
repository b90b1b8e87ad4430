package fr.zalritia.core.edi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Main idea of a daemon is that most of the time, there is a work to do. From delays[], we see
 * that the delay before checking if there is work to do go from 2 to 20 seconds, keeping it low
 * avoid long synchronization holds at the price of more frequent cpu usages.
 *
 * This class need to be extended to be used. Subclasses need to implement the method work() witch
 * is the actual work done by the daemon. See it as a main loop that will encapsule whatever the
 * daemon needs to do.
 *
 * Work() is call after each delay. It will try to work with each registered profile in a round robin
 * fashion.
 *
 * If there are a lot of profiles, peoples needing slow sync and people needing fast sync, it will
 * alows each one to work.
 *
 */
public abstract class LMBDaemon {
	
	/**
	 * Seconds to wait between runs. Index 0 is used after work was needed, and each idle run moves
	 * one step up, to at most 20 s.
	 */
	protected static final int[] delays = new int[]{2,2,2,2,4,6,8,10,12,14,16,18,20};
	protected static final int delayMaxIndex = delays.length-1;
	
	private LMBDaemonState mDaemonState = LMBDaemonState.STOPPED;
	private DaemonWorkerThread daemonWorkerThread;
	/**
	 * The main looper makes the rescheduled start() always run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			start();
		}
	};
	
	/**
	 * start() and stop() wait on this while locked is true. locked is true from entering
	 * RUNNING_UNSTOPPABLE, after work() returns, until the run leaves that state.
	 */
	private final Object uiLock = new Object();
	private boolean locked = false;

	/**
	 * Indexed by profile index.
	 * -1 == We did not try to synchronise this profile yet
	 * 0 == Profile was already up to date
	 * N > 0 == Number of message pull or push oe on the last run
	 */
	private int[] profilesSyncedValues = new int[0];
	/**
	 * Round robin index used when no profile has priority
	 */
	private int normalSyncIndex;
	
	private List<LMBDaemonListener> daemonListerners = new ArrayList<LMBDaemonListener>(0);

	
	/**
	 * Starts at 1 (2 s), but a first start() resets it to 0.
	 */
	private int delayIndex = 1;

	protected LMBDaemon() {
	}

	// ====== Public behaviour ====== //

	/**
	 * Tag: Public behaviour
	 * @return a label used for logging purpose and as worker thread name.
	 */
	public abstract String getName();

	/**
	 * Tag: Public behaviour
	 *
	 * Start a daemon instance. Can be called multiple time to reset a delay or stop a sleeping daemon.
	 *
	 * To prevent concurrency even while stopping/starting instantly, we're using a
	 * synchronize and a lock
	 */
	public synchronized void start() {
		// A live worker is cancelled and replaced. Only a start with no worker resets the delay,
		// so restarting keeps the current backoff.
		if (daemonWorkerThread != null) {
			// Wait if previous thread is not stoppable
			if (getDaemonState() == LMBDaemonState.RUNNING_UNSTOPPABLE) {
				synchronized (uiLock) {
					try {
						while (locked) {
							uiLock.wait();
						}
					} catch (InterruptedException e) {
						// NOP
					}
				}
			}
			// Stop
			daemonWorkerThread.cancel(true);
		}else{
			resetDelay();
		}
		/** creates the new worker thread */
		daemonWorkerThread = new DaemonWorkerThread();
		daemonWorkerThread.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
	}

	/**
	 * Tag: Public behaviour
	 *
	 * Stops a daemon instance.
	 *
	 * To prevent concurrency even while stopping/starting instantly, we're using a
	 * synchronize and a lock
	 */
	public synchronized void stop() {
		if (daemonWorkerThread != null) {
			// Wait if previous thread is not stoppable
			if (getDaemonState() == LMBDaemonState.RUNNING_UNSTOPPABLE) {
				try {
					synchronized (uiLock) {
						while (locked) {
							uiLock.wait();
						}
					}
				} catch (InterruptedException e) {
					// NOP
				}
			}
			// Stop
			daemonWorkerThread.cancel(true);
			// Clearing the worker makes the next start() count as a first start, which resets the
			// delay.
			daemonWorkerThread = null;
		}
		// Removes the pending reschedule so a stopped daemon does not start itself again.
		handler.removeCallbacks(runnable);
		setDaemonState(LMBDaemonState.STOPPED);
	}
	// ======/ Public behaviour ====== //



	// ====== Internal behaviour ====== //
	/**
	 * tag: task
	 *
	 * Where the work (EDI work most likely) facilitated to launch the threads should be opere
	 */
	protected abstract int work(Context context, LMBProfile profile) throws InterruptedException;

	/**
	 * One run syncs one profile, then updates priorities and the delay. A cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so it schedules no next run.
	 */
	private class DaemonWorkerThread extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPreExecute() {
            super.onPreExecute();
			LMBLog.d(getName(),getName()+" - start task");
            setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);   // You can stop me before this point
        }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Schedules the next start() on the main thread. delays holds seconds, so it is
			// multiplied by 1000.
			handler.postDelayed(runnable, delays[delayIndex]*1000);
		}
		
		
        @Override
		protected Void doInBackground(Void... params) {
        	Thread.currentThread().setName(getName());
			try {
				List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(false);
				// With no profiles or no context the daemon backs off but keeps looping instead of
				// stopping.
				if (profiles.isEmpty()) {
					LMBLog.i(getName(), "No profile to synchronise, incrementing delay");
					incrementDelay();
				} else if (CommonsCore.getContext() == null) {
					LMBLog.i(getName(), "Core context is null, incrementing delay");
					incrementDelay();
				} else {
					// Any change in profile count discards the history, and every profile is
					// treated as never synchronised.
					if (profiles.size() != profilesSyncedValues.length) {
						// Profile count changed, reset all values
						resetProfilesSyncedValues(profiles.size());
					}

					int indexToSync = indexToSync(profiles.size());
					RoverCashProfile profile = profiles.get(indexToSync);

					LMBLog.i(getName(), "Synchronising profile " + profile.toString() + " at profiles index " + indexToSync);

					int messHandled;
					// Profiles that are not LMBProfile count as 0 messages, so they look up to
					// date.
					if (profile instanceof LMBProfile) {
						messHandled = work(CommonsCore.getContext(), (LMBProfile) profile);
						// we are currently not stoppable
						setDaemonState(LMBDaemonState.RUNNING_UNSTOPPABLE);
					} else {
						LMBLog.w(getName(), "Not synchronising unknown type of profile : "
								+ profile.getDisplayableLabel() + " ; " + profile.getExtraInformation() + " / " + ArrayUtils.toString(profile.getTechnicalInfos()));
						messHandled = 0;
					}

					// New work sends every profile that was up to date back to -1, so each is
					// checked again before round robin resumes.
					if (messHandled > 0) {
						// Some work has been done, give up-to-date profiles priority again
						setZeroValuesToPriority();
						LMBLog.i(getName(), "Some work done with profile " + profile.getDisplayableLabel() + " : " + messHandled + " messages handled");
					} else {
						LMBLog.i(getName(), "Nothing has been done by profile " + profile.getDisplayableLabel());
					}

					// A positive count keeps this profile first in indexToSync on the next run.
					profilesSyncedValues[indexToSync] = messHandled;

					// Slows down only when every profile last reported 0. Any -1 or positive value
					// resets the delay to 2 s.
					if (syncCanGoSlower()) {
						// Every profile is up to date
						incrementDelay();
						LMBLog.i(getName(), "None of the profile needed work, incremented delay to " + String.valueOf(delays[delayIndex] * 1000));
					} else {
						// Some work was needed, reset delay
						resetDelay();
						LMBLog.d(getName(), "One profile needed work, reseting delay");
					}

					// We are now stoppable
					setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
					LMBLog.i(getName(), getName() + " - finished task, unlocking potentially ui thread");
					LMBLog.i(getName(), "Going to sleep for " + (delays[delayIndex] * 1000) + "ms");

					setDaemonState(LMBDaemonState.SLEEPING);
				}
			} catch (Exception e) {
				LMBLog.e(getName(), "Error while working, stopping self");
				LMBLog.exception("Exception", e.getMessage(), e);
				// An exception only raises the delay. onPostExecute still schedules the next run.
				incrementDelay();
			}

            return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			LMBLog.d(getName(),getName()+" has been cancelled");
			setDaemonState(LMBDaemonState.STOPPED);
		}
	}
	/**
	 * Marks every profile as not synchronised yet (-1)
	 */
	private void resetProfilesSyncedValues(int newSize) {
		profilesSyncedValues = new int[newSize];
		for (int i = 0; i < profilesSyncedValues.length; i++) {
			profilesSyncedValues[i] = -1;
		}
	}

	/**
	 * Priority order is the first profile with a positive count, then the first never-synced (-1)
	 * one, then round robin. For example, [0,3,-1] gives 1, and [0,0,0] with normalSyncIndex 2
	 * gives 2 and wraps the index to 0.
	 */
	private int indexToSync(int maxSize) {
		int i;
		// Profiles that handled messages on their last run come first
		for (i = 0; i < profilesSyncedValues.length; i++) {
			if(profilesSyncedValues[i] > 0) return i;
		}

		// Testing for never synchronized profile
		for (i = 0; i < profilesSyncedValues.length; i++) {
			if(profilesSyncedValues[i] == -1) return i;
		}

		// Otherwise, round robin
		int indexToSync = normalSyncIndex;
		normalSyncIndex++;
		if (normalSyncIndex >= maxSize) normalSyncIndex = 0;
		return indexToSync;
	}

	private boolean syncCanGoSlower() {
		// An empty array returns true.
		for (int profilesSyncedValue : profilesSyncedValues) {
			if(profilesSyncedValue != 0) return false;
		}
		return true;
	}

	private void setZeroValuesToPriority() {
		for (int i = 0; i < profilesSyncedValues.length; i++) {
			// Profile was up to date on its last run
			if(profilesSyncedValues[i] == 0){
				profilesSyncedValues[i] = -1;
			}
		}
	}

	protected void incrementDelay() {
		// Capped at the last index, so the wait never exceeds 20 s.
		if(delayIndex < delayMaxIndex){
			delayIndex++;
		}
	}

	protected void resetDelay(){
		delayIndex=0;
	}

	protected void setDelayMax() {
		delayIndex = delayMaxIndex;
	}
	// ======/ Internal behaviour ====== //




	// ====== Internal lifecycle ====== //
	public final synchronized void registerDaemonListener(LMBDaemonListener daemonListener) {
		daemonListerners.add(daemonListener);
	}

	public final synchronized void unregisterDaemonListener(LMBDaemonListener daemonListener) {
		daemonListerners.remove(daemonListener);
	}

	/**
	 * A count of 0 calls onNothingToHandle. Any other value, negative included, calls
	 * onMessagesHandled.
	 */
	protected final void notifyDaemonListeners(int messages) {
		for (LMBDaemonListener daemonListener : daemonListerners) {
			if(messages==0) {
				daemonListener.onNothingToHandle(this);
			}else {
				daemonListener.onMessagesHandled(this, messages);
			}
		}
	}
	protected final void notifyDaemonListeners(int messages, List<LMBMessageResult> messageResults) {
		for (LMBDaemonListener daemonListener : daemonListerners) {
			if(messages==0) {
				daemonListener.onNothingToHandle(this);
			}else {
				daemonListener.onMessagesHandled(this, messages, messageResults);
			}
		}
	}


	protected void setDaemonState(LMBDaemonState daemonState){
		if(this.mDaemonState != daemonState){
			LMBLog.d(getName(), getName() + " - updating self state from "+this.mDaemonState+" to "+daemonState);
			// Apply lock / unlock based on old state
			if (this.mDaemonState == LMBDaemonState.RUNNING_UNSTOPPABLE) {
				synchronized (uiLock) {
					locked = false;
					uiLock.notifyAll();
				}
			} else if (daemonState == LMBDaemonState.RUNNING_UNSTOPPABLE) {
				locked = true;
			}
			this.mDaemonState = daemonState;
		}
	}

	public synchronized LMBDaemonState getDaemonState() {
		return mDaemonState;
	}

	// ====== Internal shortcut ====== //
	protected final void handleNoConnection() {
		LMBLog.w(getName(), "Not trying to process work because of no connection");
		notifyDaemonListeners(0);
	}
	// ======/ Internal shortcut ====== //
}
