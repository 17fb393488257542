/*
 * Keeps DeviceInstallAppStatus rows keyed by device, task, package and version name, with an
 * optional target. Each call goes through EntityManagerUtil in its own transaction, and lookups
 * take the newest row by aisid.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;

public class DeviceInstallAppStatusBean {

	/**
	 * Uses ?1 to ?4, so any extra condition appended to it must start numbering at ?5.
	 */
	private static final String KEY4 = "s.deviceId = ?1 AND s.taskname = ?2 AND s.pkgname = ?3 AND s.versionname = ?4";

	public DeviceInstallAppStatus getStatus(String devId, String taskname, String pkgname, String versionname) {
		return find(KEY4, devId, taskname, pkgname, versionname);
	}

	public DeviceInstallAppStatus getStatus(String devId, String taskname, String pkgname, String versionname, String target) {
		// Narrows the four-field key by target through ?5.
		return find(KEY4 + " AND s.target = ?5", devId, taskname, pkgname, versionname, target);
	}

	public boolean updateStatus(DeviceInstallAppStatus status) {
		return EntityManagerUtil.merge(status, status.getaisid());
	}

	public boolean insertStatus(DeviceInstallAppStatus status) {
		return EntityManagerUtil.persist(status);
	}

	public boolean updateBeginTs(String devId, String taskname) {
		// Updates every row of the device and task, across packages and targets, setting tsBegin
		// to now through ?3.
		return EntityManagerUtil.execute("UPDATE DeviceInstallAppStatus s SET s.tsBegin = ?3 WHERE s.deviceId = ?1 AND s.taskname = ?2",
				devId, taskname, System.currentTimeMillis()) > 0;
	}

	/**
	 * The latest row with the key.
	 */
	private DeviceInstallAppStatus find(String key, Object... params) {
		return EntityManagerUtil.first("SELECT s FROM DeviceInstallAppStatus s WHERE " + key + " ORDER BY s.aisid DESC", params);
	}
}
