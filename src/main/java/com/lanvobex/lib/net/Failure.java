/*
 * Holds a failure reason code together with the HTTP status it came with. When not given, the
 * status defaults to 200 and the code to NOT_DEFINED.
 */
package com.lanvobex.lib.net;

public class Failure
{
	public static final int NOT_DEFINED = 0;
	private int mResponseStatusCode = StatusCode.OK;
	private int mCode = NOT_DEFINED;

	public Failure()
	{
	}

	/**
	 * The status stays at OK, so getResponseStatusCode returns 200 for failures built this way.
	 */
	public Failure( int code )
	{
		mCode = code;
	}

	public Failure( int responseStatusCode, int code )
	{
		mResponseStatusCode = responseStatusCode;
		mCode = code;
	}
	
	public int getCode()
	{
		return mCode;
	}

	public void setCode( int code )
	{
		mCode = code;
	}

	public int getResponseStatusCode()
	{
		return mResponseStatusCode;
	}

	public void setResponseStatusCode( int responseStatusCode )
	{
		mResponseStatusCode = responseStatusCode;
	}

}
