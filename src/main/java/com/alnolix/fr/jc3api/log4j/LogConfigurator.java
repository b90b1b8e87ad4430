package com.alnolix.fr.jc3api.log4j;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The served android-logging-log4j configurator, with a pattern for the logcat tag: its logcat
 * appender is replaced by this package's LogCatAppender, which takes the tag layout.
 */
public class LogConfigurator extends de.mindpipe.android.logging.log4j.LogConfigurator {

	protected String logCatTagPattern_ = "%c";

	public void setLogCatTagPattern(String logCatTagPattern) {
		logCatTagPattern_ = logCatTagPattern;
	}

	@Override
	public void configure() {
		super.configure();
		if (isUseLogCatAppender()) {
			Logger root = Logger.getRootLogger();
			List<Appender> appenders = new ArrayList<Appender>();
			for (Object appender : Collections.list(root.getAllAppenders())) {
				appenders.add((Appender) appender);
			}
			for (Appender appender : appenders) {
				if (appender instanceof de.mindpipe.android.logging.log4j.LogCatAppender) {
					root.removeAppender(appender);
				}
			}
			root.addAppender(new LogCatAppender(new PatternLayout(getLogCatPattern()), new PatternLayout(logCatTagPattern_)));
		}
	}
}
