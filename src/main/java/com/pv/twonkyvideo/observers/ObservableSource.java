/*
 * Observable data source that DataManager.closeAll detaches from its observers and then closes.
 */
package com.pv.twonkyvideo.observers;

import java.util.Observable;

abstract public class ObservableSource extends Observable
{
	abstract public void close();
	
}
