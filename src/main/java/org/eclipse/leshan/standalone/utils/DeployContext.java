/*
 * Mutable holder for one firmware deploy job. The BSP download URL is fixed by the constructor and
 * has no setter, while endpoint, name, version, target, type and comment are set one by one before
 * the job is queued. toString prints every field for logs.
 */
package org.eclipse.leshan.standalone.utils;

/**
 * A BSP (firmware) deploy for one device, put on FenverenServer.getQueue().
 */
public class DeployContext {

	private String endpoint;
	private String name;
	private String comment;
	private String version;
	private String bspUrl;
	private String target;
	private String type;

	/**
	 * All other fields stay null until their setters are called.
	 */
	public DeployContext(String bspUrl) {
		this.bspUrl = bspUrl;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBspUrl() {
		return bspUrl;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The print order differs from the declaration order: type and version come before target, and
	 * bspUrl and comment come last.
	 */
	@Override
	public String toString() {
		return "DeployContext [endpoint=" + endpoint + ", name=" + name + ", type=" + type + ", version=" + version
				+ ", target=" + target + ", bspUrl=" + bspUrl + ", comment=" + comment + "]";
	}
}
