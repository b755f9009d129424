/*
 * Installs a process-wide handler for uncaught exceptions that wraps whichever default handler was
 * set before. The first exception is logged through AppLog.crash, which ends the process; any
 * later one goes to the wrapped handler.
 */
package com.lanvobex.lib.log;

import android.app.Application;
import android.content.Context;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	Thread.UncaughtExceptionHandler mExceptionHandler;
	String mToast;
	Context mContext;
	
	
	boolean mExceptionHappened = false;

	
	ExceptionHandler(Context iContext, String iToast, Thread.UncaughtExceptionHandler iExceptionHandler) {
		mContext = iContext;
		mToast = iToast;
		mExceptionHandler = iExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The flag makes an exception thrown while the first crash is being handled go to the
		// previous handler instead of coming back here.
		if (!mExceptionHappened) {
			mExceptionHappened = true;
			AppLog.crash(t.getName(), e, true);
		} else {
			mExceptionHandler.uncaughtException(t, e);
		}
	}

	/**
	 * Registers obscure exception handler. Just call ExceptionHandler.registerThis(this, "Application crashed see you later!")
	 * @param iContext
	 * @param iToast
	 */
	public static void registerThis(Application iContext, String iToast) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(iContext, iToast, Thread.getDefaultUncaughtExceptionHandler()));
	}
	
}
