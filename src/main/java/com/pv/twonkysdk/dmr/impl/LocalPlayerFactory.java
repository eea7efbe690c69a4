/*
 * Supplies ILocalPlayer instances to the local player module in one of two modes. Built around a
 * ready player, createPlayer always hands back that same object. Built from a service provider, it
 * reads a class name from the descriptor's module data and creates a new instance by reflection on
 * each call, using a constructor that takes the service Context. Creation failures are logged and
 * rethrown as ServiceException.
 */
package com.pv.twonkysdk.dmr.impl;

import android.content.Context;

import com.pv.localplayer.ILocalPlayer;
import com.pv.service.ServiceException;
import com.pv.service.ServiceInterface;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.utils.Logger;

/**
 * Factory of LocalPlayer
 * 
 * <br><br>Provides an implementation of remoted factory of local player
 * 
 */
@ServiceInterface(sessionDataType= Void.class)
public class LocalPlayerFactory extends ServiceBase 
{
	private String className;
	private ILocalPlayer player;
	
	public LocalPlayerFactory(ILocalPlayer player)
	{
		super(null);
		this.player = player;
	}
	
	public LocalPlayerFactory(ServiceProvider provider) {
		super(provider);

		this.className = (String)provider.getDescriptor().moduleData;
	}
	
	public ILocalPlayer createPlayer() throws ServiceException
	{
		
		if (player != null)
			{
				return player;
			}
		else
			{
				ILocalPlayer player = null;
				try
					{
						player = (ILocalPlayer) Class.forName(className).getConstructor(Context.class).newInstance(getContext());
					}
				catch (Exception e)
					{
						Logger.error("LocalPlayerFactory", "error creating local player", e);
						throw ServiceException.wrap(e, getServiceInfo());
					}
				return player;
			}
	}

}
