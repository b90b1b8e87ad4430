package com.alnolix.c3driver;

import com.alnolix.fr.jc3api.JC3ApiConstants;

public final class C3net implements JC3ApiConstants {
	// loading the so
	static {
		// Runs once at class initialization. If the library cannot be loaded, UnsatisfiedLinkError
		// is thrown and the class cannot be used.
		System.loadLibrary("c3driver-jni");
	}

	private C3net() {
	}

	public native void stop();

	public native int start(String xdevicefile);

	/**
	 * Implemented using the Singleton pattern, so only one instance is
	 * available.
	 *
	 */
	private static C3net instance_ = null;

	public static C3net getInstance() {
		if (instance_ == null) {
			instance_ = new C3net();
		}
		return instance_;
	}
}
