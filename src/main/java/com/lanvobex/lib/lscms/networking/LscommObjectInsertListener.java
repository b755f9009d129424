/*
 * Stores the single object produced by a successful request in the shared LscmsDatabase instance,
 * after logging its id and category. Start and failure events do nothing.
 */
package com.lanvobex.lib.lscms.networking;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.lscms.LscmsDatabase;
import com.lanvobex.lib.lscms.LscmsObject;
import com.lanvobex.lib.net.Failure;
import com.lanvobex.lib.net.INetCommManagerListener;
import com.lanvobex.lib.net.NetCommRequest;

public class LscommObjectInsertListener implements INetCommManagerListener
{
	public static final String CLASS_NAME = "LscommObjectInsertListener";
	
	@Override
	public void onRequestStarted(NetCommRequest request)
	{
		
	}

	@Override
	public void onRequestSuccess( NetCommRequest request, Object result )
	{
		// Expects a single-object parser such as LscommObjectParser. A null parse result never
		// arrives here, because the manager reports it as a failure.
		LscmsObject object = (LscmsObject)result;
		
		AppLog.msg(CLASS_NAME, "Inserting object: "+object.getId()+" "+object.getCat());

		LscmsDatabase.getInstance().insertObject(object);
	}

	@Override
	public void onRequestFailure(NetCommRequest request, Failure failure)
	{
	}

}
