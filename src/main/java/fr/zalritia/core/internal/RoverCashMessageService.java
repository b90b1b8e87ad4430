/*
 * Process-wide message bus: handlers register with their category mask, and post hands each
 * accepting handler its own copy of a message, which then runs on that handler's looper thread.
 * postInfo builds INFO messages whose display duration comes from an ImportanceLevel. Register,
 * unregister and post all synchronize on the single instance, so the listener list does not change
 * while a post is iterating over it.
 */
package fr.zalritia.core.internal;

import android.os.Message;

import fr.zalritia.datas.LMBLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RoverCashMessageService {
	
	private static RoverCashMessageService INSTANCE;
	
	private RoverCashMessageService() {
	}
	
	public synchronized static RoverCashMessageService getInstance() {
		if (INSTANCE == null)
			INSTANCE = new RoverCashMessageService();
		return INSTANCE;		
	}
	
	public List<MSHandler> listeners = new ArrayList<MSHandler>(0);
	public synchronized void register(MSHandler msgHandler) {
		listeners.add(msgHandler);
	}
	
	public synchronized void unregister(MSHandler msgHandler) {
		listeners.remove(msgHandler);
	}
	
	public synchronized void post(Message msg) {
		LMBLog.d(RoverCashMessageService.class.getSimpleName(), "Message : " + msg);
		
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			MSHandler msHandler = listeners.get(i);
			if (msHandler.accept(msg)) {
                // Each accepting handler gets its own copy because one Message can sit in only one
                // queue, and the original is recycled below.
                Message msgCopy = Message.obtain(msg);
				msHandler.sendMessage(msgCopy);
			}
		}

        // The caller's Message returns to the pool here, so callers must not read or reuse it
        // after post returns.
        msg.recycle();
	}

    public synchronized void postInfo(String info) {
        postInfo(info, ImportanceLevel.NORMAL);
    }

	public synchronized void postInfo(String info,  ImportanceLevel importanceLevel) {
		Message msg = Message.obtain();
		msg.what = MSMasks.createMask(MSMasks.INFO);
		// arg1 carries the display duration, which MSInfoHandler passes on as durationMillisec.
		msg.arg1 = importanceLevel.durationMillisec; // int duration in millisecond
		// A null or whitespace-only text becomes an empty string, so receivers never see null.
		msg.obj = (StringUtils.isBlank(info) ? "" : info);
		
		post(msg);
	}

    /**
     * Maps importance to display time: LOW is 2000 ms, NORMAL 4000 ms and HIGH 6000 ms.
     */
    public enum ImportanceLevel {
        LOW(2000), NORMAL(4000), HIGH(6000);

        private int durationMillisec;
        ImportanceLevel(int durationMillisec){
            this.durationMillisec = durationMillisec;
        }
    }
}
