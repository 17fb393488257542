/*
 * Persistent named group of devices in aimdevicegroup with a unique name, an optional description,
 * a lazily loaded owning user joined on column uid, and its member devices, which mirror
 * ClientDevice.groups and are kept only as the read side of that link.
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Field-access entity: a named group of devices owned by a user.
 */
@Entity
@Table(name = "aimdevicegroup", schema = "public")
public class DeviceGroup implements Serializable {

	/**
	 * Taken from devicegroup_gid_seq, one value per insert; 0 until persisted unless set by the
	 * fields-only constructor.
	 */
	@Id
	@SequenceGenerator(name = "devicegroup_gid_seq", allocationSize = 1, initialValue = 1, sequenceName = "devicegroup_gid_seq")
	@GeneratedValue(generator = "devicegroup_gid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long gid;

	/**
	 * Unique: two groups can't share a name, even under different users.
	 */
	@Column(unique = true, nullable = false)
	private String name;

	private String description;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "uid")
	private User user;

	/**
	 * Inverse side: links are written through ClientDevice.groups.
	 */
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "groups")
	private Set<ClientDevice> devices = new HashSet<ClientDevice>(0);

	public DeviceGroup() {
	}

	/**
	 * The fields-only form read by IDeviceGroupBean.getDeviceGroupFieldsByName.
	 */
	public DeviceGroup(long gid, String name, String description) {
		// User stays null and devices empty in this form, so it carries only the three columns.
		this.gid = gid;
		this.name = name;
		this.description = description;
	}

	public long getGid() {
		return gid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Set<ClientDevice> getDevices() {
		return devices;
	}

	/**
	 * Replacing this set changes no stored link; add or remove the group in each device's groups
	 * instead.
	 */
	public void setDevices(Set<ClientDevice> devices) {
		this.devices = devices;
	}
}
