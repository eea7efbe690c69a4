/*
 * Adds nothing to Observer; DataManager implements it to receive source results.
 */
package com.pv.twonkyvideo.observers;

import java.util.Observer;

public interface ResultObserver extends Observer
{


}
