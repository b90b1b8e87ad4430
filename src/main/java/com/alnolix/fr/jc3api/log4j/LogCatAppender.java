/*
 * Forwards log4j events to Android's logcat, taking the tag from one layout and the message text
 * from another. AppenderSkeleton applies its threshold and filters, then calls append, where the
 * event level picks the Log method. A throwable attached to the event is passed on so logcat
 * prints its stack trace. The constructors chain down to the two-layout form, filling in defaults
 * for whichever layout is not given.
 */
package com.alnolix.fr.jc3api.log4j;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogCatAppender extends AppenderSkeleton {
	
	/**
	 * Formats each event into the logcat tag. The shorter constructors default it to "%c", the
	 * logger name.
	 */
	protected Layout tagLayout;
	
	public LogCatAppender(Layout layout, Layout tagLayout) {
		
		// set layout
		setLayout(layout);
		
		// set TAG Layout
		setTagLayout(tagLayout);
	}
	
	public LogCatAppender(Layout layout) {
		
		// set default tag layout
		this (layout, new PatternLayout("%c"));
	}
	
	public LogCatAppender() {

		// set defaut layout
		this (new PatternLayout("%m%n"));
	}
	
	/**
	 * DEBUG, INFO, WARN and ERROR go to the same-named logcat priorities, TRACE to verbose and
	 * FATAL to wtf. Any other level, such as ALL or OFF, matches no case and writes nothing. Both
	 * layouts format the event again on every call.
	 */
	protected void append(LoggingEvent event) {
		
		switch(event.getLevel().toInt()) {
		
		case Level.DEBUG_INT :
			if (event.getThrowableInformation()!=null)
				Log.d(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
			else
				Log.d(getTagLayout().format(event), getLayout().format(event));
			break;
			
		case Level.WARN_INT :
			if (event.getThrowableInformation()!=null)
				Log.w(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
			else
				Log.w(getTagLayout().format(event), getLayout().format(event));
			break;
			
		case Level.ERROR_INT :
			if (event.getThrowableInformation()!=null)
				Log.e(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
			else
				Log.e(getTagLayout().format(event), getLayout().format(event));
			break;
			
		case Level.INFO_INT :	
			if (event.getThrowableInformation()!=null)
				Log.i(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
			else
				Log.i(getTagLayout().format(event), getLayout().format(event));
			break;
			
		case Level.TRACE_INT :	
			if (event.getThrowableInformation()!=null)
				Log.v(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
			else
				Log.v(getTagLayout().format(event), getLayout().format(event));
			break;
			
		case Level.FATAL_INT :		
			if (event.getThrowableInformation()!=null)
				Log.wtf(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
			else
				Log.wtf(getTagLayout().format(event), getLayout().format(event));
			break;
		}
	}

	public void close() {
	}

	/**
	 * Returning true tells log4j configuration that a message layout is required. It does not
	 * cover the separate tag layout.
	 */
	public boolean requiresLayout() {
		return true;
	}
	
	public Layout getTagLayout() {
		return tagLayout;
	}

	public void setTagLayout(Layout tagLayout) {
		this.tagLayout = tagLayout;
	}
	
}
