/*
 * Persistent record in aimdevice_exec_status of one exec request sent to a device: device id, task
 * name, device name, the value written and its target, with an integer status and error code and
 * the times the row was stamped, begun and ended.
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

/**
 * Field-access entity: one exec request (a value written to a target) and its outcome.
 */
@Entity
@Table(name = "aimdevice_exec_status", schema = "public")
public class DeviceExecStatus implements Serializable {

	/**
	 * Taken from aimdevice_exec_status_desid_seq, one value per insert; 0 until persisted, read
	 * through getdesid and never set.
	 */
	@Id
	@SequenceGenerator(name = "aimdevice_exec_status_desid_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "aimdevice_exec_status_desid_seq")
	@GeneratedValue(generator = "aimdevice_exec_status_desid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long desid;

	@Column(nullable = false)
	private String deviceId;

	@Column(nullable = false)
	private String taskname;

	@Column(nullable = false)
	private String devname;

	@Column(nullable = false)
	private String value;

	/**
	 * 0 on a new object, as is errorCode.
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

	public DeviceExecStatus() {
	}

	/**
	 * Fills three of the four non-null columns; devname is non-null too and has to be set before
	 * the row is stored.
	 */
	public DeviceExecStatus(String deviceId, String value, String taskname) {
		this.deviceId = deviceId;
		this.value = value;
		this.taskname = taskname;
	}

	public long getdesid() {
		return desid;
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

	public void setDevname(String devname) {
		this.devname = devname;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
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
	 * Takes a primitive long, so ts can be filled but not cleared here; it is null until first
	 * set. setTsEnd works the same way, while setTsBegin takes a Long and can reset tsBegin to
	 * null.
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

	public void setTsEnd(long tsEnd) {
		this.tsEnd = tsEnd;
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
