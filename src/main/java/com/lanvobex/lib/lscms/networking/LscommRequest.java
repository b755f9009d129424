/*
 * Builds a GET request whose URL is the host followed by optional get, cat, type, id and revision
 * query parameters, in that order. The first parameter present gets '?' and later ones '&'. Null
 * strings and the -1 sentinels leave a parameter out, and the category is kept for listeners to
 * read back.
 */
package com.lanvobex.lib.lscms.networking;

import com.lanvobex.lib.net.NetCommRequest;

import org.apache.http.client.methods.HttpGet;

public class LscommRequest extends NetCommRequest
{
	/**
	 * Because -1 means "omit", -1 can never be sent as a real id or revision.
	 */
	public static final int REVISION_NOT_DEFINED = -1;
	public static final int ID_ALL = -1;
	
	String mURL = "";
	String mCategory = "";
	
	/**
	 * Example: host "h", get "list", cat "news", type null, id -1, revision 4 gives
	 * "h?get=list&cat=news&revision=4". Values are appended without URL encoding.
	 */
	public LscommRequest( String host, String get, String cat, String type, int id, int revision )
	{
		// build URL
		boolean first = true;
		mCategory = cat;
		mURL = host;
		
		if( get != null )
		{
			if( first )
			{
				mURL += "?";
			}
			else
			{
				mURL += "&";
			}
			first = false;
			
			mURL += "get="+get;
		}
		
		if( cat != null )
		{
			if( first )
			{
				mURL += "?";
			}
			else
			{
				mURL += "&";
			}
			first = false;
			
			mURL += "cat="+cat;
		}		
		
		if( type != null )
		{
			if( first )
			{
				mURL += "?";
			}
			else
			{
				mURL += "&";
			}
			first = false;
			
			mURL += "type="+type;
		}		
		
		if( id != ID_ALL )
		{
			if( first )
			{
				mURL += "?";
			}
			else
			{
				mURL += "&";
			}
			first = false;
			
			mURL += "id="+id;
		}

		// Revision is the last parameter, so first needs no further update here.
		if( revision != REVISION_NOT_DEFINED )
		{
			if( first )
			{
				mURL += "?";
			}
			else
			{
				mURL += "&";
			}
			
			mURL += "revision="+revision;
		}
	}
	
	@Override
	public RequestType getType()
	{
		return RequestType.GET;
	}

	@Override
	protected HttpGet get()
	{
		return new HttpGet(mURL);
	}
	
	public String getCategory()
	{
		return mCategory;
	}
}
