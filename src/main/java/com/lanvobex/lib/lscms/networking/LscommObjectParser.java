/*
 * Reuses the list parsing and keeps only the first object. It returns null when parsing failed or
 * the response had no keys.
 */
package com.lanvobex.lib.lscms.networking;

import com.lanvobex.lib.lscms.LscmsObjectList;

import org.apache.http.HttpResponse;

public class LscommObjectParser extends LscommListParser
{
	public LscommObjectParser( String cat )
	{
		super( cat );
	}
	
	@Override
	protected Object processResponse( HttpResponse response )
	{
		LscmsObjectList list = (LscmsObjectList)super.processResponse( response );

		return (list != null && list.getObjectCount() > 0)? list.getObject(0) : null;
	}
}
