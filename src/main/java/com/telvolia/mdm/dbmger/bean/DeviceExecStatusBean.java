/*
 * Reads the newest DeviceExecStatus row for a device, task and target, and writes a detached one
 * back by its desid.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceExecStatusBean;

public class DeviceExecStatusBean implements IDeviceExecStatusBean {

	/**
	 * The latest row with the key.
	 */
	@Override
	public DeviceExecStatus getStatus(String devId, String taskname, String target) {
		return EntityManagerUtil.first("SELECT s FROM DeviceExecStatus s WHERE s.deviceId = ?1 AND s.taskname = ?2"
				+ " AND s.target = ?3 ORDER BY s.desid DESC", devId, taskname, target);
	}

	@Override
	public boolean updateStatus(DeviceExecStatus status) {
		// False when no row has this desid.
		return EntityManagerUtil.merge(status, status.getdesid());
	}
}
