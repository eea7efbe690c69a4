/*
 * Runs a device discovery proxy as a service, configured from mime type lists that
 * DmrConfiguration loads from the asset. doStart loads the shared configuration, passes three of
 * its lists to discovery and initialises it; doStop closes and releases it. The two setters
 * forward a bookmark's text to discovery and do nothing while the service is stopped.
 */
package com.pv.twonkysdk.dmr.impl;

import android.content.Context;

import com.pv.ldmr.AppleDeviceDiscovery;
import com.pv.service.ServiceException;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.dmr.ProxyPlayer;

/**
 * Service Implementation of the ProxyPlayer interface.
 * 
 * <br><br>Provides an implementation of a DLNA media renderer compatible DMR proxy.
 * 
 */
public class ProxyPlayerService extends ServiceBase implements ProxyPlayer
{
	AppleDeviceDiscovery proxyPlayer;
	
	public ProxyPlayerService(ServiceProvider provider) {
		super(provider);
	}

	/**
	 * Direct path: starts at once with null session data.
	 */
	public ProxyPlayerService(Context context) throws ServiceException {
		super(null);
		start(context, null, true);
	}

	public void restart() {
		stop(true);
	}
	
	@Override
	protected void doStart() throws Exception
	{
		super.doStart();
		DmrConfiguration dmrConfiguration = DmrConfiguration.getInstance().load(getContext());
		// A list missing from the asset, or a failed load, reaches this constructor as null.
		proxyPlayer = new AppleDeviceDiscovery(getContext(), dmrConfiguration.getMimeTypes(DmrConfiguration.DmrType.APPLETV),
																													dmrConfiguration.getMimeTypes(DmrConfiguration.DmrType.AIRTUNES),
																													dmrConfiguration.getMimeTypes(DmrConfiguration.DmrType.APPLETV_NOAIRTUNES));
		proxyPlayer.init();
	}

	@Override
	protected void doStop()
	{
		super.doStop();
		// The null check lets stop run after a start that never created the proxy. Clearing the
		// field makes a second stop do nothing.
		if (proxyPlayer!=null)
		{
			proxyPlayer.close();
			proxyPlayer.release();
			proxyPlayer=null;
		}
	}	
	
	
	public void setService(Enums.Bookmark bk)
	{
		if (proxyPlayer!=null)
			proxyPlayer.disableOtherRenderers(bk.toString());
	}
	
	public void setSecondaryRenderer(Enums.Bookmark bk)
	{
		if (proxyPlayer!=null)
			proxyPlayer.disableRenderer(bk.toString());
	}

}
