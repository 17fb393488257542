/*
 * JPA entity for the public.aimworkorder_status table, where each row tracks one work order file
 * on one device. A row holds the device, file and package details, target and address, an integer
 * status and error code, a dpCount counter, and begin, end and last-update timestamps. The
 * workorder field owns the many-to-one link and writes the wid column. Workorder's cascade removes
 * these rows when the work order is deleted. The id comes from a sequence with a private setter.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "aimworkorder_status", schema = "public")
public class WorkorderStatus implements Serializable {

	/**
	 * allocationSize = 1 takes one sequence value per insert. wsid reads 0 until the row has been
	 * persisted.
	 */
	@Id
	@SequenceGenerator(name = "workorder_status_wsid_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "workorder_status_wsid_seq")
	@GeneratedValue(generator = "workorder_status_wsid_seq", strategy = GenerationType.SEQUENCE)
	@Column(name = "wsid", unique = true, nullable = false)
	private long wsid;

	/**
	 * deviceId, devname, filename, target and address are NOT NULL columns. taskname, pkgname,
	 * versionname and versioncode are not constrained.
	 */
	@Column(nullable = false)
	private String deviceId;

	@Column(nullable = false)
	private String devname;

	// allow null
	private String taskname;

	@Column(nullable = false)
	private String filename;
	private String pkgname;
	private String versionname;
	private String versioncode;

	@Column(nullable = false)
	private String target;

	@Column(nullable = false)
	private String address;

	/**
	 * status, errorCode and dpCount are primitive ints, so an unset value is saved as 0. The Long
	 * timestamps stay null until set.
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

	private int dpCount;

	/**
	 * Loaded lazily. The wid value written here is what puts this row into Workorder's
	 * workorderStatuses collection on the next load.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "wid")
	private Workorder workorder;

	public WorkorderStatus() {
	}

	private WorkorderStatus(long wsid) {
		this.wsid = wsid;
	}

	/**
	 * Sets only taskname, which may be null, so every required column still has to be set before
	 * saving.
	 */
	public WorkorderStatus(String taskname) {
		this.taskname = taskname;
	}

	/**
	 * Leaves deviceId, devname and target unset, so all three must be assigned before the row can
	 * be inserted.
	 */
	public WorkorderStatus(String taskname, String address, String pkgname, String filename, String versionname) {
		this.address = address;
		this.taskname = taskname;
		this.pkgname = pkgname;
		this.filename = filename;
		this.versionname = versionname;
	}

	/**
	 * Same as the five-argument constructor but without filename, so filename must also be set
	 * before insert because it is NOT NULL.
	 */
	public WorkorderStatus(String taskname, String address, String pkgname, String versionname) {
		this.address = address;
		this.taskname = taskname;
		this.pkgname = pkgname;
		this.versionname = versionname;
	}

	public long getWsid() {
		return wsid;
	}

	private void setWsid(long wsid) {
		this.wsid = wsid;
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

	public Long getTs() {
		return ts;
	}

	/**
	 * Takes a primitive long that is boxed into ts, so this setter can never store null.
	 */
	public void setTs(long ts) {
		this.ts = ts;
	}

	public Long getTsBegin() {
		return tsBegin;
	}

	/**
	 * Accepts a Long, so tsBegin, unlike ts and tsEnd, can be cleared back to null.
	 */
	public void setTsBegin(Long tsBegin) {
		this.tsBegin = tsBegin;
	}

	public Long getTsEnd() {
		return tsEnd;
	}

	/**
	 * Takes a primitive long, so tsEnd cannot be reset to null through it.
	 */
	public void setTsEnd(long tsEnd) {
		this.tsEnd = tsEnd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Workorder getWorkorder() {
		return workorder;
	}

	public void setWorkorder(Workorder workorder) {
		this.workorder = workorder;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getDpCount() {
		return dpCount;
	}

	/**
	 * dpCount is stored exactly as given. Nothing in this entity increments it or limits its
	 * range.
	 */
	public void setDpCount(int dpCount) {
		this.dpCount = dpCount;
	}
}
