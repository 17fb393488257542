/*
 * Exercises the status beans for work orders, app installs, file deploys, upgrades, exec commands
 * and solution apps, each against rows for one unique endpoint. A test stores a row, finds it by
 * its key combinations, then updates it and reads the change back. Exec and solution-app rows go
 * in through Db.persist, and clean deletes the endpoint's rows from the status tables after each
 * test.
 */
package com.telvolia.mdm.dbmger;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import com.telvolia.mdm.dbmger.bean.*;
import com.telvolia.mdm.dbmger.entity.*;

/**
 * The status rows the jobs and DeploystatusResource find by their keys and update.
 */
public class StatusBeanTest {

	private final String ep = Db.unique("st-ep");

	@After
	public void clean() {
		for (String t : new String[] { "aimworkorder_status", "aimdevice_installapp_status", "aimdevice_deployfile_status",
				"aimdevice_upgrade_status", "aimdevice_exec_status", "aimdevice_extend_status" }) {
			Db.sql("DELETE FROM " + t + " WHERE deviceId = ?1", ep);
		}
	}

	@Test
	public void workorderStatusByBothKeys() {
		WorkorderStatusBean bean = new WorkorderStatusBean();
		// The app row carries a package and version and is found by five keys, while the command
		// row leaves them null and is found by endpoint, task and target alone.
		WorkorderStatus app = new WorkorderStatus("wo", "http://a", "com.x", "x.apk", "1.0");
		WorkorderStatus cmd = new WorkorderStatus("wo", "http://a", null, "x.sh", null);
		for (WorkorderStatus s : new WorkorderStatus[] { app, cmd }) {
			s.setDeviceId(ep);
			s.setDevname("dev");
		}
		app.setTarget("/40004/0/27313");
		cmd.setTarget("/40003/0/27205");
		assertTrue(bean.insertStatus(app) && bean.insertStatus(cmd));

		assertEquals(app.getWsid(), bean.getStatus(ep, "wo", "com.x", "1.0", "/40004/0/27313").getWsid());
		// A version of 2.0 instead of 1.0 matches no row, so getStatus returns null.
		assertNull(bean.getStatus(ep, "wo", "com.x", "2.0", "/40004/0/27313"));
		assertEquals(cmd.getWsid(), bean.getStatus(ep, "wo", "/40003/0/27205").getWsid());

		assertTrue(bean.updateBeginTs(ep, "wo", "com.x", "1.0", "/40004/0/27313"));
		assertTrue(bean.updateBeginTs(ep, "wo", "/40003/0/27205"));
		// No row has the task other, so the update reports false.
		assertFalse(bean.updateBeginTs(ep, "other", "/40003/0/27205"));
		WorkorderStatus found = bean.getStatus(ep, "wo", "/40003/0/27205");
		assertNotNull(found.getTsBegin());
		assertNull(found.getTsEnd());
		found.setStatus(2);
		found.setDpCount(1);
		assertTrue(bean.updateStatus(found));
		assertEquals(2, bean.getStatus(ep, "wo", "/40003/0/27205").getStatus());
		assertEquals(1, bean.getStatus(ep, "wo", "/40003/0/27205").getDpCount());
		// An entity that was never stored has no matching row, and updateStatus returns false.
		assertFalse(bean.updateStatus(new WorkorderStatus("never stored")));
	}

	@Test
	public void installAppStatusByFourAndFiveKeys() {
		DeviceInstallAppStatusBean bean = new DeviceInstallAppStatusBean();
		DeviceInstallAppStatus s = new DeviceInstallAppStatus(ep, null, "com.x", "1.0");
		s.setTaskname("inst");
		s.setDevname("dev");
		s.setTarget("/40004/0/27308");
		assertTrue(bean.insertStatus(s));
		// The four-key lookup leaves out the target, while the five-key one adds it, and a
		// different target then finds nothing.
		assertEquals(s.getaisid(), bean.getStatus(ep, "inst", "com.x", "1.0").getaisid());
		assertEquals(s.getaisid(), bean.getStatus(ep, "inst", "com.x", "1.0", "/40004/0/27308").getaisid());
		assertNull(bean.getStatus(ep, "inst", "com.x", "1.0", "/40004/0/27311"));

		// Only endpoint and task name pick the row whose begin time is set.
		assertTrue(bean.updateBeginTs(ep, "inst"));
		DeviceInstallAppStatus found = bean.getStatus(ep, "inst", "com.x", "1.0");
		assertNotNull(found.getTsBegin());
		found.setStatus(3);
		assertTrue(bean.updateStatus(found));
		assertEquals(3, bean.getStatus(ep, "inst", "com.x", "1.0").getStatus());
	}

