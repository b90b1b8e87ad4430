/*
 * Polls a callbacks object for key presses on a background thread and passes each key to a
 * FrameBuilder, sleeping 100 ms whenever no key is ready. An optional shared ReentrantLock is held
 * around each check and read of the callbacks. Interrupting from another thread takes that lock,
 * sets the flag, then joins until the polling loop has ended.
 */
package com.alnolix.fr.jc3api;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class JC3ApiGetKeyThread extends Thread implements JC3ApiConstants {

	// instance attributes
	protected long threadId_;
	protected JC3ApiInterface.JC3ApiCallbacks callbacks_;
	protected Logger logger_;
	protected FrameBuilder frameBuilder_;
	protected ReentrantLock callbacksLock_;
	
	public JC3ApiGetKeyThread(JC3ApiInterface.JC3ApiCallbacks callbacks, ReentrantLock callbacksLock, FrameBuilder frameBuilder, Logger logger) {
		
		super();
		
		callbacks_ = callbacks;
		callbacksLock_ = callbacksLock;
		frameBuilder_ = frameBuilder;
		logger_ = logger;
		
		threadId_ = 0;
	}
	
	@Override
	public void run() {
		
		if (callbacks_ != null) {
			
			// Recorded so interrupt() can tell a call made by this thread from one made by another
			// thread.
			threadId_ = Thread.currentThread().getId();

			logger_.debug("Get key thread is up and running !");
			
			while (!isInterrupted()) {
				
				if (callbacksLock_ != null) {
					callbacksLock_.lock();
				}

				// Checked again after taking the lock because an outside interrupt() sets the flag
				// while holding this same lock.
				if (!isInterrupted()) {
					
					if (callbacks_.keyAvailable()) {

						int key = callbacks_.getKey();
						
						frameBuilder_.sendKeyToC3(key);
						
						if (callbacksLock_ != null) {
							callbacksLock_.unlock();
						}
					}
					else {
						
						if (callbacksLock_ != null) {
							callbacksLock_.unlock();
						}
												
						try { 
							Thread.sleep(100);
						} catch (InterruptedException ie) {
							// sleep clears the flag, so it is set again to end the loop; this
							// calls the override below from this thread.
							Thread.currentThread().interrupt();
						}
					}
				}// if not interrupted
				else {
					
					if (callbacksLock_ != null) {
						callbacksLock_.unlock();
					}
					
					break;
				}
			}// end of while loop			
			logger_.debug("Get key thread is now ended");
		}// if callbacks_ != null
	}
	
	@Override
	public void interrupt() {
		
		// On this thread, locking and joining would make the thread wait for itself, so only the
		// flag is set.
		if (threadId_ == Thread.currentThread().getId()) {
			super.interrupt();
		}
		else {

			if (callbacksLock_ != null) {
				callbacksLock_.lock();
			}
			
			logger_.debug("Interrupting get key thread...");
			super.interrupt();

			if (callbacksLock_ != null) {
				callbacksLock_.unlock();
			}
			
			try {
				logger_.debug("Thread interrupted, waiting for it to end now...");
				// Blocks the caller until run() has released the lock and returned.
				join();
				logger_.debug("Ok, get key thread has ended");
			} catch (InterruptedException ie) {
				logger_.warn("Interrupted while waiting for get key thread");
			}
		}		
	}	

	// inner type definition
	public interface FrameBuilder {
		public void sendKeyToC3(int key);
	}

}
