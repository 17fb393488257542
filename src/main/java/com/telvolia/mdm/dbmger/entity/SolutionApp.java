/*
 * Persistent list of solution app names in aimsolution_app: each row holds a sequence-generated
 * said and a unique, non-null appname.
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
 * Field-access entity: a solution app known to the server; devices may auto-report only for these.
 */
@Entity
@Table(name = "aimsolution_app", schema = "public")
public class SolutionApp implements Serializable {

	@Id
	@SequenceGenerator(name = "aimsolution_app_said_seq", allocationSize = 1, initialValue = 1
			, sequenceName = "aimsolution_app_said_seq")
	@GeneratedValue(generator = "aimsolution_app_said_seq", strategy = GenerationType.SEQUENCE)
	@Column(unique = true, nullable = false)
	private long said;

	/**
	 * Unique, so a name can be stored once; storing it again is refused rather than duplicated.
	 */
	@Column(unique = true, nullable = false)
	private String appname;

	public SolutionApp() {
	}

	/**
	 * said stays 0 until the row is persisted.
	 */
	public SolutionApp(String appname) {
		this.appname = appname;
	}

	public long getSaid() {
		return said;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}
}
