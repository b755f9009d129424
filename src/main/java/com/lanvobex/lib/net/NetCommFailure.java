/*
 * Adds the codes the manager assigns: NOT_FOUND for 404, INTERNAL_SERVER_ERROR for 500, and
 * NETWORK_PROBLEM for other statuses or when no response was recorded.
 */
package com.lanvobex.lib.net;

public class NetCommFailure extends Failure
{
	public static final int NETWORK_PROBLEM = 1;
	public static final int NOT_FOUND = 2;
	public static final int INTERNAL_SERVER_ERROR = 3;

	public NetCommFailure()
	{
		super();
	}

	public NetCommFailure( int responseStatusCode, int code )
	{
		super( responseStatusCode, code );
	}
	
	public NetCommFailure( int code )
	{
		super( code );
	}
}
