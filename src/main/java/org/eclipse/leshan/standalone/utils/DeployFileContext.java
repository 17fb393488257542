/*
 * Mutable holder for one file deploy job. The download URL comes only through the constructor,
 * while endpoint, deployment name, file name, save path and target are filled in with setters
 * before the job is queued. toString writes all six fields for logs.
 */
package org.eclipse.leshan.standalone.utils;

/**
 * A file deploy for one device, put on FenverenServer.getDeployFileQueue().
 */
public class DeployFileContext {

	private String endpoint;
	private String dpname;
	private String filename;
	private String savepath;
	private String downloadurl;
	private String target;

	/**
	 * Fields other than downloadurl remain null until set.
	 */
	public DeployFileContext(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getDpname() {
		return dpname;
	}

	public void setDpname(String dpname) {
		this.dpname = dpname;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getSavepath() {
		return savepath;
	}

	public void setSavepath(String savepath) {
		this.savepath = savepath;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Override
	public String toString() {
		return "DeployFileContext [endpoint=" + endpoint + ", dpname=" + dpname + ", filename=" + filename
				+ ", savepath=" + savepath + ", target=" + target + ", downloadurl=" + downloadurl + "]";
	}
}
