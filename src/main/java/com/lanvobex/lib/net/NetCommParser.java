/*
 * Base for response parsers. The manager calls processResponse only for status 200, and a null
 * return is reported as a network failure.
 */
package com.lanvobex.lib.net;

import org.apache.http.HttpResponse;

public abstract class NetCommParser
{	
	protected NetCommParser()
	{
	}
	
	protected Object processResponse( HttpResponse response )
	{
		return null;
	}
}
