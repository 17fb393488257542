/*
 * Stores three events through EventMsgBean, two from a device placed in a fresh group and one from
 * a device outside it. It then checks each count, page, date-range and keyword query against them
 * before deleting by group, type and package. Random names and a random base time t0 keep the rows
 * apart from other runs, and clean removes them afterwards.
 */
package com.telvolia.mdm.dbmger;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.EventMsg;

/**
 * Events as AutoReportResource stores them, found and counted by type, group, date range and keywords.
 */
public class EventMsgBeanTest {

	private final String ep = Db.unique("ev-ep");
	private final String other = Db.unique("ev-other");
	private final String gname = Db.unique("ev-group");
	private final String pkg = Db.unique("ev-pkg");
	private final long t0 = 1000000000L + (long) (Math.random() * 1e9);
	private final EventMsgBean bean = new EventMsgBean();

	@After
	public void clean() {
		Db.sql("DELETE FROM aimeventmsg WHERE deviceId IN (?1, ?2)", ep, other);
		Db.sql("DELETE FROM aimclientdevice WHERE endpoint = ?1", ep);
		Db.sql("DELETE FROM aimdevicegroup WHERE name = ?1", gname);
	}

	private EventMsg event(String deviceId, int type, String content, Long ts) {
		EventMsg e = new EventMsg();
		e.setDeviceId(deviceId);
		e.setDevname("dev");
		e.setType(type);
		e.setContent(content);
		e.setPkgname(pkg);
		e.setTs(ts);
		assertTrue(bean.insertEvent(e));
		return e;
	}

	@Test
	public void eventsByTypeGroupDateAndKeywords() {
		DeviceGroup g = new DeviceGroup();
		g.setName(gname);
		assertTrue(new DeviceGroupBean().insertDeviceGroup(g));
		ClientDevice cd = new ClientDevice(ep);
		cd.getGroups().add(g);
		assertTrue(new ClientDeviceBean().insertClientDevice(cd));

		// No timestamp is given, so the assertion checks that insertEvent stamps one.
		EventMsg now = event(ep, 2, "battery low", null);
		assertNotNull(now.getTs());
		event(ep, 3, "needle " + pkg, t0);
		event(other, 2, "outside the group", t0 + 5);
		List<Integer> types = Arrays.asList(2, 3);

		assertEquals(2, bean.getEventCountInGroup(gname));
		assertEquals(1, bean.getEventInGroupByPage(gname, 1, 1).size());
		// Page 1 of size 1 holds the stamped event, and page 2 holds the one at t0.
		assertEquals(now.getEid(), bean.getEventInGroupByPage(gname, 1, 1).get(0).getEid());
		assertNotEquals(now.getEid(), bean.getEventInGroupByPage(gname, 2, 1).get(0).getEid());
		assertEquals(1, bean.getEventCountInGroupByType(gname, 2));
		assertEquals(1, bean.getEventInGroupByTypeAndPage(gname, 2, 1, 10).size());
		assertEquals(2, bean.getEventCountInGroupByTypeList(gname, types));

		// The window t0..t0+10 catches the events at t0 and t0+5 from both devices, and only the
		// one at t0 is in the group.
		assertEquals(2, bean.getEventCountFromDate(t0, t0 + 10));
		assertEquals(2, bean.getEventByPageFromDate(t0, t0 + 10, 1, 10).size());
		assertEquals(1, bean.getEventCountInGroupFromDate(t0, t0 + 10, gname));
		assertEquals(1, bean.getEventInGroupByTypeListAndPageFromDate(t0, t0 + 10, gname, types, 1, 10).size());
		// Moving the end to t0+4 drops the event at t0+5.
		assertEquals(1, bean.getEventCountByTypeListFromDate(t0, t0 + 4, types));

		// Upper-case keywords still match, so the search ignores case.
		assertEquals(1, bean.getEventCountByKeywords(types, "NEEDLE " + pkg.toUpperCase()));
		// All three events carry pkg as their package name, while only one has it in its content,
		// so the keyword search also matches the package.
		assertEquals(3, bean.getEventByPageAndKeywords(types, pkg, 1, 10).size());
		// The needle event is type 3, so restricting to type 2 finds nothing.
		assertEquals(0, bean.getEventCountByKeywordsInGroup(gname, Arrays.asList(2), "needle"));
		assertEquals(2, bean.getEventCountByTypeAndPkgname(2, pkg));
		assertEquals(1, bean.getEventByPageAndTypeAndPkgnameAndKeywords(2, pkg, "OUTSIDE", 1, 10).size());

		assertTrue(bean.deleteEventAllInGroupAndType(gname, 2));
		assertEquals(1, bean.getEventCountInGroup(gname));
		assertTrue(bean.deleteEventAllInGroup(gname));
		assertEquals(0, bean.getEventCountInGroup(gname));
		// The type-2 event of the device outside the group survives both group deletes.
		assertEquals(1, bean.getEventCountByTypeAndPkgname(2, pkg));
		assertTrue(bean.deleteEventAllByPkgnameAndType(2, pkg));
		assertEquals(0, bean.getEventTypeAndPkgname(2, pkg).size());
	}
}
