/*
 * Mutable holder for one app job. The download URL is given to the constructor and has no setter,
 * while endpoint, task name, package, version name, version code and target are set afterwards.
 * WorkorderContext extends it, so batch items carry the same fields.
 */
package org.eclipse.leshan.standalone.utils;

/**
 * An app job (install, uninstall, start, stop, ...) for one device, put on FenverenServer.getInstallApkQueue().
 */
public class InstallApkContext {

	private String endpoint;
	private String taskName;
	private String pkgName;
	private String versionName;
	private String versionCode;
	private String downloadUrl;
	private String target;

	/**
	 * Every field other than downloadUrl starts as null.
	 */
	public InstallApkContext(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Override
	public String toString() {
		// getClass().getSimpleName() makes a WorkorderContext print as "WorkorderContext
		// [endpoint=...", so log lines show which of the two types was queued.
		return getClass().getSimpleName() + " [endpoint=" + endpoint + ", taskName=" + taskName + ", pkgName=" + pkgName + ", versionName="
				+ versionName + ", versionCode=" + versionCode + ", target=" + target + ", downloadUrl=" + downloadUrl + "]";
	}
}
