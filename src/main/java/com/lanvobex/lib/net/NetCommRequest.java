/*
 * Base for requests. Subclasses choose an HTTP method and override the matching builder, which the
 * manager calls when the task runs; the defaults return null. A string-keyed tag map lets the
 * manager attach its task under TAGKEY_REQUEST_TASK, so the request can later be found and
 * cancelled in the queue.
 */
package com.lanvobex.lib.net;

import java.util.HashMap;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

public abstract class NetCommRequest
{
	public static final String TAGKEY_REQUEST_TASK = "TAG_REQUEST_TASK";

	private RequestType mRequestType;
	private HashMap<String, Object> mTags;

	/**
	 * The manager rejects requests of type NOT_DEFINED. Subclasses using this constructor must
	 * therefore override getType, as LscommRequest does.
	 */
	protected NetCommRequest()
	{
		this( RequestType.NOT_DEFINED );
	}

	protected NetCommRequest( RequestType requestType )
	{
		this.mRequestType = requestType;
		mTags = new HashMap<String, Object>();
	}

	public enum RequestType
	{
		NOT_DEFINED,
		GET,
		POST,
		PUT,
		DELETE;
	}

	public RequestType getType()
	{
		return mRequestType;
	}

	/**
	 * A null key stores nothing and returns false. A null value is stored under a non-null key.
	 */
	public boolean setTag( String tagKey, Object tag )
	{
		boolean result = false;

		if( tagKey != null )
		{
			mTags.put( tagKey, tag );
			result = true;
		}

		return result;
	}

	/**
	 * Returns null both for a null key and for a key never set.
	 */
	public Object getTag( String tagKey )
	{
		Object result = null;
		if( tagKey != null )
		{
			result = mTags.get( tagKey );
		}

		return result;
	}

	protected HttpGet get()
	{
		return null;
	}

	protected HttpPost post()
	{
		return null;
	}

	protected HttpPut put()
	{
		return null;
	}

	protected HttpDelete delete()
	{
		return null;
	}
}
