/*
 * Mutable holder for one resource-write job, built with the default constructor and filled
 * entirely through setters: device, task name, target resource and value. Any field left unset
 * stays null and prints as "null" in toString.
 */
package org.eclipse.leshan.standalone.utils;

/**
 * A value written to one device's resource, put on FenverenServer.getExecQueue().
 */
public class ExecContext {

	private String endpoint;
	private String taskName;
	private String target;
	private String value;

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

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ExecContext [endpoint=" + endpoint + ", taskName=" + taskName + ", target=" + target + ", value="
				+ value + "]";
	}
}
