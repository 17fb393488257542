/*
 * Reads, inserts and updates workorder status rows and stamps their begin time; each lookup and
 * each stamp comes in a short form keyed by device id, task name and target, and a long form that
 * adds package name and version name.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

/**
 * Rows for target /40003/0/27205 are keyed without package name and version.
 */
public interface IWorkorderStatusBean {

	public WorkorderStatus getStatus(String devId, String taskname, String target);
	public WorkorderStatus getStatus(String devId, String taskname, String pkgname, String versionname, String target);
	public boolean updateStatus(WorkorderStatus status);
	public boolean insertStatus(WorkorderStatus status);
	public boolean updateBeginTs(String devId, String taskname, String target);
	public boolean updateBeginTs(String devId, String taskname, String pkgname, String versionname, String target);
}
