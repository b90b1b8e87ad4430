/*
 * Starts shared app services in order: it stores the context first, then sets up logging and the
 * image loader, and both executors start their core threads ahead of use.
 */
package fr.zalritia.core;

import android.content.Context;

import fr.zalritia.datas.AndroidLoggingHandler;

public class RoverCash {
	
	public static void initRoverCash(Context context){
		CommonsCore.setContext(context);
		CommonsCore.configureLog4JAppender();
		AndroidLoggingHandler.reset(new AndroidLoggingHandler());
		CommonsCore.configureUniversalImageLoader();
		CommonsCore.ROVERCASH_EXECUTOR.prestartAllCoreThreads();
		CommonsCore.ROVERCASH_IMAGES_EXECUTOR.prestartAllCoreThreads();
	}

}
