/*
 * Persistent record in aimdevice_installapp_status of one app task on one device: device id and
 * name, the task, the app file, package name, version name and code, target and address, with an
 * integer status and error code and the times the row was stamped, begun and ended.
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
 * Field-access entity: one app install (or app command) on one device and its outcome.
 */
@Entity
@Table(name = "aimdevice_installapp_status", schema = "public")
public class DeviceInstallAppStatus implements Serializable {

	/**
	 * Taken from aimdevice_installapp_status_aisid_seq, one value per insert; 0 until persisted
	 * and read through getaisid.
	 */
	@Id
	@SequenceGenerator(name = "aimdevice_installapp_status_aisid_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "aimdevice_installapp_status_aisid_seq")
	@GeneratedValue(generator = "aimdevice_installapp_status_aisid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long aisid;

	/**
	 * deviceId and devname are the only non-null text columns; the app fields below may stay null.
	 */
	@Column(nullable = false)
	private String deviceId;

	@Column(nullable = false)
	private String devname;

	private String taskname;
	private String filename;
	private String pkgname;
	private String versionname;
	private String versioncode;
	private String target;
	private String address;

	/**
	 * 0 on a new object, as is errorCode.
	 */
	private int status;

	/**
	 * timestamp
	 */
	private Long ts;

	/**
	 * Null until set; the getters of all three timestamps return Long, so callers must handle null
	 * before unboxing.
	 */
	private Long tsBegin;
	/**
	 * endTimestamp
	 */
	private Long tsEnd;

	private int errorCode;

	public DeviceInstallAppStatus() {
	}

	/**
	 * Leaves devname unset although it is non-null, so set it before storing; versioncode,
	 * taskname, target and address stay null unless set.
	 */
	public DeviceInstallAppStatus(String deviceId, String filename, String pkgname, String versionname) {
		this.deviceId = deviceId;
		this.filename = filename;
		this.pkgname = pkgname;
		this.versionname = versionname;
	}

	public long getaisid() {
		return aisid;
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

	public String getTaskname() {
		return taskname;
	}

	public void setTaskname(String taskname) {
		this.taskname = taskname;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(String versioncode) {
		this.versioncode = versioncode;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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
	 * Primitive parameter: ts, like tsEnd, can be filled but not cleared through its setter, while
	 * tsBegin takes a Long and can be set back to null.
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
}
