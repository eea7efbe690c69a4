/*
 * Decides whether the app's license comes from Google Play or the Amazon store and tracks the
 * resulting status as a string. The store is inferred once from the app's own signing certificates
 * in getDownloadSource and cached; queryLicenseState and buyLicense then route to the matching
 * billing manager. Both managers report back through the shared accessCallback, which sets the
 * status and refills the static licenses list. Every status change goes through setLicenseStatus,
 * which also broadcasts it locally. init must be called once before getInstance, since the context
 * it stores is needed for every query and broadcast.
 */
package com.pv.twonkybeam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.billing.AmazonIapManager;
import com.pv.twonkybeam.billing.access.BillingAccessCallback;
import com.pv.twonkybeam.billing.access.BillingAccessItem;
import com.pv.twonkybeam.billing.access.BillingAccessManager;
import com.pv.twonkybeam.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class LicenseManager {
	private static final String logTag = LicenseManager.class.getSimpleName();
	
	/**
	 * Holds one of "unknown", "error", "none", "Google-Play-Activator" or
	 * "Amazon-Store-Activator"; starts as "unknown".
	 */
	private String licenseStatus;
	private static LicenseManager instance;
	private static Context context;
	/**
	 * Static, so the items from the last callback are shared across the class and readable through
	 * the static getLicense without an instance.
	 */
	private static final List<BillingAccessItem> licenses = new ArrayList<BillingAccessItem>();
	/**
	 * Stays NOT_INITIALIZED until the first getDownloadSource call; after that the computed store,
	 * including UNKNOWN, is reused and never recomputed.
	 */
	private DownloadedFrom downloadSource = DownloadedFrom.NOT_INITIALIZED;
	private BillingAccessManager googlePlayAccess = null;
	private AmazonIapManager amazonAccess = null;
	
	/**
	 * Shared by both the Google Play and Amazon paths; the status it sets depends on
	 * getDownloadSource, not on which manager called it.
	 */
	final BillingAccessCallback accessCallback=new BillingAccessCallback() {
		@Override
		public void onAccessResultWithItems(BillingAccessResult result,final List<BillingAccessItem> items) {
			// ERROR drops all known licenses, so getLicense returns null for every index
			// afterwards.
			if (result.equals(BillingAccessResult.ERROR)) {
				Logger.debug(logTag, "checkAccessRights ERROR");
				setLicenseStatus("error");
				licenses.clear();
			} else if (result.equals(BillingAccessResult.NO_ERROR)) {
				Logger.debug(logTag, "checkAccessRights NO_ERROR");
				
				DownloadedFrom downloadSource = getDownloadSource();
				if (downloadSource == DownloadedFrom.GOOGLE_PLAY) {
					setLicenseStatus("Google-Play-Activator");
				} else if (downloadSource == DownloadedFrom.AMAZON) {
					setLicenseStatus("Amazon-Store-Activator");
				} else {
					setLicenseStatus("error");
					licenses.clear();
				}
				
				// For every NO_ERROR result the list ends up holding exactly the reported items,
				// after the status has been chosen.
				licenses.clear();
				licenses.addAll(items);
			} else if (result.equals(BillingAccessResult.NO_LICENSE)) {
				// No license still stores the reported items, so callers can read what the store
				// returned even with status "none".
				Logger.debug(logTag, "checkAccessRights NO_LICENSE");
				setLicenseStatus("none");
				licenses.clear();
				licenses.addAll(items);
			} else {
				// Any other result is only logged; status and list stay as they were.
				Logger.debug(logTag, "checkAccessRights "+result);
			}
		}

		@Override
		public void onAccessResult(final BillingAccessResult result) {
			if(result.equals(BillingAccessResult.NO_ERROR)) {
				Logger.debug(logTag, "purchaseFinished NO_ERROR");
				DownloadedFrom downloadSource = getDownloadSource();
				if (downloadSource == DownloadedFrom.GOOGLE_PLAY) {
					setLicenseStatus("Google-Play-Activator");
				} else if (downloadSource == DownloadedFrom.AMAZON) {
					setLicenseStatus("Amazon-Store-Activator");
				} else {
					Logger.debug(logTag, "purchaseFinished - unknown source");
					setLicenseStatus("error");
					licenses.clear();
				}
			}
			// NO_ERROR also reaches the else branch below, so a successful purchase is logged
			// twice.
			if(result.equals(BillingAccessResult.NO_LICENSE)) {
				Logger.debug(logTag, "purchaseFinished NO_LICENSE");
				setLicenseStatus("none");
			} else {
				Logger.debug(logTag, "purchaseFinished "+result);
			}
		}
	};
	
	/**
	 * Private so the single instance can only be created through init; the context goes into a
	 * static field because setLicenseStatus and both billing managers read it.
	 */
	private LicenseManager(Context cxt) {
		context = cxt;
		this.licenseStatus = "unknown";
	}
	
	public void queryLicenseState() {
		// Resets to "unknown" first, which broadcasts immediately; on SDK below 14 the status
		// stays "unknown" with no callback to follow.
		setLicenseStatus("unknown");
		if (android.os.Build.VERSION.SDK_INT < 14) {
			Logger.error(logTag, "Unsupported sdk version");
		} else {
			DownloadedFrom downloadSource = getDownloadSource();
			if (downloadSource == DownloadedFrom.GOOGLE_PLAY) {
				Logger.info(logTag, "Query license state from Google Play");
				queryGooglePlayLicense(accessCallback);
			} else if (downloadSource == DownloadedFrom.AMAZON) {
				Logger.info(logTag, "Query license state from Amazon App Store");
				queryAmazonLicense(accessCallback);
			} else {
				// Reached when the signature check failed and cached UNKNOWN, so every later query
				// also ends here.
				Logger.error(logTag, "Download source unknown");
				setLicenseStatus("error");
				licenses.clear();
			}			
		}
	}
	
	public void queryGooglePlayLicense(BillingAccessCallback callback) {
		// Builds a new manager on every query, replacing the previous one that
		// buyGooglePlayLicense and handleActivityResult would otherwise reuse.
		googlePlayAccess = new BillingAccessManager();
		googlePlayAccess.init(context, callback);
	}
	
	public void queryAmazonLicense(BillingAccessCallback callback) {
		// The Amazon manager is created once and reused for queries and purchases.
		if (amazonAccess == null) {
			amazonAccess = new AmazonIapManager(context);
		}
		amazonAccess.queryLicenseState(callback);
	}
	
	/**
	 * reqCode is only used on the Google Play path and purchaseListener only on the Amazon path;
	 * with an unknown store nothing is bought and the status becomes "error".
	 */
	public void buyLicense(TwonkyBeamBaseActivity activity, final int reqCode, AmazonIapManager.PremiumDrmListener purchaseListener) {
		Logger.info(logTag, "buyLicense");
		
		DownloadedFrom downloadSource = getDownloadSource();
		Logger.info(logTag, "download market: " + downloadSource);
		if (downloadSource == DownloadedFrom.GOOGLE_PLAY) {
			buyGooglePlayLicense(activity, reqCode);
		} else if (downloadSource == DownloadedFrom.AMAZON) {
			buyAmazonLicense(purchaseListener, activity);
		} else {
			setLicenseStatus("error");
			licenses.clear();
		}
	}

	public void buyGooglePlayLicense(TwonkyBeamBaseActivity activity, final int reqCode) {
		// Below SDK 14 the call does nothing at all, not even a status change.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			if (googlePlayAccess == null) {
				googlePlayAccess = new BillingAccessManager();
			}
			googlePlayAccess.startPurchase(activity, reqCode);
		}
	}
	
	public void buyAmazonLicense(AmazonIapManager.PremiumDrmListener purchaseListener, Context activity) {
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			if (amazonAccess == null) {
				amazonAccess = new AmazonIapManager(context);
			}
			amazonAccess.buyPremiumDRM(purchaseListener, activity);
		}
	}
	
	/**
	 * Must be forwarded from the activity's result handler so a Google Play purchase can complete;
	 * below SDK 14 it reports false so the caller handles the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (android.os.Build.VERSION.SDK_INT < 14) {
			return false;
		}
		if (googlePlayAccess == null) {
			googlePlayAccess = new BillingAccessManager();
		}
		return googlePlayAccess.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only the first call's context is kept; later calls with another context are ignored.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new LicenseManager(context);
		}
	}

	/**
	 * Returns null, after logging, if init has not run yet.
	 */
	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			Logger.error(logTag, "getLicenseManager() called before init()");
		}
		return instance;
	}
	
	public String getLicenseStatus() {
		Logger.verbose(logTag, "getLicenseStatus() "+licenseStatus);
		return licenseStatus;
	}
	
	/**
	 * Broadcasts action "LICENSE_UPDATED" with the new value in extra "LICENSE_STATE" on every
	 * call, even when the value is unchanged.
	 */
	private void setLicenseStatus(String newState) {
		Logger.verbose(logTag, "setLicenseStatus: "+newState);
		licenseStatus = newState;
	
		Intent msg = new Intent("LICENSE_UPDATED");
		msg.putExtra("LICENSE_STATE", newState);
		LocalBroadcastManager.getInstance(LicenseManager.context).sendBroadcast(msg);
	}
	
	/**
	 * Returns null instead of throwing for any index outside the list, negative ones included.
	 */
	public static BillingAccessItem getLicense(int idx) {
		BillingAccessItem retVal = null;
		try {
			retVal = licenses.get(idx);
		}
		catch(IndexOutOfBoundsException e){};
		return retVal;
	}
	
	public static String reverseString(String string) {
		byte[] strAsByteArray = String.valueOf("").getBytes();

	    byte[] result =  new byte[strAsByteArray.length];

	    for (int i = 0; i<strAsByteArray.length; i++)
	         result[i] = strAsByteArray[strAsByteArray.length-i-1];

	    return new String(result);
	}
	
	/**
	 * NOT_INITIALIZED means not computed yet; UNKNOWN is a computed result that is cached like the
	 * others.
	 */
	private enum DownloadedFrom {
		NOT_INITIALIZED,
		UNKNOWN,
		GOOGLE_PLAY,
		AMAZON,
	}

	/**
	 * Reads this package's signing certificates, returns AMAZON on the first certificate whose
	 * serial number matches and GOOGLE_PLAY when none match; any lookup or parsing failure yields
	 * UNKNOWN.
	 */
	private DownloadedFrom getDownloadSource() {
		if (downloadSource == DownloadedFrom.NOT_INITIALIZED) {
			Signature[] sigs = null; 
	        try {
	        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	        	sigs = packageInfo.signatures;
	        } catch (PackageManager.NameNotFoundException e) {
	        	Logger.error(logTag, "getDownloadMarket: invalid packageName");
	            // Assigning UNKNOWN caches it, so the lookup is not retried on later calls.
	            downloadSource = DownloadedFrom.UNKNOWN;
	            Logger.verbose(logTag, "getDownloadMarket(): "+downloadSource);
	            return downloadSource;
	        }
	        // Signatures are checked in the order the package manager returns them; the first
	        // match ends the loop.
	        for (Signature sig : sigs) {
	        	byte[] signature = sig.toByteArray();
	        	InputStream is = new ByteArrayInputStream(signature);
	        	CertificateFactory cf;
	        	X509Certificate cert;
	        	
				// A failure creating the factory returns UNKNOWN at once, without checking
				// remaining signatures.
				try {
					cf = CertificateFactory.getInstance("");
				} catch (CertificateException e) {
					Logger.error(logTag, "getDownloadMarket: CertificateException/CertificateFactory");
					e.printStackTrace();
					downloadSource = DownloadedFrom.UNKNOWN;
		            Logger.verbose(logTag, "getDownloadMarket(): "+downloadSource);
		            return downloadSource;
				}
		        
				// A signature that cannot be parsed also ends the whole check with UNKNOWN rather
				// than skipping to the next one.
				try {
					cert = (X509Certificate)cf.generateCertificate(is);
				} catch (CertificateException e) {
					Logger.error(logTag, "getDownloadMarket: CertificateException");
					e.printStackTrace();
					downloadSource = DownloadedFrom.UNKNOWN;
		            Logger.verbose(logTag, "getDownloadMarket(): "+downloadSource);
		            return downloadSource;
				}
	        	if (cert.getSerialNumber().equals(new BigInteger(""))) {
	        		downloadSource = DownloadedFrom.AMAZON;
		            Logger.verbose(logTag, "getDownloadMarket(): "+downloadSource);
		            return downloadSource;
	        	} else {
	        		Logger.verbose(logTag, "Certificate does not match. serial: "+cert.getSerialNumber());
	        	}	        	
	        }
	        // fall back to GOOGLE_PLAY when no apk signature matches
	        downloadSource = DownloadedFrom.GOOGLE_PLAY;
			return downloadSource;
		} else {
			Logger.verbose(logTag, "getDownloadMarket(), already initialized: "+downloadSource);
			return downloadSource;
		}
	}
}
