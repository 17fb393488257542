/*
 * Persistent user account in aimuser: a unique login name, the stored password, integer role and
 * isvpn values, and text fields for repository and VNC addresses, a licence key and an auth code.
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
 * Field-access entity; passwd holds the password as PasswordUtil stores it.
 */
@Entity
@Table(name = "aimuser", schema = "public")
public class User implements Serializable {

	/**
	 * Taken from user_uid_seq, one value per insert; 0 until persisted, with no setter.
	 */
	@Id
	@SequenceGenerator(name = "user_uid_seq", allocationSize = 1, initialValue = 1, sequenceName = "user_uid_seq")
	@GeneratedValue(generator = "user_uid_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long uid;

	/**
	 * Unique and non-null: a second account with the same name is refused.
	 */
	@Column(unique = true, nullable = false)
	private String name;

	/**
	 * Non-null, so set it before the first store.
	 */
	@Column(nullable = false)
	private String passwd;

	/**
	 * role and isvpn are plain ints and start at 0 on a new object.
	 */
	private int role;

	private int isvpn;

	private String repoIp;

	private String vncIp;

	private String vncPort;

	private String licenseKey;

	private String authcode;

	/**
	 * Only the no-argument form exists; every field is set through its setter.
	 */
	public User() {
	}

	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getIsvpn() {
		return isvpn;
	}

	public void setIsvpn(int isvpn) {
		this.isvpn = isvpn;
	}

	public String getrepoIp() {
		return repoIp;
	}

	public void setrepoIp(String repoIp) {
		this.repoIp = repoIp;
	}

	public String getVncIp() {
		return vncIp;
	}

	public void setVncIp(String vncIp) {
		this.vncIp = vncIp;
	}

	public String getVncPort() {
		return vncPort;
	}

	public void setVncPort(String vncPort) {
		this.vncPort = vncPort;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}
}
