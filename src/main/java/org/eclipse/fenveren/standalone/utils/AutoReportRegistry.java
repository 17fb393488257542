/*
 * Passes each reported value to every registered listener in registration order, synchronously on
 * the calling thread.
 */
package org.eclipse.fenveren.standalone.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoReportRegistry {
	
	/**
	 * Iteration runs over a snapshot, so listeners added or removed during reportData do not
	 * affect that loop.
	 */
	private final List<AutoReportListener> listeners = new CopyOnWriteArrayList<>();

	public void reportData(String endpoint, String appName, String pid, String value) {
		for (AutoReportListener l : listeners) {
			l.newValue(endpoint, appName, pid, value);
		}
	}
	
	public void addListener(AutoReportListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AutoReportListener listener) {
		listeners.remove(listener);
	}

}
