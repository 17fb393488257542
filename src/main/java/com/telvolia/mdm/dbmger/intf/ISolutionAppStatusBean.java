/*
 * Reads a solution-app status row by device id, task name, target, type and function id, and
 * writes a changed row back.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;

public interface ISolutionAppStatusBean {

	public SolutionAppStatus getStatus(String devId, String taskname, String target, String type, String funcId);
	public boolean updateStatus(SolutionAppStatus status);
}
