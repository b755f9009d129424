package com.lanvobex.lib.log;

import android.util.Log;

/**
 * Application logging class. 
 */
public class AppLog {
	public static final String CLASS_NAME		= "AppLog";
	
	private static String sSeparator = ", ";
	private static String sAppName = "Lanvobex";
	private static boolean sDebugMode = false;
	private static boolean sLogfile = false;
	
	/**
	 * Initializes logging
	 * @param iAppName String describing the application
	 * @param iDebugMode Debug mode on and off
	 * @param iLogfile Logfile mode? Not implemented yet!
	 */
	public static void init(String iAppName, boolean iDebugMode, boolean iLogfile) {
		// Later calls replace all three settings; sLogfile is stored but never read in this class.
		sAppName = iAppName;
		sDebugMode = iDebugMode;
		sLogfile = iLogfile;
	}

	/**
	 * Sets separator string for log method
	 * @param separator
	 */
	public static void setSeparator(String separator) {
		sSeparator = separator;
	}
	
	
	/**
	 * Sends a message to the log, parameters separated by separator string (default: ", ").<br />
	 * Usage:<br />AppLog.msg("SomeClassName", var1, var2, 5, "Another variable" );
	 * @param iClassName Class name of the object called in
	 * @param iMessages Messages to be dumped
	 */
	public static void msg (String iClassName, Object... iMessages) {
		// When debug mode is off nothing is built or logged, so callers can pass costly toString()
		// values freely.
		if (sDebugMode) {
			String message = iClassName + " -- ";
			for (Object o:iMessages) {
				if (o != null) {
					message = message + o.toString() + sSeparator;
				} else {
					message = message + "{NULL}" + sSeparator;
				}
			}
			// Strips the separator appended after the last value; with no values it cuts into the
			// "ClassName -- " prefix instead.
			message = message.substring(0, message.length()-sSeparator.length() );
			Log.d(sAppName, message);
		}
	}
	
	/**
	 * Dumps information about the parameter
	 * @param iClassName Class name
	 * @param iVariableName Variable name
	 * @param iVariable Variable itself
	 */
	public static void dump(String iClassName, String iVariableName, Object iVariable) {
		if (iVariable == null) {
			msg(iClassName, "(" + null + ")" + iVariableName + " = " + null);
		} else {
			msg(iClassName, "(" + iVariable.getClass().toString() + ")" + iVariableName + " = " + iVariable.toString());
		}
	}	
	
	/**
	 * Dumps crash out to log (and kills the process if requested)
	 * @param iClassName
	 * @param iThrowable
	 */
	public static void crash(String iClassName, Throwable iThrowable, boolean iKillProcess) {
		msg(iClassName, "We are crashing now... Details below:");
		msg(iClassName, iThrowable.getClass().toString());
		msg(iClassName, iThrowable.getMessage());
		
		// Frames are tagged with AppLog's own class name rather than iClassName.
		for (StackTraceElement ste:iThrowable.getStackTrace()) {
			AppLog.msg(AppLog.CLASS_NAME, ste.toString() );
		}
		
		// The frames again, in one line under the caller's class name.
		msg(iClassName, (Object[]) iThrowable.getStackTrace() );
		
		if (iKillProcess) {
			msg(iClassName, "Self destruction now... Have a nice day!");
			// Kills the current process right after logging; code after crash() does not run when
			// iKillProcess is true.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
