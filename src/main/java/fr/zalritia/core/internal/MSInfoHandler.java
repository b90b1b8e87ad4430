package fr.zalritia.core.internal;

import android.os.Message;

/**
 * Handler which consumes only the {@link MSMasks}.INFO Messages.
 */
public abstract class MSInfoHandler extends MSHandler {

	public MSInfoHandler() {
		super(MSMasks.createMask(MSMasks.INFO));
	}
	
	@Override
	public void handle(Message msg) {
		// A null obj arrives as the text "null"; arg1 carries the duration in milliseconds.
		handle(String.valueOf(msg.obj), msg.arg1);
	}
	
	public abstract void handle(String info, int durationMillisec);
	
}
