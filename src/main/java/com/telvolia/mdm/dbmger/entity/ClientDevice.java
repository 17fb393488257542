/*
 * Persistent record of one device in aimclientdevice: a sequence-generated cid, a unique non-null
 * endpoint, the latest registration id and its time in ms, an online flag, and the groups it
 * belongs to, whose links are written into aimdevice_group from this side.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Field-access entity; endpoint is the device's unique name.
 */
@Entity
@Table(name = "aimclientdevice", schema = "public")
public class ClientDevice implements Serializable {

	/**
	 * Taken from clientdevice_cid_seq, one value per insert (allocationSize 1); stays 0 on a new
	 * object until it is persisted, and there is no setter.
	 */
	@Id
	@SequenceGenerator(name = "clientdevice_cid_seq", allocationSize = 1, initialValue = 1, sequenceName = "clientdevice_cid_seq")
	@GeneratedValue(generator = "clientdevice_cid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long cid;

	/**
	 * Unique and non-null, so storing a second row with an existing endpoint is refused; look the
	 * endpoint up first and update that row instead.
	 */
	@Column(unique = true, nullable = false)
	private String endpoint;

	private String regId;

	private String devName;

	private String address;

	/**
	 * true while the device is online.
	 */
	private boolean status;

	/**
	 * ms of the last registration or update
	 */
	private Long ts;

	/**
	 * Owning side: the links live in aimdevice_group (cid, gid).
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "aimdevice_group", schema = "public", joinColumns = @JoinColumn(name = "cid")
			, inverseJoinColumns = @JoinColumn(name = "gid"))
	private Set<DeviceGroup> groups = new HashSet<DeviceGroup>(0);

	public ClientDevice() {
	}

	/**
	 * Leaves cid at 0, status false, ts null and groups empty until they are set.
	 */
	public ClientDevice(String endpoint) {
		this.endpoint = endpoint;
	}

	public long getCid() {
		return cid;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public Set<DeviceGroup> getGroups() {
		return groups;
	}

	/**
	 * The stored links follow this set when the device is saved; changes made only to
	 * DeviceGroup.devices are not written.
	 */
	public void setGroups(Set<DeviceGroup> groups) {
		this.groups = groups;
	}
}
