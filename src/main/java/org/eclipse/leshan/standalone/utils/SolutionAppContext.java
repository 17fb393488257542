/*
 * Mutable holder for one solution app call, created with the default constructor and filled
 * through setters with device, task name, target, type, function id and value. Unset fields stay
 * null.
 */
package org.eclipse.leshan.standalone.utils;

/**
 * A call of a solution app's function on one device, put on FenverenServer.getSolutionAppQueue().
 */
public class SolutionAppContext {

	private String endpoint;
	private String taskName;
	private String target;
	private String type;
	private String funcId;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * All six fields are listed so a log line identifies both the device and the function called.
	 */
	@Override
	public String toString() {
		return "SolutionAppContext [endpoint=" + endpoint + ", taskName=" + taskName + ", target=" + target
				+ ", type=" + type + ", funcId=" + funcId + ", value=" + value + "]";
	}
}
