/*
 * Reads the newest SolutionAppStatus row for a device, task, target, type and function id, and
 * writes a detached one back by its sasid.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.intf.ISolutionAppStatusBean;

public class SolutionAppStatusBean implements ISolutionAppStatusBean {

	/**
	 * The latest row with the key.
	 */
	@Override
	public SolutionAppStatus getStatus(String devId, String taskname, String target, String type, String funcId) {
		return EntityManagerUtil.first("SELECT s FROM SolutionAppStatus s WHERE s.deviceId = ?1 AND s.taskname = ?2"
				+ " AND s.target = ?3 AND s.type = ?4 AND s.funcId = ?5 ORDER BY s.sasid DESC", devId, taskname, target, type, funcId);
	}

	@Override
	public boolean updateStatus(SolutionAppStatus status) {
		// False when no row has this sasid or the merge fails.
		return EntityManagerUtil.merge(status, status.getsasid());
	}
}
