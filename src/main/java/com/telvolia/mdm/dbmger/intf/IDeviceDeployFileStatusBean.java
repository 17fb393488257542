/*
 * Lookup and storage of deploy-file status rows: a row is found by device id, task name, target
 * and file name, written back or inserted whole, and its begin time stamped by device, task and
 * file name.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;

public interface IDeviceDeployFileStatusBean {

	public DeviceDeployFileStatus getStatus(String devId, String taskname, String target, String filename);
	public boolean updateStatus(DeviceDeployFileStatus status);
	public boolean insertStatus(DeviceDeployFileStatus status);
	public boolean updateBeginTs(String devId, String taskname, String filename);
}
