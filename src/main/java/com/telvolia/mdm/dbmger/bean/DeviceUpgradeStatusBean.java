/*
 * Keeps DeviceUpgradeStatus rows keyed by device, deploy name, package type and version. Updates
 * are bulk JPQL statements on that key, with the new values numbered after it.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceUpgradeStatusBean;

public class DeviceUpgradeStatusBean implements IDeviceUpgradeStatusBean {

	/**
	 * Takes ?1 to ?4, which is why the SET values in the updates start at ?5.
	 */
	private static final String KEY = " WHERE s.deviceId = ?1 AND s.deployName = ?2 AND s.pkgType = ?3 AND s.version = ?4";

	/**
	 * The latest row with the key.
	 */
	@Override
	public DeviceUpgradeStatus getStatus(String devId, String deployName, String pkgType, String version) {
		return EntityManagerUtil.first("SELECT s FROM DeviceUpgradeStatus s" + KEY + " ORDER BY s.dusid DESC", devId, deployName,
				pkgType, version);
	}

	@Override
	public boolean updateStatus(String devId, String deployName, String pkgType, String version, int status, int updstatus,
			int errorCode) {
		// Sets status, updstatus, errorCode and tsEnd (now, ?8) on every row with the key; true
		// when any row changed.
		return EntityManagerUtil.execute("UPDATE DeviceUpgradeStatus s SET s.status = ?5, s.updstatus = ?6, s.errorCode = ?7,"
				+ " s.tsEnd = ?8" + KEY, devId, deployName, pkgType, version, status, updstatus, errorCode,
				System.currentTimeMillis()) > 0;
	}

	@Override
	public boolean updateBeginTs(String devId, String deployName, String pkgType, String version) {
		// Sets tsBegin to now on every row with the key.
		return EntityManagerUtil.execute("UPDATE DeviceUpgradeStatus s SET s.tsBegin = ?5" + KEY, devId, deployName, pkgType,
				version, System.currentTimeMillis()) > 0;
	}

	@Override
	public boolean insertStatus(DeviceUpgradeStatus status, long time) {
		// The caller's time is written to ts before the row is persisted, replacing any value
		// already on the object.
		status.setTs(time);
		return EntityManagerUtil.persist(status);
	}
}
