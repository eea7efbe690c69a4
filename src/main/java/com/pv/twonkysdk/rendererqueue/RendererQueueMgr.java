package com.pv.twonkysdk.rendererqueue;

import com.pv.service.ServiceInterface;

/**
 * A service provider which handles media renderer queues
 */

@ServiceInterface
public interface RendererQueueMgr {
}
