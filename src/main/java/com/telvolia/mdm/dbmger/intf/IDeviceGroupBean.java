/*
 * Declares device group record operations: insert, update, delete by name or all at once, and
 * lookup of all groups or of one group by name, in full or by fields.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceGroup;

public interface IDeviceGroupBean {

	public boolean insertDeviceGroup(DeviceGroup dg);
	public boolean deleteDeviceGroupByName(String name);
	public boolean deleteDeviceGroupAll();
	public DeviceGroup[] getDeviceGroupAll();
	public DeviceGroup getDeviceGroupByName(String name);
	public DeviceGroup getDeviceGroupFieldsByName(String name);
	public boolean updateDeviceGroup(DeviceGroup dg);
}
