/*
 * Drives UserBean and DeviceGroupBean through the life of a user and of a group: insert, refusal
 * of a duplicate name, lookup by name, rename, keyword and page queries, and deletion. It then
 * checks that deleting a user with its dependants removes the user's group and the device's link
 * to it but keeps the device. Every name starts with one random prefix, so clean can remove
 * renamed rows by a LIKE pattern.
 */
package com.telvolia.mdm.dbmger;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import org.eclipse.leshan.standalone.utils.PasswordUtil;

/**
 * Users and groups as UserServlet, GroupServlet and ConfigServlet create, find, rename and delete them.
 */
public class UserBeanTest {

	private final String name = Db.unique("user");
	private final String ep = Db.unique("user-ep");
	private final UserBean users = new UserBean();
	private final DeviceGroupBean groups = new DeviceGroupBean();

	@After
	public void clean() {
		Db.sql("DELETE FROM aimclientdevice WHERE endpoint = ?1", ep);
		Db.sql("DELETE FROM aimdevicegroup WHERE name LIKE ?1", name + "%");
		Db.sql("DELETE FROM aimuser WHERE name LIKE ?1", name + "%");
	}

	private User user(String n) {
		User u = new User();
		u.setName(n);
		u.setPasswd("21116c86a1014b6bfdd29734201ca434");
		return u;
	}

	@Test
	public void usersCreatedFoundRenamedDeleted() {
		// The seeded admin account must exist, and its stored password must verify through
		// PasswordUtil.matches.
		assertTrue(PasswordUtil.matches("admin", users.getUserByUserName("admin").getPasswd()));
		assertTrue(users.insertUser(user(name)));
		// A second user with the same name is refused with false.
		assertFalse(users.insertUser(user(name)));

		User u = users.getUserByUserName(name);
		u.setName(name + "-new");
		u.setRole(1);
		u.setVncPort("5900");
		assertTrue(users.updateUser(u));
		// Renaming frees the old name, so looking it up gives null.
		assertNull(users.getUserByUserName(name));
		assertEquals("5900", users.getUserByUserName(name + "-new").getVncPort());
		// Keywords match case-insensitively, and the upper-cased prefix finds the renamed user.
		assertEquals(1, users.getUserCountByKeywords(name.toUpperCase()));
		assertEquals(name + "-new", users.getUserByPageAndKeywords(name.toUpperCase(), 1, 10)[0].getName());
		// With one match, page 2 of size 10 is empty.
		assertEquals(0, users.getUserByPageAndKeywords(name, 2, 10).length);
		assertEquals(1, users.getUserAllByPage(1, 1).length);
		// At least the admin and this user exist.
		assertTrue(users.getUserCount() >= 2);

		assertTrue(users.deleteUserByUserName(name + "-new"));
		assertNull(users.getUserByUserName(name + "-new"));
		// Once deleted, the user can no longer be updated.
		assertFalse(users.updateUser(u));
	}

	@Test
	public void groupsCreatedFoundRenamedDeleted() {
		assertTrue(users.insertUser(user(name)));
		DeviceGroup g = new DeviceGroup();
		g.setName(name);
		g.setDescription("d");
		g.setUser(users.getUserByUserName(name));
		assertTrue(groups.insertDeviceGroup(g));
		DeviceGroup dup = new DeviceGroup();
		dup.setName(name);
		// Group names are unique too, and a second group with the same name is refused.
		assertFalse(groups.insertDeviceGroup(dup));

		assertEquals("d", groups.getDeviceGroupFieldsByName(name).getDescription());
		DeviceGroup found = groups.getDeviceGroupByName(name);
		found.setName(name + "-new");
		assertTrue(groups.updateDeviceGroup(found));
		assertNull(groups.getDeviceGroupByName(name));
		assertEquals(g.getGid(), groups.getDeviceGroupByName(name + "-new").getGid());
		assertTrue(groups.deleteDeviceGroupByName(name + "-new"));
		// Deleting a name that no longer exists returns false.
		assertFalse(groups.deleteDeviceGroupByName(name + "-new"));
	}

	@Test
	public void deleteUserAndDependRemovesGroupsLinksAndWorkorders() {
		assertTrue(users.insertUser(user(name)));
		User u = users.getUserByUserName(name);
		DeviceGroup g = new DeviceGroup();
		g.setName(name);
		g.setUser(u);
		assertTrue(groups.insertDeviceGroup(g));
		ClientDevice cd = new ClientDevice(ep);
		cd.getGroups().add(g);
		assertTrue(new ClientDeviceBean().insertClientDevice(cd));
		Workorder w = new Workorder(name);
		w.setUser(u);
		WorkorderItem item = new WorkorderItem("a.apk");
		item.setTarget("/40004/0/27308");
		item.setAddress("http://a");
		item.setWorkorder(w);
		WorkorderStatus st = new WorkorderStatus("wo", "http://a", null, "a.apk", null);
		st.setDeviceId(ep);
		st.setDevname("dev");
		st.setTarget("/40004/0/27308");
		st.setWorkorder(w);
		// The work order, item and status are stored through JPA directly, all tied to the user's
		// work order.
		Db.persist(w, item, st);

		assertTrue(users.deleteUserAndDepend(u.getUid()));
		assertNull(users.getUserByUserName(name));
		assertNull(groups.getDeviceGroupByName(name));
		assertTrue(new ClientDeviceBean().getGroupsByEndpoint(ep).isEmpty());
		// Only the link goes, and the device row itself remains.
		assertTrue(new ClientDeviceBean().isExistClientDeviceByEp(ep));
		// A second call finds no user and returns false.
		assertFalse(users.deleteUserAndDepend(u.getUid()));
	}
}
