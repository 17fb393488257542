/*
 * JPA entity for the public.aimdevice_extend_status table, where each row records a value applied
 * to a device for a task and function. A row holds the integer status and error code, a target,
 * and begin, end and last-update timestamps. Annotations sit on the fields, so the provider works
 * on the fields directly. The id comes from a sequence, and its setter is private.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "aimdevice_extend_status", schema = "public")
public class SolutionAppStatus implements Serializable {

	/**
	 * allocationSize = 1 takes one sequence value per insert. sasid stays 0 until the entity is
	 * persisted.
	 */
	@Id
	@SequenceGenerator(name = "aimdevice_extend_status_sasid_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "aimdevice_extend_status_sasid_seq")
	@GeneratedValue(generator = "aimdevice_extend_status_sasid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long sasid;

	/**
	 * deviceId, type, funcId, taskname, devname and value are all NOT NULL columns. Saving a row
	 * with any of them unset fails at flush.
	 */
	@Column(nullable = false)
	private String deviceId;

	@Column(nullable = false)
	private String type;

	@Column(nullable = false)
	private String funcId;

	@Column(nullable = false)
	private String taskname;

	@Column(nullable = false)
	private String devname;

	@Column(nullable = false)
	private String value;

	/**
	 * status and errorCode default to 0 when never set, while ts, tsBegin and tsEnd default to
	 * null. target has no constraint and may be null.
	 */
	private int status;

	/**
	 * timestamp
	 */
	private Long ts;

	private Long tsBegin;
	/**
	 * endTimestamp
	 */
	private Long tsEnd;

	private int errorCode;

	private String target;

	public SolutionAppStatus() {
	}

	/**
	 * Fills deviceId, value and taskname only. type, funcId and devname are also required before
	 * the entity can be saved.
	 */
	public SolutionAppStatus(String deviceId, String value, String taskname) {
		this.deviceId = deviceId;
		this.value = value;
		this.taskname = taskname;
	}

	public long getsasid() {
		return sasid;
	}

	private void setsasid(long sasid) {
		this.sasid = sasid;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDevname() {
		return devname;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setDevname(String devname) {
		this.devname = devname;
	}

	public String getTaskname() {
		return taskname;
	}

	public void setTaskname(String taskname) {
		this.taskname = taskname;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getTs() {
		return ts;
	}

	/**
	 * Takes a primitive long, so ts can be set but not cleared to null. setTsBegin below accepts a
	 * Long, which may be null.
	 */
	public void setTs(long ts) {
		this.ts = ts;
	}

	public Long getTsBegin() {
		return tsBegin;
	}

	public void setTsBegin(Long tsBegin) {
		this.tsBegin = tsBegin;
	}

	public Long getTsEnd() {
		return tsEnd;
	}

	/**
	 * Like setTs, this takes a primitive long, so null cannot be passed for tsEnd.
	 */
	public void setTsEnd(long tsEnd) {
		this.tsEnd = tsEnd;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
