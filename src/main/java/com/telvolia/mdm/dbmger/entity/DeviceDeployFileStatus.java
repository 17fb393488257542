/*
 * JPA entity for the public.aimdevice_deployfile_status table, where each row records one file
 * deployment to one device. A row holds the device, task and file identity, the source address and
 * save path, an integer status and error code, and begin, end and last-update timestamps. The @Id
 * sits on a field, so the provider reads and writes the fields directly and the accessors are only
 * for application code. The id comes from a database sequence, and its setter is private, so
 * callers can read the id but not assign it.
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
@Table(name = "aimdevice_deployfile_status", schema = "public")
public class DeviceDeployFileStatus implements Serializable {

	/**
	 * With allocationSize = 1, every insert draws exactly one value from the sequence. Because
	 * dfid is a primitive long, it reads 0 until the entity has been persisted.
	 */
	@Id
	@SequenceGenerator(name = "aimdevice_deployfile_status_dfid_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "aimdevice_deployfile_status_dfid_seq")
	@GeneratedValue(generator = "aimdevice_deployfile_status_dfid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long dfid;

	/**
	 * This column and the other nullable = false columns below (type, taskname, devname, filename,
	 * address) are declared NOT NULL. A row flushed with any of them still null fails at insert.
	 */
	@Column(nullable = false)
	private String deviceId;

	@Column(nullable = false)
	private String type;

	@Column(nullable = false)
	private String taskname;

	@Column(nullable = false)
	private String devname;

	@Column(nullable = false)
	private String filename;
	@Column(nullable = false)
	private String address;

	private String savepath;

	/**
	 * status and errorCode are primitive ints, so an unset value is stored as 0 rather than null.
	 * The three timestamps are Long and can stay null.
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

	public DeviceDeployFileStatus() {
	}

	/**
	 * Sets only three of the six required columns. type, devname and address must also be set
	 * before the entity is saved.
	 */
	public DeviceDeployFileStatus(String deviceId, String filename, String taskname) {
		this.deviceId = deviceId;
		this.filename = filename;
		this.taskname = taskname;
	}

	public long getdfid() {
		return dfid;
	}

	/**
	 * Private, so no outside code can change the key. Under field access the provider writes dfid
	 * directly and does not need this method.
	 */
	private void setdfid(long dfid) {
		this.dfid = dfid;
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

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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
	 * Takes a primitive long that is boxed into the Long field, so it cannot clear ts back to
	 * null. setTsBegin takes a Long and can.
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
	 * Like setTs, this takes a primitive long, so tsEnd can be set but never reset to null through
	 * it.
	 */
	public void setTsEnd(long tsEnd) {
		this.tsEnd = tsEnd;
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

	public String getSavepath() {
		return savepath;
	}

	public void setSavepath(String savepath) {
		this.savepath = savepath;
	}

}
