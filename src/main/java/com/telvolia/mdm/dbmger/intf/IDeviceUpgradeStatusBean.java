package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;

/**
 * Rows are keyed by endpoint, deploy name, package type and version.
 */
public interface IDeviceUpgradeStatusBean {

	public DeviceUpgradeStatus getStatus(String devId, String deployName, String pkgType, String version);
	/**
	 * Sets status, updstatus and errorCode, and tsEnd to now.
	 */
	public boolean updateStatus(String devId, String deployName, String pkgType, String version, int status, int updstatus, int errorCode);
	public boolean updateBeginTs(String devId, String deployName, String pkgType, String version);
	/**
	 * Stores the row with ts set to time.
	 */
	public boolean insertStatus(DeviceUpgradeStatus status, long time);
}
