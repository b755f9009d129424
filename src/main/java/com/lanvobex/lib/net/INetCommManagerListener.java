/*
 * Callbacks for a request's lifecycle. The manager calls them on the request's worker thread:
 * started before the HTTP call, then success or failure unless the task was cancelled.
 */
package com.lanvobex.lib.net;

public interface INetCommManagerListener
{
	public void onRequestStarted( NetCommRequest request );
	public void onRequestSuccess( NetCommRequest request, Object result );
	public void onRequestFailure( NetCommRequest request, Failure failure );
}
