/*
 * Persistent record in aimdevice_upgrade_status of one system upgrade on one device, identified by
 * device id, deploy name, package type and version; it adds package details (name, os, arch, extra
 * version, comment), the device's address and name, two integer states and an error code, and the
 * times the row was stamped, begun and ended.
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
 * Field-access entity: one system (bsp) upgrade on one device; status is the deploy state the device
 * reports, updstatus its update state (0 while still running).
 */
@Entity
@Table(name = "aimdevice_upgrade_status", schema = "public")
public class DeviceUpgradeStatus implements Serializable {

	/**
	 * Taken from aimdevice_upgrade_status_dusid_seq, one value per insert; 0 until persisted, with
	 * no setter.
	 */
	@Id
	@SequenceGenerator(name = "aimdevice_upgrade_status_dusid_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "aimdevice_upgrade_status_dusid_seq")
	@GeneratedValue(generator = "aimdevice_upgrade_status_dusid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long dusid;

	/**
	 * The four non-null columns, all filled by the four-argument constructor;
	 * IDeviceUpgradeStatusBean looks rows up by these same four values.
	 */
	@Column(nullable = false)
	private String deviceId;

	@Column(nullable = false)
	private String deployName;

	@Column(nullable = false)
	private String pkgType;

	@Column(nullable = false)
	private String version;

	/**
	 * Optional details, null on a new object until set.
	 */
	private String pkgName;
	private String os;
	private String arch;
	private String extVersion;
	private String comment;
	private String address;
	private String devname;

	/**
	 * status and updstatus are independent ints; both start at 0, so a new row reads as updstatus
	 * 0 until its first update.
	 */
	private int status;

	private int updstatus;

	private int errorCode;

	/**
	 * timestamp
	 */
	private Long ts;

	/**
	 * Null until set; its getter and those of ts and tsEnd return Long, so check for null before
	 * unboxing.
	 */
	private Long tsBegin;
	/**
	 * endTimestamp
	 */
	private Long tsEnd;

	public DeviceUpgradeStatus() {
	}

	/**
	 * Fills all four non-null columns; the timestamps stay null and the ints 0.
	 */
	public DeviceUpgradeStatus(String deviceId, String deployName, String pkgType, String version) {
		this.deviceId = deviceId;
		this.deployName = deployName;
		this.pkgType = pkgType;
		this.version = version;
	}

	public long getDusid() {
		return dusid;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeployName() {
		return deployName;
	}

	public void setDeployName(String deployName) {
		this.deployName = deployName;
	}

	public String getPkgType() {
		return pkgType;
	}

	public void setPkgType(String pkgType) {
		this.pkgType = pkgType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getExtVersion() {
		return extVersion;
	}

	public void setExtVersion(String extVersion) {
		this.extVersion = extVersion;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDevname() {
		return devname;
	}

	public void setDevname(String devname) {
		this.devname = devname;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUpdstatus() {
		return updstatus;
	}

	public void setUpdstatus(int updstatus) {
		this.updstatus = updstatus;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Long getTs() {
		return ts;
	}

	/**
	 * Primitive parameter: ts and tsEnd can be filled but not cleared through their setters;
	 * setTsBegin takes a Long and can reset tsBegin to null.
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
}
