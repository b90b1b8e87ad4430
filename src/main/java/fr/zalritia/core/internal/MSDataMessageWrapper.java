package fr.zalritia.core.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.datas.model.LMBMetaModel;

public class MSDataMessageWrapper {
	
	public static final int CREATED = 1;
	public static final int UPDATED = 2;
	public static final int DELETED = 3;


	private Message message;

	/**
	 * @param state : {@link #CREATED}, {@link #UPDATED} or {@link #DELETED}
	 * @param data : the data concerned by the message
	 */
	public MSDataMessageWrapper(int state, LMBMetaModel data) {
		// Targets a handler on the main looper; what is the DATA mask, arg1 the state, arg2 is
		// unused at -1 and obj the model.
		message = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.DATA, state, -1, data);
	}
	
	public Message getMessage() {
		return message;
	}
}
