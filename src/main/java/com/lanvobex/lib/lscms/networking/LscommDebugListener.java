/*
 * Logs each successful response body under this class's tag and ignores start and failure events.
 * It relies on the parser having produced a String result.
 */
package com.lanvobex.lib.lscms.networking;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.net.Failure;
import com.lanvobex.lib.net.INetCommManagerListener;
import com.lanvobex.lib.net.NetCommRequest;

public class LscommDebugListener implements INetCommManagerListener
{
	public static final String CLASS_NAME = "LscommDebugListener";
	
	@Override
	public void onRequestStarted(NetCommRequest request)
	{
	}

	@Override
	public void onRequestSuccess( NetCommRequest request, Object result )
	{
		// The cast throws ClassCastException if the parser returned anything else, such as an
		// LscmsObjectList.
		String data = (String)result;
		
		AppLog.msg(CLASS_NAME, data);
	}

	@Override
	public void onRequestFailure(NetCommRequest request, Failure failure)
	{
	}

}
