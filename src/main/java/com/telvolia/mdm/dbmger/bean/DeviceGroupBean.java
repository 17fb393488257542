package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.intf.IDeviceGroupBean;

import java.util.List;

/**
 * Deleting a group drops its device links too (the link table cascades).
 */
public class DeviceGroupBean implements IDeviceGroupBean {

	/**
	 * false when a group of that name exists already.
	 */
	@Override
	public boolean insertDeviceGroup(DeviceGroup dg) {
		return getDeviceGroupByName(dg.getName()) == null && EntityManagerUtil.persist(dg);
	}

	@Override
	public boolean deleteDeviceGroupByName(String name) {
		return EntityManagerUtil.execute("DELETE FROM DeviceGroup g WHERE g.name = ?1", name) > 0;
	}

	@Override
	public boolean deleteDeviceGroupAll() {
		return EntityManagerUtil.execute("DELETE FROM DeviceGroup g") >= 0;
	}

	@Override
	public DeviceGroup[] getDeviceGroupAll() {
		List<DeviceGroup> l = EntityManagerUtil.list("SELECT g FROM DeviceGroup g ORDER BY g.gid", 0, 0);
		return l == null ? null : l.toArray(new DeviceGroup[0]);
	}

	@Override
	public DeviceGroup getDeviceGroupByName(String name) {
		return EntityManagerUtil.first("SELECT g FROM DeviceGroup g WHERE g.name = ?1", name);
	}

	/**
	 * Only gid, name and description, in an unmanaged DeviceGroup.
	 */
	@Override
	public DeviceGroup getDeviceGroupFieldsByName(String name) {
		return EntityManagerUtil.first("SELECT NEW com.telvolia.mdm.dbmger.entity.DeviceGroup(g.gid, g.name, g.description)"
				+ " FROM DeviceGroup g WHERE g.name = ?1", name);
	}

	@Override
	public boolean updateDeviceGroup(DeviceGroup dg) {
		return EntityManagerUtil.merge(dg, dg.getGid());
	}
}
