/*
 * Reads, inserts and updates DeviceDeployFileStatus rows through EntityManagerUtil, each call in
 * its own transaction. Lookups take the newest row by dfid for a device, task, target and file.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceDeployFileStatusBean;

public class DeviceDeployFileStatusBean implements IDeviceDeployFileStatusBean {

	/**
	 * The latest row with the key.
	 */
	@Override
	public DeviceDeployFileStatus getStatus(String devId, String taskname, String target, String filename) {
		return EntityManagerUtil.first("SELECT s FROM DeviceDeployFileStatus s WHERE s.deviceId = ?1 AND s.taskname = ?2"
				+ " AND s.target = ?3 AND s.filename = ?4 ORDER BY s.dfid DESC", devId, taskname, target, filename);
	}

	@Override
	public boolean updateStatus(DeviceDeployFileStatus status) {
		// False when no row has this dfid or the merge fails.
		return EntityManagerUtil.merge(status, status.getdfid());
	}

	@Override
	public boolean insertStatus(DeviceDeployFileStatus status) {
		return EntityManagerUtil.persist(status);
	}

	@Override
	public boolean updateBeginTs(String devId, String taskname, String filename) {
		// Matches every row of the device, task and file whatever its target, setting tsBegin to
		// now through ?4.
		return EntityManagerUtil.execute("UPDATE DeviceDeployFileStatus s SET s.tsBegin = ?4 WHERE s.deviceId = ?1"
				+ " AND s.taskname = ?2 AND s.filename = ?3", devId, taskname, filename, System.currentTimeMillis()) > 0;
	}
}
