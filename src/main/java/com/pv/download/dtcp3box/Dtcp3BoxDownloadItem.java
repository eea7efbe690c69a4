/*
 * Drives a download that a remote box performs, using HTTP requests to RPC URLs under `baseUri`;
 * no bytes are copied here. `performDownload` sends the start request. On a 200 reply it sends the
 * finish request on another thread, and `pollStatus` then asks the status URL every second. It
 * parses replies of the form "downloaded/total/code" into progress until the transfer completes,
 * or too many bad replies or network errors end it. `fail` sends the stop request from a
 * background thread and ends the notification. Nothing is saved to preferences, and there is no
 * local target file.
 */
package com.pv.download.dtcp3box;

import android.content.SharedPreferences;

import com.pv.download.DownloadItem;
import com.pv.download.DownloadManager;
import com.pv.utils.Logger;

import java.io.File;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Dtcp3BoxDownloadItem extends DownloadItem
{
	/**
	 * Returned by `getUri`. `baseUri` is used only to build the four RPC URLs.
	 */
	private URI serverUri;
	private URI baseUri;
	private String stopUrl;
	private String downloadUrl;	
	private String statusUrl;	
	private String finishUrl;
		
	/**
	 * Created on first use and reused for the start and status requests. The finish and stop
	 * threads each create their own client.
	 */
	private HttpClient httpClient;
	/**
	 * Holds the request in flight so that `detachThread` can abort it.
	 */
	private HttpGet httpGet;
	private HttpResponse httpResponse;
	
	public Dtcp3BoxDownloadItem(DownloadManager manager, URI serverUri, URI baseUri,  String bookmark, String name)
	{
		super(manager, name, bookmark);
		
		this.serverUri = serverUri;
		this.baseUri = baseUri;
		
		this.downloadUrl = baseUri.normalize() + "/nmc/rpc/dtcp_content_download?operation=start&resource=mobile&file=" + bookmark;
		// Drops a single trailing comma: bookmark "a,b," gives a URL ending in "file=a,b".
		if (this.downloadUrl.lastIndexOf(",") == this.downloadUrl.length()-1)
		{
			this.downloadUrl = this.downloadUrl.substring(0, this.downloadUrl.length()-1);
		}
		this.statusUrl = baseUri.normalize() + "/nmc/rpc/dtcp_content_download?operation=getstatus";
		this.finishUrl = baseUri.normalize() + "/nmc/rpc/dtcp_content_download?operation=finish";
		this.stopUrl = baseUri.normalize() + "/nmc/rpc/dtcp_content_download?operation=stop";
		
		this.filePath = downloadUrl;		
		this.bytesDownloaded = 0;
		this.totalSize = -1;

		Logger.verbose("Dtcp3BoxMoveDownloadItem", "downloadURL:" + this.downloadUrl);
		Logger.verbose("Dtcp3BoxMoveDownloadItem", "statusURL:" + this.statusUrl);
	
		this.manager.notifyStatus(this, 8, null);
	}

	/**
	 * Writes nothing and returns false, so this item is not persisted.
	 */
	@Override
	protected boolean saveState(SharedPreferences.Editor editor, String prefix)
	{
		return false;
	}
	
	@Override
	public URI getUri() 
	{
		return serverUri;
	}
	
	@Override
	protected void performDownload() 
	{

		synchronized (manager)
		{
			if (state == 1)
			{
				return;
			}
			
			state = 1;
		}
	
		// The start request runs on the calling thread, outside the lock.
		ensureHttpClient();
		httpGet = new HttpGet(downloadUrl);
		try
		{
			httpResponse = httpClient.execute(httpGet);
		}
		catch (Throwable e) 
		{
			synchronized (manager)
			{
				// An error that arrives after the item is detached from this thread is dropped
				// without a report.
				if (thread != Thread.currentThread())
				{
					return;
				}
				Logger.error("Dtcp3BoxMoveDownloadItem", "could not create connection", e);
				handleError(e);
			}
			return;
		}
		
		// Once a 200 start reply arrives, the finish request is sent on its own thread. It gets up
		// to 3 attempts, and errors are only logged.
		Thread finishThread = new Thread()
		{
			@Override
			public void run() 
			{
				HttpGet httpGet = new HttpGet(finishUrl);
				HttpClient httpClient = createHttpClient();
				
				for (int i = 0; i < 3; i++)
				{
					try 
					{
						httpClient.execute(httpGet);
						return;
					}
					catch (Throwable e)
					{
						Logger.error("Dtcp3BoxMoveDownloadItem", "finish failed", e);
					}
				}
			}
		};
		
		// Finish runs alongside status polling. A reply other than 200 skips finish and goes to
		// `handleResponse` as a failure.
		if (httpResponse.getStatusLine().getStatusCode() == 200)
		{
			finishThread.start();
		}
		handleResponse(httpResponse);
	}
	
	private void ensureHttpClient() 
	{
        if (httpClient == null)
        {
			httpClient = createHttpClient();
        }
	}
	
	/**
	 * On a reply other than 200, fails with the status and reason phrase, and calls
	 * `finalizeFailure` when `fail` returns true. On 200, sends status 1 and polls on this same
	 * thread.
	 */
	private void handleResponse(HttpResponse response) 
	{
		int status = response.getStatusLine().getStatusCode();
		
		if (status != 200) 
		{
			String message = response.getStatusLine().getReasonPhrase();
			Logger.error("Dtcp3BoxMoveDownloadItem", "transfer error: " + status + " - " + message);
			synchronized (manager)
			{
				if (fail("connection error " + status + " - " + message, null))
				{
					finalizeFailure();	
				}
			}
		} 
		else 
		{
			synchronized (manager)
			{
				manager.notifyStatus(this, 1, null);
			}
			pollStatus();
		}
	}
	
	private void pollStatus()
	{	
		String okStatus = "0";
		String progressStatus = "1";
		String resultStatus;
		String[] status;
		// Counts consecutive unusable replies. The fourth one ends the loop with `fail`. Example:
		// "0/1000/0" sets this to 3, and the wrong-status step raises it to 4, so the download
		// fails at once.
		int wrongStatus = 0;
		// Counts consecutive request failures. The fourth one ends the loop.
		int retry = 0;
		boolean received;
		
		// If the item no longer belongs to this thread, polling is skipped and only
		// `onDownloadFinished` runs.
		if (thread == Thread.currentThread())
		{
			try
			{
				synchronized (manager)
				{
					notification = manager.startNotification(this, false);
				}
				
				startBytes = unusedLong = System.currentTimeMillis();
				resumeOffset = 0;
				while (true)
				{
					TimeUnit.MILLISECONDS.sleep(1000);
					received = false;
					try
					{
						ensureHttpClient();
						httpGet = new HttpGet(statusUrl);
						httpResponse = httpClient.execute(httpGet);
						
						resultStatus = EntityUtils.toString(httpResponse.getEntity());
						status = resultStatus.split("/");
						received = true;

						// Replies that do not have three parts, or that have an unknown code, fall
						// through to the wrong-status count.
						if (status.length == 3)
						{
							Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: " + status[0] + "/" + status[1] + "/" + status[2]);
							
							if (status[2].equals(okStatus)) 
							{
								this.bytesDownloaded = Long.parseLong(status[0]);
								this.totalSize = Long.parseLong(status[1]);
								if (this.bytesDownloaded > 0)
								{
									Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: break finish download");
									break;
								}
								// a finished transfer without any bytes fails at once
								wrongStatus = 3;
							}
							else if (status[2].equals(progressStatus))
							{
								this.bytesDownloaded = Long.parseLong(status[0]);
								this.totalSize = Long.parseLong(status[1]);
								long now = System.currentTimeMillis();
								if (now - unusedLong >= 1000) {
									// Update only once per second:
									unusedLong = now;
			
									synchronized (manager)
									{
										notification.show();
										manager.notifyStatus(this, 2, null);
									}
								}
								
								// A "0/0/1" reply waits another 10 s and then counts as a wrong
								// status, so four in a row fail after about 44 s.
								if (bytesDownloaded == totalSize && bytesDownloaded == 0)
								{
									TimeUnit.MILLISECONDS.sleep(10000);
								}
								else
								{
									wrongStatus = 0;
									retry = 0;
									continue;
								}
							}
						}

						// any other answer counts as a wrong status
						retry = 0;
						Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: get wrong status");
						wrongStatus = wrongStatus + 1;
						if (wrongStatus <= 3)
						{
							continue;								
						}
						
						Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: download failed");
						synchronized (manager)
						{
							fail(new Throwable("download failed"));	
						}
						break;
					}
					catch (Throwable e) 
					{
						if (received)
						{
							// errors after a status was received restart the retry count
							retry = 0;
						}
						Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: retry network failed");
						retry = retry + 1;
						// Each attempt follows a 1 s sleep, so four failed requests in a row end
						// the loop with `fail(e)`.
						if (retry == 4)
						{
							Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: network failed");
							synchronized (manager)
							{
								fail(e);	
							}
							break;
						}
					}
				}
			} 
			catch (Throwable e) 
			{
				Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: sleep failed");
				synchronized (manager)
				{
					fail(e);
				}
			}
		}
		Logger.debug("Dtcp3BoxMoveDownloadItem", "STATUS: complete");
		// Reached when the loop ends, whether it succeeded or called `fail`, and also when the
		// thread check fails.
		onDownloadFinished();
	}
		
	/**
	 * Asks the box to stop, ends the notification if it exists, then passes the error to the base
	 * class.
	 */
	private void fail(Throwable e)
	{
		stopRemote();
		if (notification != null)
		{
			manager.stopNotification(notification, true);
		}
		handleError(e);
	}
	
	/**
	 * Each call builds a new client set to HTTP/1.1.
	 */
	private HttpClient createHttpClient()
	{
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		return new DefaultHttpClient(params);
	}
	
	/**
	 * Runs on its own thread so the caller does not wait. It makes up to four attempts and logs
	 * the state when all of them fail.
	 */
	private void stopRemote()
	{
		Thread stopDownloadThread = new Thread()
		{
			@Override
			public void run() 
			{
				Logger.verbose("Dtcp3BoxMoveDownloadItem", "stopDownloadThread start");
				HttpGet httpGet = new HttpGet(stopUrl);
				HttpClient httpClient = createHttpClient();
				int retry = 0;
				
				while(true)
				{
					try 
					{
						httpClient.execute(httpGet);
						return;
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						retry ++;
					}
					if(retry==4)
					{
						Logger.verbose("Dtcp3BoxMoveDownloadItem", "stopDownloadThread in Dtcp3box failed" + " downloadState:" + state + ","+"stopURL:" + stopUrl);
						break;
					}
					if(retry>0)
					{
						Logger.verbose("Dtcp3BoxMoveDownloadItem", "Retry "+retry+"stopDownloadThread in Dtcp3box failed" + " downloadState:" + state + ","+"stopURL:" + stopUrl);
						continue;
					}
				}
			}
		};				
		stopDownloadThread.start();
	}
	
	@Override
	protected void stopDownload(boolean needFileReset, boolean needNextItem) 
	{
		Logger.verbose("Dtcp3BoxMoveDownloadItem", "stopDownload");
		// Only `state` 1 is checked under the lock. The stop request and the base-class stop run
		// after the lock is released.
		synchronized (manager)
		{
			if (!(state == 1))
			{
				return;
			}
		}
		stopRemote();
		Logger.error("Dtcp3BoxMoveDownloadItem", "END stopDownload 3box removeItem");
		super.stopDownload(needFileReset, needNextItem);	
	}

	/**
	 * Aborting the request in flight makes a blocked `execute` call on the download thread end
	 * with an exception.
	 */
	@Override
	protected void detachThread() 
	{
		if (httpGet != null) 
		{
			httpGet.abort();
			httpGet = null;
		}
		super.detachThread();
	}
	
	/**
	 * No local file is ever written here, so no file validates.
	 */
	@Override
	protected boolean validateFile(File file) 
	{
		return false;
	}
	
	@Override
	protected boolean verifyDownload() 
	{
		return true;
	}

	@Override
	public File getTargetFile()
	{
		return null;
    }

	@Override
	public String getTargetName() 
	{
		return name;
	}

	@Override
	public String getTargetKey()
	{
		return null;
    }

	@Override
	public final String getBookmark()
	{
		return bookmark;
	}
}
