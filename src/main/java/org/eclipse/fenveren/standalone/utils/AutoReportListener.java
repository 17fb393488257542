/*
 * Callback that receives one reported value with its endpoint, app name and pid.
 */
package org.eclipse.fenveren.standalone.utils;

public interface AutoReportListener {
	void newValue(String endpoint, String appName, String pid, String value);
}
