package com.lanvobex.lib.net;

import com.lanvobex.lib.log.AppLog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetCommManager
{
	public static final String CLASS_NAME = "NetCommManager";
	
	/**
	 * The <code>NetCommRequest</code> manager for handling request tasks.
	 * Singleton pattern.
	 */
	private static NetCommManager sInstance = new NetCommManager();

	/* Timeout (milliseconds) to connect. Default 60 seconds. */
	protected static int sTimeoutConnection = 60000; 
	
	/* Timeout (milliseconds) to get data. Default 120 seconds. */
	protected static int sTimeoutSocket = 120000; 
	
	/* Queue in which the requests are stored. */
	protected LinkedBlockingQueue<RequestTask> mMainTasks = new LinkedBlockingQueue<RequestTask>();

	/* To identify whether there is a request that is currently being executed. */
	private boolean mExecuting = false;

	/**
	 * Gets the static instance of the network communication thread manager.
	 * @return The instance of <code>NetCommManager</code>.
	 */
	public static NetCommManager getInstance()
	{
		return sInstance;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	@Override
	public boolean equals( Object o )
	{
		return false;
	}

	private NetCommManager()
	{
		// Empty.
	}

	/**
	 * Adds a new <code>NetCommRequest</code> to the queue for processing
	 * tasks asynchronously.
	 * @param pRequest
	 *            The request to be processed.
	 * @param pParser
	 *            Parser to process the server response.
	 * @param pListener
	 *            The event handler for this request.
	 */
	synchronized public void addRequest( NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener )
	{
		// A null listener is allowed; the request then runs without callbacks.
		if( pRequest == null || pParser == null || pRequest.getType() == NetCommRequest.RequestType.NOT_DEFINED )
		{
			AppLog.msg(CLASS_NAME, "cannot make a request, missing parameters");
			throw new IllegalArgumentException("NetCommManager cannot make a request, missing parameters");
		}
		
		RequestTask task = new RequestTask(pRequest, pParser, pListener);

		// Keep a reference so it can be canceled.
		try
		{
			// The tag lets requestExistsInQueue and cancelRequest find this task later.
			pRequest.setTag(NetCommRequest.TAGKEY_REQUEST_TASK, task);
			mMainTasks.put(task);
		}
		catch (InterruptedException e)
		{
			AppLog.msg(CLASS_NAME, e.getMessage());
		}
		catch (NullPointerException e)
		{
			AppLog.msg(CLASS_NAME, e.getMessage());
		}

		// Now that the new request was added, execute the first one in the
		// queue
		// if there isn't already on executing.
		executeQueuedTasks(false);
	}

	
	/**
	 * Executes a network request immediately, without adding it to the queue
	 * @param pRequest
	 *            The request to be processed.
	 * @param pParser
	 *            Parser to process the server response.
	 * @param pListener
	 *            The event handler for this request.
	 */
	synchronized public void executeRequest( NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener )
	{
		if( pRequest == null || pParser == null || pRequest.getType() == NetCommRequest.RequestType.NOT_DEFINED )
		{
			AppLog.msg(CLASS_NAME, "cannot make a request, missing parameters");
			throw new IllegalArgumentException("NetCommManager cannot make a request, missing parameters");
		}
		
		// Single tasks never enter the queue and do not start the next queued task when they
		// finish.
		RequestTask task = new RequestTask(true, pRequest, pParser, pListener);
		
		// Keep a reference so it can be canceled.
		pRequest.setTag(NetCommRequest.TAGKEY_REQUEST_TASK, task);
		
		// This runs in parallel with any queued task, because it ignores mExecuting.
		task.execute();
	}
	
	
	/**
	 * Executes the queued http requests asynchronously. If there is an item
	 * waiting in the queue, it will execute the first request
	 * in the queue.
	 * @param shouldExecuteNextTask
	 *            Indicates if the <code>RequestTask</code> that should be
	 *            launched is the next one in the queue or the one on top of it.
	 *            Set to TRUE when launching the next request, set to FALSE
	 *            when adding a new request to the queue so it can get executed
	 *            immediately if there isn't already one executing.
	 */
	synchronized public void executeQueuedTasks( boolean shouldExecuteNextTask )
	{
		// If there isn't already a request being processed.
		if( !mExecuting || shouldExecuteNextTask )
		{
			// If there is a task in the queue.
			if( mMainTasks.size() > 0 )
			{
				// Get the reference but don't remove it.
				RequestTask task = mMainTasks.peek();
				if( task != null )
				{
					try
					{
						// Execute the request task if it wasn't cancelled
						// before; a cancelled one left in the queue is dropped.
						if( !task.isCancelled() )
						{
							task.execute();
							mExecuting = true;
						}
						else
						{
							mMainTasks.poll();
							mExecuting = false;
						}
					}
					catch( IllegalStateException e )
					{
						// Silent catch.
					}
				}
				else
				{
					AppLog.msg(CLASS_NAME, "task is null");
					mExecuting = false;
					/* 
					 *Remove the first one in the queue that should be pushed for being executed.
					 *Using poll() instead of remove() because the latter throws an exception if the queue is empty at that very moment. And we don't need to throw an exception here. 
					 */
					mMainTasks.poll();

				}

				// Checking for thread safety.
				if( !mExecuting && !mMainTasks.isEmpty() )
				{
					// Launch the next one in the queue.
					executeQueuedTasks(true);
				}
			}
			else
			{
				AppLog.msg(CLASS_NAME, "nothing to execute");
				mExecuting = false;
			}
		}
	}

	
	/**
	 * Sets all the pending web hitting requests as cancelled so they don't get
	 * executed anymore. The running one cannot be stopped cuz it's hitting the
	 * web straight from java.
	 */
	synchronized public void cancelAllRequestsInQueue()
	{
		// The running task is the queue head, so it is cancelled too. Its HTTP call still
		// finishes, but its listener is skipped.
		for( RequestTask task : mMainTasks )
		{
			if( task != null && !task.isCancelled() )
			{
				task.cancel();
			}
		}

		mMainTasks.clear();
		// Clearing the flag lets the next addRequest start a task at once, even if the cancelled
		// one is still on its thread; that task then finds the new one started and leaves it.
		mExecuting = false;
	}

	
	/**
	 * Cancels the specific <code>NetCommRequest</code> if it is in the queue
	 * waiting to be processed.
	 * @param request
	 *            The request to be canceled.
	 */
	synchronized public void cancelRequest( NetCommRequest request )
	{
		// This uses the tag set in addRequest, so a request that was never queued is ignored.
		if( requestExistsInQueue(request) )
		{
			RequestTask taskToRemove = null;

			for( RequestTask task : mMainTasks )
			{
				if( task != null )
				{
					// Matching is by identity; only the last matching task is removed, though all
					// matches are cancelled.
					if( task.getRequest() == request )
					{
						taskToRemove = task;

						taskToRemove.cancel();
					}
				}
			}

			if( taskToRemove != null )
			{
				mMainTasks.remove(taskToRemove);
			}

			// Otherwise mExecuting stays as it was, even if the removed task was the running head.
			if( mMainTasks.isEmpty() )
			{
				mExecuting = false;
			}
		}
	}

	
	/**
	 * Cancels all the net communication requests of exactly the given class type.
	 * 
	 * @param requestClass
	 *            The type of the requests to be canceled.
	 */
	synchronized public void cancelRequest( Class<?> requestClass )
	{
		if( requestClass != null )
		{
			ArrayList<RequestTask> tasksToRemove = new ArrayList<RequestTask>();

			for( RequestTask task : mMainTasks )
			{
				// Only the exact runtime class matches; subclasses do not.
				if( ( task != null ) && ( task.getRequest().getClass() == requestClass ) )
				{
					tasksToRemove.add(task);
					task.cancel();
				}
			}

			for( RequestTask task : tasksToRemove )
			{
				mMainTasks.remove(task);
			}
			tasksToRemove.clear();

			if( mMainTasks.isEmpty() )
			{
				mExecuting = false;
			}
		}
	}

	
	/**
	 * Checks if the given <code>NetCommRequest</code> is currently in the
	 * queue waiting to be processed.
	 * @param request
	 *            The <code>NetCommRequest</code> that needs to be checked.
	 * @return true, if the request exists in the queue, false otherwise.
	 */
	synchronized public boolean requestExistsInQueue( NetCommRequest request )
	{
		boolean result = false;

		// This throws NullPointerException for a null request.
		RequestTask tagRequestTask = (RequestTask)request.getTag(NetCommRequest.TAGKEY_REQUEST_TASK);

		if( tagRequestTask != null )
		{
			result = mMainTasks.contains(tagRequestTask);
		}

		return result;
	}

	
	/**
	 * Checks if a request of exactly the given class exists in the queue.
	 * 
	 * @param requestClass
	 *            The class type to be checked.
	 * @return True if a request of this type exists in the queue; False otherwise.
	 */
	synchronized public boolean requestClassExistsInQueue( Class<?> requestClass )
	{
		boolean exists = false;

		for( RequestTask task : mMainTasks )
		{
			// A task in the queue is assumed to hold a non-null request.
			if( requestClass == task.getRequest().getClass() )
			{
				exists = true;
				break;
			}
		}

		return exists;
	}

	
	/**
	 * Setter for the timeout to connect.
	 * @param timeout
	 *            Timeout in milliseconds
	 */
	public static void setConnectionTimeout( int timeout )
	{
		// The new value applies to requests that start after the call; tasks already running keep
		// theirs.
		sTimeoutConnection = timeout;
	}

	
	/**
	 * Setter for the timeout to get the data.
	 * @param timeout
	 *            Timeout in milliseconds
	 */
	public static void setSocketTimeout( int timeout )
	{
		sTimeoutSocket = timeout;
	}

	
	/**
	 * Checks whether there is a running request or not.
	 * @return True, if there is a running request. False if not.
	 */
	public boolean isExecuting()
	{
		// This read is not synchronized, so it can briefly differ from the queue state.
		return mExecuting;
	}

	
	/* __ _________________________________________________ Inner Classes __ */
	
	/**
	 * RequestTask represents an asynchronous operation. The other classes must use this class through
	 * the <code>NetCommManager</code> who takes care of the internal events and the management of the
	 * webservices.
	 */
	public class RequestTask implements Runnable
	{
		private volatile boolean mCancelled;
		private boolean mStarted;
		private boolean mSingleTask;
		private NetCommRequest mRequest;
		private NetCommParser mParser;
		private INetCommManagerListener mListener;
		private Object mResult;
		private NetCommFailure mFailure;

		public boolean isCancelled()
		{
			return mCancelled;
		}

		public RequestTask( NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener )
		{
			this(false, pRequest, pParser, pListener);
		}
		
		public RequestTask( boolean singleTask, NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener )
		{
			this.mSingleTask = singleTask;
			this.mRequest = pRequest;
			this.mParser = pParser;
			this.mListener = pListener;
			this.mResult = null;
			this.mFailure = null;

			AppLog.msg(CLASS_NAME, "Added new request: " + pRequest.toString());
		}

		public NetCommRequest getRequest()
		{
			return mRequest;
		}

		/**
		 * Executes when <code>run()</code> is done.
		 */
		protected void onPostExecute()
		{
			// Remove the task from the queue if there's one.
			if (!mSingleTask) {
				// The task must leave the queue before executeQueuedTasks(true) peeks at the new
				// head, or it would run again.
				mMainTasks.remove(this);
			}

			// Call the delegate listener if one was provided and the request wasn't stopped.
			if( !isCancelled() && mListener != null )
			{
				// A result takes priority, so a parser that returns non-null means success
				// whatever else was recorded.
				if( mResult != null )
				{
					mListener.onRequestSuccess(mRequest, mResult);
				}
				else if( mFailure != null )
				{
					mListener.onRequestFailure(mRequest, mFailure);
				}
				else
				{
					// Neither a result nor a failure was recorded, e.g. after a network exception.
					mListener.onRequestFailure(mRequest, new NetCommFailure(StatusCode.NOT_DEFINED, NetCommFailure.NETWORK_PROBLEM));
				}
			}

			// Execute the next task in the queue.
			if (!mSingleTask) {
				// This runs even when the task was cancelled, so the queue keeps advancing.
				executeQueuedTasks(true);
			}
		}

		/**
		 * Made for being executed asynchronously. Runs the request, stores the parsed
		 * result or the failure and then calls <code>onPostExecute()</code>.
		 */
		public void run()
		{
			try
			{
				// Check before executing the request.
				if( isCancelled() )
				{
					return;
				}

				try
				{
					// Checking for thread safety.
					if( isCancelled() )
					{
						// Return immediately and finish the task.
						return;
					}

					// First, send start message.
					if( mListener != null )
					{
						mListener.onRequestStarted(mRequest);
					}
					
					// Check after sending the start message.
					if( isCancelled() )
					{
						// Return immediately and finish the task.
						return;
					}
					
					// Get parameters
					HttpParams httpParameters = new BasicHttpParams();

					// Set the timeout in milliseconds until a connection is established.
					HttpConnectionParams.setConnectionTimeout(httpParameters, sTimeoutConnection);

					// Set the timeout in milliseconds when waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, sTimeoutSocket);

					// Set the default charset to be used when retrieving entities.
					HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

					// Create a new client object with all the configuration parameters when executing a request.
					DefaultHttpClient client = new DefaultHttpClient();
					// A fresh client per request means no connection reuse and no cookies shared
					// between requests.
					client.setParams(httpParameters);

					HttpResponse response = null;

					// If the request is null, no call is made and the task ends as a
					// network-problem failure.
					if( mRequest != null )
					{
						// Execute the request
						switch( mRequest.getType() )
						{
							case GET:
								// A subclass that does not override the matching method passes
								// null here.
								response = client.execute(mRequest.get());
								break;
							case POST:
								response = client.execute(mRequest.post());
								break;
							case PUT:
								response = client.execute(mRequest.put());
								break;
							case DELETE:
								response = client.execute(mRequest.delete());
								break;
							case NOT_DEFINED:
							default:
								AppLog.msg(CLASS_NAME, "RequestType.NOT_DEFINED");
								// After this return, finally still calls onPostExecute, which
								// reports a network-problem failure.
								return;
						}
					}

					// Checking after executing the request.
					if( isCancelled() )
					{
						// Return immediately and finish the task.
						return;
					}

					// Once the HTTP call is made to the server, the HttpResponse
					// object contains all the information returned by the server.
					if( response != null )
					{
						int statusCode = response.getStatusLine().getStatusCode();

						if( statusCode != StatusCode.OK )
						{
							AppLog.msg(CLASS_NAME, "Feed encountered status code: " + Integer.toString(statusCode));
						}

						switch( statusCode )
						{
							case StatusCode.OK:
								// Continue with the parser
								mResult = mParser.processResponse(response);
								break;

							case StatusCode.NOT_FOUND:
								mFailure = new NetCommFailure(statusCode, NetCommFailure.NOT_FOUND);
								break;

							case StatusCode.INTERNAL_SERVER_ERROR:
								mFailure = new NetCommFailure(statusCode, NetCommFailure.INTERNAL_SERVER_ERROR);
								break;

							default:
								// Any other status, including other 2xx codes, is treated as a
								// network problem.
								mFailure = new NetCommFailure(statusCode, NetCommFailure.NETWORK_PROBLEM);
								break;
						}
					}
				}
				catch( UnknownHostException e )
				{
					// Silent catch.
				}
				catch( ClientProtocolException e )
				{
					AppLog.msg(CLASS_NAME, e.getMessage());
				}
				catch( IOException e )
				{
					AppLog.msg(CLASS_NAME, e.getMessage());
				}
			}
			finally
			{
				// This always runs, so the queue advances even after exceptions or early returns.
				onPostExecute();
			}
		}

		/**
		 * Marks the task as cancelled.
		 */
		public void cancel()
		{			
			mCancelled = true;
		}
		
		/**
		 * Starts the background (asynchronous) task, once.
		 */
		public void execute()
		{
			if( mStarted )
			{
				return;
			}
			mStarted = true;
			// Each execution gets its own new thread; there is no pool.
			Thread thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Add a sentinel to the queue that tells the caller when the queue is executing
	 * the sentinel. The sentinel will execute when the queue is empty of normal requests.
	 *
	 * @param runnable The runnable to execute when the sentinel is running.
	 */
	public void addSentinel(final Runnable runnable)
	{
		// The dummy GET has no get() override. If its HTTP call were ever made it would receive
		// null, but the listener cancels it first.
		NetCommRequest dummyRequest = new NetCommRequest(NetCommRequest.RequestType.GET) {};
		NetCommParser dummyParser = new NetCommParser() {
			@Override
			protected Object processResponse(HttpResponse response)
			{
				return null;
			}
		};
		INetCommManagerListener sentinelListener = new INetCommManagerListener() {
			@Override
			public void onRequestStarted(NetCommRequest request) {
				// This runs on the worker thread once every request queued earlier has finished.
				runnable.run();
				// Cancelling from onRequestStarted makes run() return before any HTTP call is
				// made, and the cancelled sentinel still advances the queue.
				NetCommManager.getInstance().cancelRequest(request);
			}

			@Override
			public void onRequestSuccess(NetCommRequest request, Object result) {}

			@Override
			public void onRequestFailure(NetCommRequest request, Failure failure) {}
		};

		addRequest(dummyRequest, dummyParser, sentinelListener);
	}
}
