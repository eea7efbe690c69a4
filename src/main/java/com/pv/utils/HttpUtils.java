package com.pv.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Wrapper to handle http GET and HEAD requests to a server, eliminating the need to
 * understand how the http interface works.
 */
public class HttpUtils {

  /**
   * This client is used only by checkHeader(). The timeout passed on its first creation applies to
   * all later calls.
   */
  private static DefaultHttpClient sharedClient = null;

  /**
   * Sends the specified HTTP GET request to the given uri and returns the body
   * text as a String.
   * 
   * Note that this method creates a new DefaultHttpClient for every call.
   * 
   * @param uri The HTTP GET uri to send, including all or part of the "path"
   * and any query. The uri must be valid or you'll run into problems.
   * 
   * @param msTimeout If > 0 then it specifies the number of milliseconds of
   * delay allowed during an http connection or socket action before a timeout
   * exception is thrown.
   * 
   * @return The server's response to the given GET request as a String or null
   * if an error was detected.
   */
  public static String fetch(final String uri, final int msTimeout) throws IOException {
    String result = null;

    Logger.debug("HttpUtils", "sendHttpRequest = " + uri);
    HttpGet get = new HttpGet(uri);
    HttpResponse response;

    // Each call gets a new client, so msTimeout applies to this call only.
    DefaultHttpClient httpclient = new DefaultHttpClient();
    if (msTimeout > 0) {
      HttpParams httpParams = new BasicHttpParams();
      // Sets both the connect timeout and the read-inactivity timeout to msTimeout milliseconds.
      HttpConnectionParams.setConnectionTimeout(httpParams, msTimeout);
      HttpConnectionParams.setSoTimeout(httpParams, msTimeout);
      httpclient.setParams(httpParams);
    }

    try {
      // Only SocketTimeoutException becomes a null result. Other IOExceptions propagate to the
      // caller.
      response = httpclient.execute(get);
    } catch (SocketTimeoutException exc) {
      Logger.debug("HttpUtils", "Socket Timeout " + exc.toString());
      response = null;
    }

    if (response != null) {
      // Only status 200 yields a body. Any other status returns null.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        InputStream content = response.getEntity().getContent();
        result = readStream(content);
        content.close();
        // Consuming the entity releases the connection held by the response.
        response.getEntity().consumeContent();
      } else {
        Logger.debug("HttpUtils", "Server Returns Error Response" + response.getStatusLine().getStatusCode());
      }
    } else {
      Logger.debug("HttpUtils", "Server response is null");
    }

    Logger.debug("HttpUtils", "HTTP Response = " + result);
    return result;    
  }

  /**
   * Returns the result of performing an HTTP HEAD request for a given URI and
   * header name and comparing the response header's header name with the
   * expected value.
   * 
   * @param uri URI whose response to the HTTP HEAD request to check.
   * @param headerName Name of header.
   * @param headerValue Expected value of the header's header name.
   * @param msTimeout If > 0 then it specifies the number of milliseconds of
   * delay allowed during an http connection or socket action before a timeout
   * exception is thrown. Only applied when the shared client is first created.
   */
  public static boolean checkHeader(final String uri, final String headerName,
      final String headerValue, final int msTimeout) throws ClientProtocolException, IOException {
    boolean valuesMatch = false;

    if (uri == null || headerName == null || headerValue == null) {
      throw new IllegalArgumentException(
          "URI, header name and header value can't be null.");
    }

    Logger.verbose("HttpUtils", "Checking " + uri + " header \"" + headerName + "\"for value \"" + headerValue + "\".");
    
    HttpHead head = new HttpHead(uri);
    HttpResponse response;

    // Set up the shared HTTP client on first use.
    if (sharedClient == null) {
      // Later values of msTimeout are ignored once the client exists.
      sharedClient = new DefaultHttpClient();
      if (msTimeout > 0) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, msTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, msTimeout);
        sharedClient.setParams(httpParams);
      }
    }

    // Perform the HTTP HEAD request across the wire.
    synchronized (sharedClient) {
      // Requests on the shared client are serialized, one at a time.
      response = sharedClient.execute(head);
    }

    if (response != null) {
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        // Iterate through all the response's headers called headerName,
        // stopping at the first one whose value matches.
        Header[] headers = response.getHeaders(headerName);
        if (headers != null) {
          for (Header header : headers) {
            Logger.info("HttpUtils", "Header \"" + headerName + "\" found for " + uri + ". Value=\"" + header.getValue() + "\".");
            // The comparison is exact and case-sensitive. The result is overwritten for each
            // header until one matches.
            valuesMatch = header.getValue().equals(headerValue);
            Logger.info("HttpUtils", "Header \"" + headerName + "\" value was " + (valuesMatch ? "matched." : "not matched."));

            if (valuesMatch) {
              break;
            }
          }
        } else {
          Logger.error("HttpUtils", "Header for " + uri + " did not contain \"" + headerName + "\".");
        }
      } else {
        Logger.error("HttpUtils", "Header request for " + uri + " returned error " + response.getStatusLine().getStatusCode() + ".");
      }
    } else {
      Logger.debug("HttpUtils", "Header request for " + uri + " returned null.");
    }

    return valuesMatch;    
  }
  
  /**
   * Returns the string using repeated calls to fetch(). The fetch is attempted up to the specified
   * number of maxRetries times.
   */
  public static String fetchWithRetries(final String uri, final int msTimeout, final int maxRetries) {
    String response = null;
    
    int retries = 0;
    // If maxRetries is 0 or less, nothing is fetched and null is returned. A null result from a
    // timeout or non-200 status retries at once, without the 100 ms pause.
    while (response == null && retries < maxRetries) {
      try {
        response = fetch(uri, msTimeout);
      } catch (IOException exc) {
        Logger.error("HttpUtils", "Failed to send Rpc request. " + exc.toString());

        try {
          Thread.sleep(100);
        } catch (InterruptedException exc2) {
          // An interrupt ends the retries; the throwing sleep has already cleared the thread's
          // interrupt status.
          break;
        }
      }
      
      ++retries;
    }

    return response;
  }

  /**
   * Method to convert an InputStream into a String. The stream is read line by
   * line and the lines are appended (without line breaks) to a StringBuilder,
   * which is then converted to a String and returned; null on error.
   */
  private static String readStream(InputStream inputStream) {
    String resultString;
    
    try {
      // The stream is decoded with the platform's default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          inputStream), 4096);
      StringBuilder strBuilder = new StringBuilder();

      String line = null;
      // readLine() strips line terminators, so "a\nb" becomes "ab".
      while ((line = reader.readLine()) != null) {
        strBuilder.append(line);
      }

      inputStream.close();
      
      resultString = strBuilder.toString();
    } catch (IOException exc) {
      Logger.error("HttpUtils", "Error converting InputStream to String.");
      resultString = null;
    }

    return resultString;
  }
}