	@Test
	public void deployFileStatus() {
		DeviceDeployFileStatusBean bean = new DeviceDeployFileStatusBean();
		// getStatus and updateBeginTs take the constructor's third argument first and its second,
		// a.txt, last, so b.txt finds nothing.
		DeviceDeployFileStatus s = new DeviceDeployFileStatus(ep, "a.txt", "file");
		s.setType("file");
		s.setDevname("dev");
		s.setAddress("http://a");
		s.setTarget("/40003/0/27206");
		assertTrue(bean.insertStatus(s));
		assertNull(bean.getStatus(ep, "file", "/40003/0/27206", "b.txt"));
		assertTrue(bean.updateBeginTs(ep, "file", "a.txt"));
		DeviceDeployFileStatus found = bean.getStatus(ep, "file", "/40003/0/27206", "a.txt");
		assertNotNull(found.getTsBegin());
		found.setStatus(2);
		assertTrue(bean.updateStatus(found));
		assertEquals(2, bean.getStatus(ep, "file", "/40003/0/27206", "a.txt").getStatus());
	}

	@Test
	public void upgradeStatus() {
		DeviceUpgradeStatusBean bean = new DeviceUpgradeStatusBean();
		DeviceUpgradeStatus s = new DeviceUpgradeStatus(ep, "ota", "sysbsp", "2.0");
		s.setDevname("dev");
		// The timestamp passed to insertStatus is stored as the row's ts.
		assertTrue(bean.insertStatus(s, 1234L));
		assertEquals(Long.valueOf(1234L), bean.getStatus(ep, "ota", "sysbsp", "2.0").getTs());
		assertTrue(bean.updateBeginTs(ep, "ota", "sysbsp", "2.0"));
		// The last three arguments land in status, updstatus and errorCode, as the reads below
		// show, and the end time gets set too.
		assertTrue(bean.updateStatus(ep, "ota", "sysbsp", "2.0", 1, 2, 3));
		// Version 9.9 matches no row, so the update reports false.
		assertFalse(bean.updateStatus(ep, "ota", "sysbsp", "9.9", 1, 2, 3));
		DeviceUpgradeStatus found = bean.getStatus(ep, "ota", "sysbsp", "2.0");
		assertEquals(1, found.getStatus());
		assertEquals(2, found.getUpdstatus());
		assertEquals(3, found.getErrorCode());
		assertNotNull(found.getTsBegin());
		assertNotNull(found.getTsEnd());
	}

	@Test
	public void execAndSolutionAppStatus() {
		DeviceExecStatus exec = new DeviceExecStatus(ep, "reboot", "run");
		exec.setDevname("dev");
		exec.setTarget("/40003/0/27201");
		SolutionAppStatus sol = new SolutionAppStatus(ep, "on", "run");
		sol.setDevname("dev");
		sol.setType("app");
		sol.setFuncId("f1");
		sol.setTarget("/40005/0/1");
		String app = Db.unique("app");
		// These rows go in through JPA directly, and the solution app is removed in finally
		// because clean does not cover its table.
		Db.persist(exec, sol, new SolutionApp(app));
		try {
			DeviceExecStatusBean execBean = new DeviceExecStatusBean();
			DeviceExecStatus e = execBean.getStatus(ep, "run", "/40003/0/27201");
			// The begin time set on the entity is written back by updateStatus.
			e.setTsBegin(5L);
			e.setStatus(2);
			assertTrue(execBean.updateStatus(e));
			assertEquals(Long.valueOf(5L), execBean.getStatus(ep, "run", "/40003/0/27201").getTsBegin());
			assertNull(execBean.getStatus(ep, "run", "/40003/0/27202"));

			SolutionAppStatusBean solBean = new SolutionAppStatusBean();
			SolutionAppStatus s = solBean.getStatus(ep, "run", "/40005/0/1", "app", "f1");
			// The function id is part of the key, so f2 finds nothing.
			assertNull(solBean.getStatus(ep, "run", "/40005/0/1", "app", "f2"));
			s.setStatus(2);
			assertTrue(solBean.updateStatus(s));
			assertEquals(2, solBean.getStatus(ep, "run", "/40005/0/1", "app", "f1").getStatus());

			assertTrue(new SolutionAppBean().isExistSolutionAppByAppname(app));
			assertFalse(new SolutionAppBean().isExistSolutionAppByAppname(app + "x"));
		} finally {
			Db.sql("DELETE FROM aimsolution_app WHERE appname = ?1", app);
		}
	}
}
