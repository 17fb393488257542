/*
 * Keeps WorkorderStatus rows keyed either by device, task and target, or by those plus package and
 * version name. Lookups take the newest row by wsid; begin-time updates are bulk statements on the
 * chosen key, with the timestamp bound after it.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IWorkorderStatusBean;

public class WorkorderStatusBean implements IWorkorderStatusBean {

	/**
	 * Uses ?1 to ?3, so the timestamp in updateBeginTs is ?4.
	 */
	private static final String KEY3 = "s.deviceId = ?1 AND s.taskname = ?2 AND s.target = ?3";
	/**
	 * Uses ?1 to ?5, so the timestamp in the five-field updateBeginTs is ?6.
	 */
	private static final String KEY5 = "s.deviceId = ?1 AND s.taskname = ?2 AND s.pkgname = ?3 AND s.versionname = ?4 AND s.target = ?5";

	@Override
	public WorkorderStatus getStatus(String devId, String taskname, String target) {
		return find(KEY3, devId, taskname, target);
	}

	@Override
	public WorkorderStatus getStatus(String devId, String taskname, String pkgname, String versionname, String target) {
		return find(KEY5, devId, taskname, pkgname, versionname, target);
	}

	@Override
	public boolean updateStatus(WorkorderStatus status) {
		// False when no row has this wsid.
		return EntityManagerUtil.merge(status, status.getWsid());
	}

	@Override
	public boolean insertStatus(WorkorderStatus status) {
		return EntityManagerUtil.persist(status);
	}

	@Override
	public boolean updateBeginTs(String devId, String taskname, String target) {
		// Updates every row with the three-field key, across package and version names, not just
		// the newest row.
		return EntityManagerUtil.execute("UPDATE WorkorderStatus s SET s.tsBegin = ?4 WHERE " + KEY3, devId, taskname, target,
				System.currentTimeMillis()) > 0;
	}

	@Override
	public boolean updateBeginTs(String devId, String taskname, String pkgname, String versionname, String target) {
		// Sets tsBegin to now on every row with the full five-field key.
		return EntityManagerUtil.execute("UPDATE WorkorderStatus s SET s.tsBegin = ?6 WHERE " + KEY5, devId, taskname, pkgname,
				versionname, target, System.currentTimeMillis()) > 0;
	}

	/**
	 * The latest row with the key.
	 */
	private WorkorderStatus find(String key, Object... params) {
		return EntityManagerUtil.first("SELECT s FROM WorkorderStatus s WHERE " + key + " ORDER BY s.wsid DESC", params);
	}
}
