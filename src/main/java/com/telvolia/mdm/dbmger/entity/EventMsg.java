/*
 * JPA entity for the public.aimeventmsg table, where each row stores an event with an integer
 * type, text content, a timestamp, and the device, package and function it concerns. The @Id
 * annotation is on the getter, so the provider uses property access and reads and writes through
 * each getter/setter pair. Every getter with a matching setter maps a column named after the
 * property. The id comes from the eventmsg_eid_seq sequence, one value per insert.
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
@Table(name = "aimeventmsg", schema = "public")
public class EventMsg implements Serializable {

	/**
	 * The fields carry no annotations because property access takes the mapping from the getters.
	 */
	private long eid;
	private int type;
	private String content;
	private Long ts;
	private String deviceId;
	private String devname;
	private String pkgname;
	private String funcId;

	public EventMsg() {
	}

	private EventMsg(long eid) {
		this.eid = eid;
	}

	/**
	 * eid is a Long that is unboxed into the primitive field, so passing null throws a
	 * NullPointerException.
	 */
	public EventMsg(Long eid, String devname) {
		this.eid = eid;
		this.devname = devname;
	}

	@Id
	@SequenceGenerator(name = "eventmsg_eid_seq", allocationSize = 1, initialValue = 1, sequenceName = "eventmsg_eid_seq")
	@GeneratedValue(generator = "eventmsg_eid_seq", strategy = GenerationType.SEQUENCE)
	@Column(name = "eid", unique = true, nullable = false)
	public long getEid() {
		return eid;
	}

	/**
	 * Private, but the provider still calls it under property access to set the generated key
	 * after insert.
	 */
	private void setEid(long eid) {
		this.eid = eid;
	}

	/**
	 * Only type gets an explicit column name; the remaining properties use their property names as
	 * column names.
	 */
	@Column(name = "type")
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public String getDevname() {
		return devname;
	}

	public void setDevname(String devname) {
		this.devname = devname;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}
}
