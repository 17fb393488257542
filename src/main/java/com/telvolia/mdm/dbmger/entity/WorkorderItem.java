/*
 * JPA entity for the public.aimworkorder_item table, where each row is one file entry of a work
 * order. A row holds the file name, optional package and version details, a target and an address.
 * Its workorder field owns the many-to-one link, so setting it is what writes the wid foreign key.
 * Because Workorder cascades removal to this set, deleting a work order also deletes its items.
 */
package com.telvolia.mdm.dbmger.entity;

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
@Table(name = "aimworkorder_item", schema = "public")
public class WorkorderItem {

	/**
	 * Ids come one per insert from workorder_item_wiid_seq. wiid reads 0 before the item is
	 * persisted.
	 */
	@Id
	@SequenceGenerator(name = "workorder_item_wiid_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "workorder_item_wiid_seq")
	@GeneratedValue(generator = "workorder_item_wiid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long wiid;

	/**
	 * filename, target and address are NOT NULL columns. The package and version fields between
	 * them may be null.
	 */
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
	 * Loaded lazily. The wid column written here is the one Workorder's mappedBy collection reads
	 * back.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "wid")
	private Workorder workorder;

	public WorkorderItem() {
	}

	/**
	 * Sets only filename. target and address must still be set before saving.
	 */
	public WorkorderItem(String filename) {
		this.filename = filename;
	}

	public long getwiid() {
		return wiid;
	}

	private void setwiid(long wiid) {
		this.wiid = wiid;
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

	public Workorder getWorkorder() {
		return workorder;
	}

	public void setWorkorder(Workorder workorder) {
		this.workorder = workorder;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
