package com.pv.twonkysdk.dmr;

import com.pv.service.ServiceInterface;

/**
 * Proxy player service interface.
 */
@ServiceInterface(sessionDataType = Void.class)
public interface ProxyPlayer
{
	
}
