package org.eclipse.leshan.standalone.utils;

/**
 * One item of a workorder batch for one device; a batch is a List put on FenverenServer.getWorkorderQueue().
 * It carries what an app job carries.
 */
public class WorkorderContext extends InstallApkContext {

	public WorkorderContext(String downloadUrl) {
		super(downloadUrl);
	}
}
