/*
 * Reads an exec status row by device id, task name and target, and writes a changed row back.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;

public interface IDeviceExecStatusBean {

	public DeviceExecStatus getStatus(String devId, String taskname, String target);
	public boolean updateStatus(DeviceExecStatus status);
}
