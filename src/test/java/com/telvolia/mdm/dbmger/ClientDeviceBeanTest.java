/*
 * Exercises ClientDeviceBean and DeviceGroupBean against a real database. Each test works on an
 * endpoint and group names taken from Db.unique, and clean deletes rows by those values
 * afterwards. The first test takes one device through insert, lookups, status changes, keyword
 * search and delete. The second links a device to a group, checks the group queries, paging and
 * status filters, then deletes the group.
 */
package com.telvolia.mdm.dbmger;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;

/**
 * Devices as registration stores them, and devices in groups as GroupServlet reads them.
 */
public class ClientDeviceBeanTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own values.
	 */
	private final String ep = Db.unique("cd-ep");
	private final String gname = Db.unique("cd-group");
	private final ClientDeviceBean bean = new ClientDeviceBean();

	@After
	public void clean() {
		Db.sql("DELETE FROM aimclientdevice WHERE endpoint = ?1", ep);
		// The LIKE prefix matches both gname and gname + "-empty".
		Db.sql("DELETE FROM aimdevicegroup WHERE name LIKE ?1", gname + "%");
	}

	@Test
	public void registeredDeviceFoundUpdatedAndDeleted() {
		assertNull(bean.getClientDeviceByEp(ep));
		ClientDevice cd = new ClientDevice(ep);
		cd.setDevName("Pad " + ep);
		cd.setStatus(true);
		assertTrue(bean.insertClientDevice(cd));
		// A second insert with the same endpoint is rejected with false.
		assertFalse(bean.insertClientDevice(new ClientDevice(ep)));

		ClientDevice found = bean.getClientDeviceByEp(ep);
		assertTrue(bean.isExistClientDeviceByEp(ep) && bean.isOnlineClientDeviceByEp(ep));
		assertEquals("Pad " + ep, bean.getDevnameByDevId(ep));
		found.setStatus(false);
		assertTrue(bean.updateClientDevice(found));
		assertFalse(bean.isOnlineClientDeviceByEp(ep));
		// Updating an endpoint that was never inserted returns false instead of creating it.
		assertFalse(bean.updateClientDevice(new ClientDevice(ep + "x")));
		assertTrue(bean.setOnlineClientDeviceByEp(ep));
		assertTrue(bean.isOnlineClientDeviceByEp(ep));
		// Searching with the upper-cased endpoint still finds exactly one device.
		assertEquals(1, bean.getClientDeviceCountByKeywords(ep.toUpperCase()));
		assertEquals(ep, bean.getClientDeviceByPageAndKeywords(ep.toUpperCase(), 1, 5)[0].getEndpoint());

		assertTrue(bean.deleteClientDeviceByEp(ep));
		assertFalse(bean.isExistClientDeviceByEp(ep));
		// Deleting again returns false once the row is gone.
		assertFalse(bean.deleteClientDeviceByEp(ep));
	}

	@Test
	public void devicesAndTheirGroups() {
		DeviceGroupBean groups = new DeviceGroupBean();
		DeviceGroup g = new DeviceGroup();
		g.setName(gname);
		// Group g is owned by the user "admin", looked up by name; the empty group gets no user.
		g.setUser(new UserBean().getUserByUserName("admin"));
		DeviceGroup empty = new DeviceGroup();
		empty.setName(gname + "-empty");
		assertTrue(groups.insertDeviceGroup(g) && groups.insertDeviceGroup(empty));

		ClientDevice cd = new ClientDevice(ep);
		cd.setDevName("Pad");
		cd.getGroups().add(g);
		assertTrue(bean.insertClientDevice(cd));

		assertEquals(Arrays.asList(g.getGid()), Arrays.asList(bean.getGroupsByEndpoint(ep).get(0).getGid()));
		assertEquals(1, bean.getGroupsByEndpoint(ep).size());
		assertEquals(ep, bean.getClientDeviceAllByGroup(gname).get(0).getEndpoint());
		assertTrue(bean.getClientDeviceAllByGroup(gname + "-empty").isEmpty());
		assertEquals(1, bean.getClientDeviceCountInGroup(g.getGid()));
		assertEquals(1, bean.getClientDeviceByPageInGroup(g.getGid(), 1, 10).length);
		// With one device and pages of 10, page 2 is empty.
		assertEquals(0, bean.getClientDeviceByPageInGroup(g.getGid(), 2, 10).length);
		// The device was inserted without setStatus(true), so it is not counted under status true;
		// asking for both values finds it.
		assertEquals(0, bean.getClientDeviceCountByStatusInGroup(g.getGid(), Arrays.asList(true)));
		assertEquals(1, bean.getClientDeviceByPageAndStatusInGroup(g.getGid(), 1, 10, Arrays.asList(true, false)).length);
		// Lowercase "pad" matches the name "Pad"; the same keyword counts 0 in the empty group.
		assertEquals(1, bean.getClientDeviceCountByKeywordsInGroup(g.getGid(), "pad"));
		assertEquals(0, bean.getClientDeviceCountByKeywordsInGroup(empty.getGid(), "pad"));

		// an update through a device read without its groups keeps its links
		ClientDevice found = bean.getClientDeviceByEp(ep);
		found.setStatus(true);
		assertTrue(bean.updateClientDevice(found));
		// With its status now true, the device appears in the group's alive list.
		assertEquals(1, bean.getClientDeviceAliveAllByGroup(gname).length);

		assertTrue(groups.deleteDeviceGroupByName(gname));
		// Deleting the group removes its link but leaves the device row.
		assertTrue(bean.getGroupsByEndpoint(ep).isEmpty());
		assertTrue(bean.isExistClientDeviceByEp(ep));
	}
}
