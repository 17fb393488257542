/*
 * JPA entity for the public.aimworkorder table: a named work order owned by a user, which groups
 * its item rows and its per-device status rows. Both collections are the inverse side of a
 * relationship. The wid foreign key is written from the workorder field on WorkorderItem and
 * WorkorderStatus, not from these sets. Removing a Workorder through the EntityManager cascades
 * the removal to its items and statuses. The user and both collections are loaded lazily on first
 * access.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "aimworkorder", schema = "public")
public class Workorder implements Serializable {

	/**
	 * With allocationSize = 1, each insert takes one value from workorder_wid_seq.
	 */
	@Id
	@SequenceGenerator(name = "workorder_wid_seq", allocationSize = 1, initialValue = 1, sequenceName = "workorder_wid_seq")
	@GeneratedValue(generator = "workorder_wid_seq", strategy = GenerationType.SEQUENCE)
	@Column(name = "wid", unique = true, nullable = false)
	private long wid;

	/**
	 * Names are unique and at most 256 characters, so saving a second work order with the same
	 * name fails at the database.
	 */
	@Column(name = "name", unique = true, length = 256)
	private String name;

	@Column(name = "description")
	private String description;

	private Long ts;

	/**
	 * The uid column is nullable here, so a work order can be saved without a user.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "uid")
	private User user;

	/**
	 * Adding a WorkorderItem to this set does not link it in the database. The item's own
	 * setWorkorder must be called, because mappedBy makes the item the owning side.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "workorder", cascade = CascadeType.REMOVE)
	private Set<WorkorderItem> workorderItems = new HashSet<WorkorderItem>(0);

	/**
	 * The initial empty set means a new Workorder never returns null from the getter until a
	 * setter replaces the set.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "workorder", cascade = CascadeType.REMOVE)
	private Set<WorkorderStatus> workorderStatuses = new HashSet<WorkorderStatus>(0);

	public Workorder() {
	}

	private Workorder(long wid) {
		this.wid = wid;
	}

	public Workorder(String name) {
		this.name = name;
	}

	/**
	 * wid is unboxed into a primitive long, so a null argument throws a NullPointerException.
	 */
	public Workorder(Long wid, String name) {
		this.wid = wid;
		this.name = name;
	}

	public long getWid() {
		return wid;
	}

	private void setWid(long wid) {
		this.wid = wid;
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

	public Long getTs() {
		return ts;
	}

	/**
	 * Takes a primitive long, so ts cannot be reset to null through this setter.
	 */
	public void setTs(long ts) {
		this.ts = ts;
	}

	public Set<WorkorderItem> getWorkorderItems() {
		return workorderItems;
	}

	/**
	 * Replaces the whole set. The database links are still decided by each child's workorder
	 * field.
	 */
	public void setWorkorderItems(Set<WorkorderItem> workorderItems) {
		this.workorderItems = workorderItems;
	}

	public Set<WorkorderStatus> getWorkorderStatuses() {
		return workorderStatuses;
	}

	public void setWorkorderStatuses(Set<WorkorderStatus> workorderStatuses) {
		this.workorderStatuses = workorderStatuses;
	}

}
