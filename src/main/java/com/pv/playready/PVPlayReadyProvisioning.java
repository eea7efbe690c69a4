/*
 * Fetches and installs PlayReady provisioning data when the build version stored on disk differs
 * from SDK_VERSION. Provision picks the server URL and file names for the mode. downloadAndExtract
 * then either unpacks a copy already in the app_pv directory or loops through postRequest, receive
 * and ExtractDownloadedDll until it succeeds, is cancelled or has counted three failures.
 * postRequest keeps the executing request and its response in fields, which receive reads and
 * cancelDownload aborts. After a successful extraction, writeBuildVersion records SDK_VERSION, so
 * IsActivationRequired and later runs see no difference and skip the download.
 */
package com.pv.playready;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class PVPlayReadyProvisioning {
	/**
	 * Fixed mode that Provision copies into provisioningMode; IsActivationRequired and Provision
	 * both branch on its value.
	 */
	private static final String PROVISIONING_MODE = "MODE_DOWNLOAD_CERTS";

	/**
	 * Sent to the server and to the native challenge generator, and written to the buildversion
	 * file; a stored value that differs from it triggers provisioning.
	 */
	private static final String SDK_VERSION = "FSP_1.614.0.7_RC.dfbac07c0ecc5268ff5bf559ddb660a9b87b48a0";

	/**
	 * Name of the file that receive writes the response body to under workDir and that the
	 * download loop extracts; set by Provision.
	 */
	private String zipFileName;

	/**
	 * Name of a prepared copy that downloadAndExtract looks for in workDir before contacting the
	 * server; set by Provision.
	 */
	private String downloadZipName;

	/**
	 * Mode in effect, copied from PROVISIONING_MODE by Provision; while it is empty, postRequest
	 * returns -1 and ExtractDownloadedDll takes the Java zip path.
	 */
	private String provisioningMode = "";

	/**
	 * Endpoint that postRequest posts to; set by Provision.
	 */
	private String serverUrl;

	/**
	 * Rebuilt by buildUserAgent before each post.
	 */
	private String userAgent = "";

	/**
	 * Directory for downloads and extracted files; downloadAndExtract sets it to the provisioning
	 * directory.
	 */
	private String workDir = "";

	/**
	 * Response of the last execute that returned; receive streams its body, and downloadAndExtract
	 * reports its status line on failure. An execute that throws leaves the previous value in
	 * place.
	 */
	private HttpResponse httpResponse = null;

	/**
	 * Request currently executing, guarded by httpPostLock so cancelDownload can abort it; cleared
	 * after the download loop.
	 */
	private HttpPost httpPost = null;

	/**
	 * Guards httpPost across postRequest, downloadAndExtract and cancelDownload.
	 */
	private Object httpPostLock = new Object();

	/**
	 * Checked between download steps and inside receive(). downloadAndExtract resets it to false
	 * after its retry loop.
	 */
	private boolean cancelled = false;

	/**
	 * Static, so all instances share it; Provision sets it and postRequest sends it.
	 */
	private static String appProfileId = "";

	public boolean IsActivationRequired(Context context) {

		// PROVISIONING_MODE is MODE_DOWNLOAD_CERTS, so this returns the result of the version
		// check.
		if (PROVISIONING_MODE.equals("MODE_DOWNLOAD_LIB")
				|| PROVISIONING_MODE.equals("MODE_DOWNLOAD_CERTS")) {
			return (isBuildVersionDifferent(context));
		} else {
			return false;
		}

	}

	private File getProvisioningDir(Context context) {
		// A directory named app_pv beside the app's files directory, under the parent of
		// getFilesDir().
		File provisioningDir = new File(context.getFilesDir().getParentFile(),
				"app_pv");
		return provisioningDir;
	}

	/**
	 * Checks if the stored build version differs from the current one.
	 * 
	 * 
	 */

	private boolean isBuildVersionDifferent(Context context) {

		// readBuildVersion swallows IOException and returns an empty string, so a missing or
		// unreadable file compares unequal and gives true. Only other exceptions reach the catch
		// below, and they give false.
		boolean result = false;
		String buildVersion = "";

		try {
			File installationDir = getProvisioningDir(context);
			File buildVersionFile = new File(installationDir, "buildversion");

			buildVersion = readBuildVersion(buildVersionFile);

			Log.d("PVPlayReadyProvisioning",
					"IsBuildVersionDifferent Previous build version:"
							+ buildVersion);

		} catch (Exception e) {
			Log.e("PVPlayReadyProvisioning",
					"IsBuildVersionDifferent - file could not be read. May not be present. "
							+ e.getMessage());

			return result;
		}

		Log.d("PVPlayReadyProvisioning",
				"IsBuildVersionDifferent Current build version:"
						+ SDK_VERSION);

		if (!SDK_VERSION.equals(buildVersion)) {
			result = true;
		}

		return result;
	}

	/**
	 * Reads Installation ID from the File
	 * 

	 * 
	 */
	private String readInstallationId(File file) throws IOException {

		byte[] bytes = null;

		try {
			RandomAccessFile fileHandle = new RandomAccessFile(file, "r");
			// Reads the whole file as raw bytes and decodes them with the platform default
			// charset; unlike the buildversion file, this format has no length prefix.
			bytes = new byte[(int) fileHandle.length()];
			fileHandle.readFully(bytes);
			fileHandle.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("PVPlayReadyProvisioning", "read installation id failed: "
					+ e.getMessage());

		}

		String buildVersion = new String(bytes);

		return buildVersion;
	}

	/**
	 * Reads build version from the File
	 * 
	 * 
	 */
	private String readBuildVersion(File file) throws IOException {

		String buildVersion = "";

		try {
			RandomAccessFile fileHandle = new RandomAccessFile(file, "r");
			// readUTF expects the two-byte length prefix that writeUTF adds in writeBuildVersion,
			// so the file must be written by that method.
			buildVersion = fileHandle.readUTF();
			fileHandle.close();
		} catch (IOException e) {

			Log.d("PVPlayReadyProvisioning", "readBuildVersion failed: "
					+ e.getMessage());
		}

		return buildVersion;
	}

	/**
	 * Writes Build Version to the File
	 * 
	 * 
	 */
	private void writeBuildVersion(Context context) throws IOException {

		try {
			File installationDir = getProvisioningDir(context);

			File buildVersionFile = new File(installationDir, "buildversion");

			// RandomAccessFile in rw mode does not truncate an existing file, so deleting it first
			// keeps old bytes from trailing the new record.
			if (buildVersionFile.exists()) {
				if (buildVersionFile.delete()) {
					Log.d("PVPlayReadyProvisioning",
							"writeBuildVersion:  Existing build version file deleted");
				} else {
					Log.d("PVPlayReadyProvisioning",
							"writeBuildVersion:  Error in deleting build version file");
				}

			} else {
				Log.d("PVPlayReadyProvisioning",
						"writeBuildVersion:  Build version file ... does not exist ?");
			}

			RandomAccessFile fileHandle = new RandomAccessFile(
					buildVersionFile, "rw");
			fileHandle.writeUTF(SDK_VERSION);
			fileHandle.close();

		} catch (IOException e) {
			e.printStackTrace();
			Log.d("PVPlayReadyProvisioning", "writeBuildVersion failed: "
					+ e.getMessage());
		}
	}

	/**
	 * Generates the uuid
	 * 
	 * 
	 */
	private static String newUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Posts the payload to http server
	 * 
	 * 
	 */

	@SuppressWarnings("deprecation")
	private int postRequest(Context context, String productName) {

		// Builds form parameters for the current mode, posts them as a UTF-8 URL-encoded form and
		// leaves the response in httpResponse. It returns 1 for HTTP 200, -301 for any other HTTP
		// status and -302 on a protocol error. It returns -43 on an unknown host or an I/O
		// failure, or -2 when that failure follows cancellation. It returns -1 for other errors or
		// an unknown mode, and -5 on an encoding error.
		Log.d("PVPlayReadyProvisioning", "In postRequest()");

		HttpClient httpClient = new DefaultHttpClient();
		int status = -1;
		newUuid();

		// Output slot for the native challenge generator, which fills param_values[0].
		String[] param_values = new String[30];

		try {
			HashMap<String, String> params = new HashMap<String, String>();

			// Get android id from settings
			String android_id_Str = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String hashedImeiHex = "";

			try {
				// Getting the message in bytes and passing it to the digest
				// method to get back the digest in bytes
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(android_id_Str.getBytes());
				byte[] messageDigest_inBytes = messageDigest.digest();

				// Format the digest as a hexadecimal string
				BigInteger bInt = new BigInteger(1, messageDigest_inBytes);
				// A BigInteger with signum 1 treats the digest as unsigned, and toString(16) drops
				// leading zeros. The hex can therefore be shorter than 32 characters: a digest
				// starting 0x0a yields text starting with a.
				hashedImeiHex = bInt.toString(16);

			} catch (Exception e) {
				// This RuntimeException is not caught by the outer catch here; it propagates, and
				// the catch in downloadAndExtract turns it into -1.
				throw new RuntimeException(e);
			}

			if (provisioningMode.equals("MODE_DOWNLOAD_LIB")) {
				params.put("sdk_version", SDK_VERSION);

				File installationDir = getProvisioningDir(context);
				File buildVersionFile = new File(installationDir,
						"INSTALLATION");

				String installationId = "";
				try {

					installationId = readInstallationId(buildVersionFile);

				} catch (Exception e2) {

					throw new RuntimeException(e2);
				}

				// The hashed ID is sent only in this mode; the cert mode passes the raw ID to
				// native code instead.
				params.put("installation_id", installationId);
				params.put("android_id", hashedImeiHex);
				params.put("app_profile_id", appProfileId);
			} else if (provisioningMode.equals("MODE_DOWNLOAD_CERTS")) {
				Log.d("PVPlayReadyProvisioning",
						"In postRequest() - native gen chlg params");
				// Generates the challenge and other parameters from native code

				nativeGenerateChallengeParams(
						SDK_VERSION, android_id_Str, appProfileId,
						param_values);

				// The native string alternates names and values, so a_:_1_:_b_:_2 becomes a=1 and
				// b=2.
				String[] params_new = param_values[0].split("_:_"); // Response from
																// native
																// library is
																// delimited by
																// "_:_"

				Log.d("PVPlayReadyProvisioning",
						"native gen chlg params returned with "
								+ params_new.length + " params");

				// Steps by two over name/value pairs; when a name repeats, the map keeps its last
				// value.
				for (int i = 0; i < params_new.length; i += 2) {
					Log.d("PVPlayReadyProvisioning", "Received - param "
							+ params_new[i] + " value " + params_new[i + 1]);
					params.put(params_new[i], params_new[i + 1]);
				}
			} else {
				return -1;
			}

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
			// This local shadows the field; it is published to the field under the lock before
			// executing, so cancelDownload can abort it.
			HttpPost httpPost = new HttpPost(serverUrl);

			// Set userAgent
			buildUserAgent(productName);
			Log.d("PVPlayReadyProvisioning", "postRequest::UserAgent is: "
					+ userAgent);
			httpPost.setHeader("User-Agent", userAgent);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			try {

				synchronized (httpPostLock) {
					this.httpPost = httpPost;
				}

				// An abort from cancelDownload makes execute throw an IOException, which is mapped
				// to -2 below when cancelled is set.
				httpResponse = httpClient.execute(httpPost);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					status = 1;
				} else {
					status = -301;
				}
				Log.d("PVPlayReadyProvisioning",
						"postRequest() - HTTP Response Status Line = "
								+ httpResponse.getStatusLine().toString());
				Log.d("PVPlayReadyProvisioning",
						"postRequest() - Sent HTTP request and got Response Status = "
								+ status);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.e("PVPlayReadyProvisioning",
						"postRequest() - httpclient exceute failed... ClientProtocolExc");
				status = -302;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.e("PVPlayReadyProvisioning",
						"postRequest() - httpclient exceute failed... UnknownHostException");
				// UnknownHostException is an IOException, so it must be caught ahead of the
				// general IOException handler.
				status = -43;
			} catch (IOException e) {
				if (cancelled) {
					Log.d("PVPlayReadyProvisioning",
							"postRequest() - the http connection is cancelled");
					status = -2;
				} else {
					e.printStackTrace();
					Log.e("PVPlayReadyProvisioning",
							"postRequest() - httpclient exceute failed... IOException");
					status = -43;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PVPlayReadyProvisioning",
						"postRequest() - httpclient exceute failed... Exception");
				status = -1;
			}

		} catch (UnsupportedEncodingException e) {
			Log.e("PVPlayReadyProvisioning",
					"httpclient exception!!! - java.io.UnsupportedEncodingException!");
			status = -5;
		}
		return status;
	}

	private native int nativeExtractGzip(String fileName);

	private native int nativeGenerateChallengeParams(String bld_vrsn,
			String andrd_id, String profile_id, String[] params);

	public int ExtractDownloadedDll(File tryFile) throws Exception {
		// Unpacks tryFile, or workDir/zipFileName when tryFile is null, and returns 1 on success.
		// In cert mode, native code does the extraction and any result other than 1 is returned
		// unchanged. Otherwise a Java zip walk runs, and any exception returns -1.
		int status = -1;

		try {

			// Unzip the zip file that is downloaded.
			File zipFile;

			if (tryFile == null) {
				Log.d("PVPlayReadyProvisioning",
						"ExtractDownloadedDl :unzip the downloaded zip");
				zipFile = new File(workDir, zipFileName);
			} else {
				Log.d("PVPlayReadyProvisioning",
						"ExtractDownloadedDll :unzip the available zip");
				zipFile = tryFile;
			}

			long extractStartTime = System.currentTimeMillis();

			if (provisioningMode.equals("MODE_DOWNLOAD_CERTS")) {
				int res = nativeExtractGzip(zipFile.getCanonicalPath());

				if (1 != res) {
					return res;
				}

			} else {
				ZipFile zf = new ZipFile(zipFile);
				Enumeration<? extends ZipEntry> ze = zf.entries();

				while (ze.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) ze.nextElement();

					String destPath = entry.getName();
					File localFile = new File(getWorkDir(), destPath);
					// Entries are written by base name straight into workDir, dropping their
					// folder path; when two entries in different folders share a base name, the
					// later one's content is kept.
					File destFile = new File(getWorkDir(), localFile.getName());

					if (entry.isDirectory()) {
						continue;
					}
					BufferedInputStream bis = new BufferedInputStream(
							zf.getInputStream(entry));
					int size;
					byte[] buffer = new byte[2048];

					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos,
							buffer.length);

					while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, size);
					}

					bos.flush();
					bos.close();
					bis.close();
					fos.close();
				}

			}

			long extractEndTime = System.currentTimeMillis();
			Log.d("PVPlayReadyProvisioning", "Time taken for unzipping -  "
					+ (extractEndTime - extractStartTime) + " msecs");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PVPlayReadyProvisioning", "ExtractDownloadedDll...exception",
					e);

			return (-1);
		}

		Log.d("PVPlayReadyProvisioning",
				"ExtractDownloadedDll :Extraction done successfully!");
		status = 1;

		return status;
	}

	/**
	 * -64 is returned when the mode is unknown or downloadAndExtract throws. On a failed
	 * download, serverReturnVal receives the last HTTP status line.
	 */
	public int Provision(Context context, String productName, String profileId,
			StringBuilder serverReturnVal) {

		int status = -64;

		// This must run before downloadAndExtract, because postRequest and ExtractDownloadedDll
		// branch on provisioningMode and read the serverUrl and file names set below.
		provisioningMode = PROVISIONING_MODE;
		appProfileId = profileId;

		if (provisioningMode.equals("MODE_DOWNLOAD_LIB")
				|| provisioningMode.equals("MODE_DOWNLOAD_CERTS")) {
			Log.d("PVPlayReadyProvisioning",
					"Provision :Provisioning mode is " + provisioningMode);

			if (provisioningMode.equals("MODE_DOWNLOAD_LIB")) {
				serverUrl = "https://download.provisioning.example/pcs/PlayreadyDownload";
				zipFileName = "playready_download.zip";
				downloadZipName = "pvdownload.zip";

			} else {
				// With PROVISIONING_MODE as MODE_DOWNLOAD_CERTS, this is the branch that runs.
				Log.d("PVPlayReadyProvisioning",
						"Provision :Use Production Server");
				serverUrl = "https://certs.provisioning.example/pcs/PlayreadyProvisioning";
				zipFileName = "playready_provisioning.zip";
				downloadZipName = "pvprovisioningdownload.zip";

			}
			try {
				status = downloadAndExtract(context, productName,
						serverReturnVal);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PVPlayReadyProvisioning",
						"Provision :Exception while calling downloadAndExtract()");
			}

		} else if (provisioningMode.equals("MODE_SERVER_ACTIVATION")
				|| provisioningMode.equals("MODE_NO_PROVISIONING")) {

			Log.d("PVPlayReadyProvisioning",
					"Provision :Provisioning mode is " + provisioningMode
							+ ". Nothing to be done.");
			status = 1;
		} else {
			// Cleared so that a later postRequest sees no mode and returns -1.
			provisioningMode = "";
			Log.e("PVPlayReadyProvisioning",
					"Provision :Unknown Provisioning mode "
							+ PROVISIONING_MODE + ". Returning error");
		}

		return status;
	}

	/**
	 * If a downloadZipName copy exists, it is extracted only when the version differs and deleted
	 * only when that extraction succeeds; otherwise it is left as is. Without such a copy, the post, receive and extract steps repeat
	 * until status is 1 or -2, or three failures have been counted.
	 */
	private int downloadAndExtract(Context context, String productName,
			StringBuilder serverReturnVal) throws Exception {
		// Counts failed post, receive or extract attempts; the loop stops once it reaches three.
		int cntr = 0;
		int status = 1;
		File internalFilesDirHandle = getProvisioningDir(context);
		// workDir must be set before the prepared-copy check, because receive and
		// ExtractDownloadedDll build their paths from it.
		setWorkDir(internalFilesDirHandle.getAbsolutePath());

		File download;
		try {

			// Use the zip file already present in the working directory, if any.
			download = new File(getWorkDir(), downloadZipName);
			if (download.exists()) {
				if (isBuildVersionDifferent(context)) {

					Log.d("PVPlayReadyProvisioning",
							"downloadAndExtract() - Extracting the zip file from the package");
					// On the prepared-copy path, the version is recorded only after extraction
					// returns 1, so a failed extraction is tried again on the next call.
					status = ExtractDownloadedDll(download);
					if (status == 1) {
						writeBuildVersion(context);
						// Delete the copy
						download.delete();
					}
					return status;
				} else {

					Log.d("PVPlayReadyProvisioning",
							"downloadAndExtract() - Not extracting the zip file.");
					// status is still 1 here, so an up-to-date version counts as success.
					return status;
				}

			} else if (isBuildVersionDifferent(context)) {

				// For example, if postRequest returns -43 three times, cntr reaches 3 and the loop
				// exits with -43. If an attempt gets -301, httpResponse is set, so its status line
				// is appended to serverReturnVal. A successful extraction sets status to 1 and
				// ends the loop at once.
				do {
					if (cancelled) {
						Log.d("PVPlayReadyProvisioning",
								"downloadAndExtract() - the thread is cancelled before connecting to the server, error out");
						status = -2;
						break;
					}

					long downloadStartTime = System.currentTimeMillis();
					status = postRequest(context, productName);
					// A -2 from postRequest is counted here, but the loop condition still stops on
					// it.
					if (status < 0) {
						Log.e("PVPlayReadyProvisioning",
								"downloadAndExtract() - sending POST request failed with error "
										+ status);
						cntr++;
					} else {

						if (cancelled) {
							Log.d("PVPlayReadyProvisioning",
									"downloadAndExtract() - the thread is cancelled before receiving the data, error out");
							status = -2;
							break;
						}
						status = receive();
						if (status < 0) {
							Log.e("PVPlayReadyProvisioning",
									"downloadAndExtract() - sending receive failed with error "
											+ status);
							cntr++;
						} else {

							if (cancelled) {
								Log.d("PVPlayReadyProvisioning",
										"downloadAndExtract() - the thread is cancelled before extracting the file, error out");
								status = -2;
								break;
							}
							long downloadEndTime = System.currentTimeMillis();

							Log.d("PVPlayReadyProvisioning",
									"Time taken for download -  "
											+ (downloadEndTime - downloadStartTime)
											+ " msecs");

							// This is the same file that receive just wrote; reassigning download
							// makes the delete after the loop remove the downloaded archive.
							download = new File(workDir, zipFileName);

							status = ExtractDownloadedDll(download);
							if (status < 0) {
								Log.e("PVPlayReadyProvisioning",
										"downloadAndExtract() - Extraction failed!!! Retry download Error = "
												+ status);
								cntr++;
							}
						}
					}

				} while (status != 1 && status != -2 && cntr < 3);

				// Cleared so that a later cancelDownload does not abort a finished request.
				synchronized (httpPostLock) {
					httpPost = null;
				}
				// Reset on every loop exit so the next provisioning run is not treated as
				// cancelled.
				cancelled = false;

				if (status == 1) {

					Log.v("PVPlayReadyProvisioning",
							"downloadAndExtract() succeeded download/extraction");
					// Delete the copy
					download.delete();
					writeBuildVersion(context);
				} else if (status == -2) {
					Log.d("PVPlayReadyProvisioning",
							"downloadAndExtract() - download/extraction is cancelled");
				} else {
					Log.e("PVPlayReadyProvisioning",
							"downloadAndExtract() - failed download/extraction "
									+ status);
					// httpResponse is null if no execute has ever returned, for example when every
					// attempt hit an unknown host.
					if (httpResponse != null) {
						serverReturnVal.append(httpResponse.getStatusLine()
								.toString());
					}
				}

			} else {
				Log.d("PVPlayReadyProvisioning",
						"Build version check passed, not downloading");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PVPlayReadyProvisioning", "downloadAndExtract() exception: "
					+ e.toString());
			status = -1;
		}

		Log.d("PVPlayReadyProvisioning", "downloadAndExtract Done!!!");

		return status;
	}

	public int receive() {
		// Copies the body of httpResponse into workDir/zipFileName in 20 KiB chunks. It returns 1
		// when the stream ends and -2 when cancelled, whether the flag stops the loop or the abort
		// makes a read throw. It returns -43 on any other failure.
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		InputStream in = null;
		int status = 0;
		try {
			in = httpResponse.getEntity().getContent();
			String zipfileName = workDir + File.separator + zipFileName;
			fos = new FileOutputStream(zipfileName);
			bos = new BufferedOutputStream(fos, 20 * 1024);
			Log.d("PVPlayReadyProvisioning",
					"receive() - reading the bytes to output file!");
			byte[] buffer = new byte[20 * 1024];
			int len;
			// cancelled is checked before each read, so a cancel stops the copy at the next chunk
			// boundary even without an abort.
			while (!cancelled && ((len = in.read(buffer)) != -1)) {
				bos.write(buffer, 0, len);
			}
			if (cancelled) {
				status = -2;
				Log.d("PVPlayReadyProvisioning",
						"receive() - cancelled");
			} else {
				status = 1;
				Log.d("PVPlayReadyProvisioning", "receive() - done");
			}
		} catch (Exception e) {
			if (cancelled) {
				status = -2;
				Log.d("PVPlayReadyProvisioning",
						"receive() - exception due to cancellation");
			} else {
				e.printStackTrace();
				Log.e("PVPlayReadyProvisioning",
					"receive()... Exception in receiving downloaded file from server!");
				status = -43;
			}
		} finally {
			// Closes the input, then the buffered output, which flushes into fos; close errors are
			// ignored so the computed status is kept.
			try {
				if (in != null) {
					in.close();
				}
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}

		return status;
	}

	private void setWorkDir(String dir) {
		workDir = dir;
	}

	private String getWorkDir() {
		return workDir;
	}

	/**
	 * Sets User-Agent
	 * 
	 * 
	 */
	private void buildUserAgent(String productName) {
		// Product P yields "P android/R (BRAND; MODEL; MANUFACTURER; BOARD; DEVICE; DISPLAY;
		// PRODUCT)", with R as the release and each Build field substituted in that order.
		userAgent = String.format("%1$s android/%2$s (%3$s; %4$s; %5$s; %6$s; %7$s; %8$s; %9$s)",
				productName, Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, Build.MANUFACTURER, Build.BOARD,
				Build.DEVICE, Build.DISPLAY, Build.PRODUCT);
	}

	/**
	 * Cancel the pending download
	 * 
	 * 
	 */
	public void cancelDownload() {
		// Only the first call acts until downloadAndExtract clears the flag. The flag is set
		// before the abort, so the IOException that follows is read as a cancellation rather than
		// an error.
		if (!cancelled) {
			cancelled = true;
			synchronized (httpPostLock) {
				if (httpPost != null) {
					httpPost.abort();
				}
			}
		}
	}
}
