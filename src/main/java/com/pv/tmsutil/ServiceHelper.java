/*
 * Sends HTTP GET requests to the local server, returns the response body as a string, and starts
 * the background thumbnail generator. sendRpc makes one request and turns timeouts, non-200
 * statuses and unreadable bodies into null, and sendRpcWithRetry repeats it a bounded number of
 * times. startThumbnailThread returns a thread whose interrupt also cancels the generator, which
 * is how TMSMonitor stops it.
 */
package com.pv.tmsutil;

import android.content.Context;
import android.os.Build;

import com.pv.thumbnails.ThumbnailGenerator;
import com.pv.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServiceHelper {

	/**
	 * Returns the body of a 200 response. A socket timeout, any other status, or a body that fails
	 * to read gives null. Other IOExceptions from connecting or executing are passed up to the
	 * caller.
	 */
	public static String sendRpc(final String strRequest, final int milliseconds) throws IOException {
		String strHTTPResponse = null;

		Logger.debug("ServiceHelper", "Send RPC: strRequest=" + strRequest + " timeout=" + milliseconds + ".");

		HttpGet hgRequest = new HttpGet(strRequest);

		DefaultHttpClient dhClient = new DefaultHttpClient();
		HttpResponse hrResponse = null;
		try {
			// A timeout of zero or less keeps the client's default parameters. A positive value
			// bounds both connecting and each socket read, so 2000 allows up to 2 s for each.
			if (milliseconds > 0) {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, milliseconds);
				HttpConnectionParams.setSoTimeout(params, milliseconds);
				dhClient.setParams(params);
			}
		
			hrResponse = dhClient.execute(hgRequest);
		} catch (SocketTimeoutException e) {
			Logger.debug("ServiceHelper", "Socket Timeout "+e.toString());
		}
		
		if (hrResponse != null) {
			if (hrResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = hrResponse.getEntity().getContent();

				// getting whole reponse from server
				String strBuffer = readStream(is);
				strHTTPResponse = strBuffer;
				// closing httpresponse
				is.close();
				hrResponse.getEntity().consumeContent();
			} else {
				Logger.debug("ServiceHelper", "Server Returns Error Response" + hrResponse.getStatusLine().getStatusCode());
			}
		} else {
			Logger.debug("ServiceHelper", "Server response is null");
		}

		Logger.debug("ServiceHelper", "HTTP Response = " + strHTTPResponse);

		return strHTTPResponse;
	}

	/**
	 * Makes at most retries attempts and stops at the first non-null body: with retries=2, a
	 * timeout followed by a success returns the second body, and retries=0 returns null without
	 * sending. Only an IOException pauses 100 ms before the next try; a null result retries at
	 * once. An interrupt during the pause returns null.
	 */
	public static String sendRpcWithRetry(String strUrl, int timeout, int retries) {
		String response = null;
		int count = 0;
		while (response==null && count < retries) {
			count++;
			try {
				response = sendRpc(strUrl, timeout);
			} catch (IOException e) {
				Logger.error("ServiceHelper", "Failed to send Rpc request. "
						+ e.toString());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					return response;
				}
			} 
		}
		return response;
	}

	private static String readStream(InputStream is) {
		try {
			// readLine strips line terminators, so a body "a\nb" comes back as "ab".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			return sb.toString();
		} catch (IOException e) {
			Logger.error("ServiceHelper", "Error converting InputStream to String.");
			return null;
		}
	}
	
	public static Thread startThumbnailThread(Context context){
		Thread thread = null;
		// Build.VERSION.SDK is the API level as a string. Below level 7 no thread is started and
		// null is returned, so callers must handle null.
		if (Integer.parseInt(Build.VERSION.SDK) >= 7) {
			Logger.verbose("ServiceHelper", "Generating Thumbnails!");
			final ThumbnailGenerator tg = new ThumbnailGenerator(context);
			thread = new Thread(tg) {
				@Override
				public void interrupt() {
					tg.cancel();
					super.interrupt();
				}
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} else {
			Logger.info("ServiceHelper", "Platform does not support Thumbnails Extraction");
		}
		
		return thread;
	}
}
