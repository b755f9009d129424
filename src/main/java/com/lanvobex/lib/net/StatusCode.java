/*
 * HTTP status values the manager compares against, plus -1 marking a failure that came with no
 * response.
 */
package com.lanvobex.lib.net;

public class StatusCode
{
	public static final int NOT_DEFINED = -1;
	public static final int OK = 200;
	public static final int NOT_FOUND = 404;
	public static final int INTERNAL_SERVER_ERROR = 500;
}
