/*
 * Runs the server's work queues end to end against one simulated device, registered once for the
 * class under a random endpoint. Most tests first store the status row a job needs and put a
 * context on a queue. They then read what the device received, post a status when the flow needs
 * one, and poll the database with waitFor until the expected state shows. Some tests read the
 * server's private semaphores by reflection to check that a job's permit is held and given back.
 * drain resets the device's answer and discards leftover requests before each test.
 */
package fenveren.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvolia.mdm.dbmger.Db;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceExecStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppStatusBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import fenveren.server.mqtt.impl.AutoReportResource;

import net.sf.json.JSONObject;

import org.eclipse.fenveren.standalone.servlet.constant.EventMsgType;
import org.eclipse.fenveren.standalone.utils.AutoReportListener;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.leshan.standalone.TestServer;
import org.eclipse.leshan.standalone.utils.DeployContext;
import org.eclipse.leshan.standalone.utils.DeployFileContext;
import org.eclipse.leshan.standalone.utils.ExecContext;
import org.eclipse.leshan.standalone.utils.InstallApkContext;
import org.eclipse.leshan.standalone.utils.SolutionAppContext;
import org.eclipse.leshan.standalone.utils.WorkorderContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each work queue fed a context as a caller would, a simulated device answering, and the status rows in
 * PostgreSQL; the device's dpstus and report posts through DeploystatusResource and AutoReportResource.
 */
public class DeployPipelineTest {

	private static final String EP = Db.unique("dev");
	private static FenverenServer server;
	private static SimDevice dev;

	@BeforeClass
	public static void register() throws Exception {
		server = TestServer.lwm2m();
		dev = new SimDevice(EP);
		// The device registers once, and every test reuses this registration.
		assertTrue(dev.register().startsWith("CREATED"));
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		dev.close();
		// Rows of the status tables and of events keyed by EP are deleted, then the device, and
		// then the solution app that the auto-report test stores under the same name.
		for (String table : Arrays.asList("aimdevice_upgrade_status", "aimdevice_installapp_status", "aimworkorder_status",
				"aimdevice_exec_status", "aimdevice_extend_status", "aimdevice_deployfile_status", "aimeventmsg")) {
			Db.sql("DELETE FROM " + table + " WHERE deviceid = ?1", EP);
		}
		Db.sql("DELETE FROM aimclientdevice WHERE endpoint = ?1", EP);
		Db.sql("DELETE FROM aimsolution_app WHERE appname = ?1", EP);
	}

	@Before
	public void drain() throws Exception {
		// A test may leave the device answering NOT_FOUND, so the CHANGED answer is restored, and
		// requests still waiting are read off with no wait until none is left.
		dev.answer("CHANGED");
		while (dev.next(0) != null) {
		}
	}

	@Test
	public void bspDeployWaitsForTheDevicesStatus() throws Exception {
		DeviceUpgradeStatusBean bean = new DeviceUpgradeStatusBean();
		DeviceUpgradeStatus row = new DeviceUpgradeStatus(EP, "bsp1", "sysbsp", "1.1");
		row.setDevname(EP);
		// The status row is stored before the context is queued, and the begin time checked below
		// is written into it.
		Db.persist(row);
		DeployContext c = new DeployContext("http://repo/bsp.zip");
		c.setEndpoint(EP);
		c.setName("bsp1");
		c.setType("sysbsp");
		c.setVersion("1.1");
		c.setTarget("/5/1/2");
		server.getQueue().put(c);
		SimDevice.Received r = dev.next(5000);
		assertEquals("PUT 5/1/2", r.op + " " + r.path);
		assertEquals("http://repo/bsp.zip", JSONObject.fromObject(r.payload).getString("bspimageurl"));
		Semaphore permits = (Semaphore) field("semaphore");
		waitFor(() -> bean.getStatus(EP, "bsp1", "sysbsp", "1.1").getTsBegin() != null);
		Thread.sleep(6000);
		// Six seconds after the send, one of the 30 permits is still taken, so the permit waits on
		// the device's status rather than on the send; the status post below frees it.
		assertEquals(29, permits.availablePermits());
		// The query string names the row by name, tp and ver as its name, type and version, and
		// updst lands in updstatus.
		assertEquals("CHANGED", dev.request("POST", "dpstus", "ep=" + EP + "&name=bsp1&tp=sysbsp&ver=1.1&st=2&updst=2&ecd=0"));
		assertEquals(2, bean.getStatus(EP, "bsp1", "sysbsp", "1.1").getUpdstatus());
		waitFor(() -> permits.availablePermits() == 30);
	}

	@Test
	public void appInstallFollowsDpstusAndAppCommandSendsPackageOnly() throws Exception {
		DeviceInstallAppStatusBean bean = new DeviceInstallAppStatusBean();
		Semaphore permits = (Semaphore) field("installSemaphore");
		// These are the permits free before the test, and the end checks that they all come back.
		int free = permits.availablePermits();
		Db.persist(appRow("inst", "/40004/0/27308"), appRow("uninst", "/40004/0/27305"));
		server.getInstallApkQueue().put(apk("inst", "/40004/0/27308"));
		SimDevice.Received r = dev.next(5000);
		assertEquals("40004/0/27308", r.path);
		JSONObject json = JSONObject.fromObject(r.payload);
		// The space in the apk address goes out percent-encoded as %20.
		assertEquals("http://repo/my%20app.apk", json.getString("downloadurl"));
		assertEquals("com.sim.app", json.getString("pkgname"));
		assertEquals("CHANGED", dev.request("POST", "dpstus",
				"ep=" + EP + "&name=inst&tp=com.sim.app&ver=2.0&target=/40004/0/27308&updst=2&ecd=0"));
		// updst=2 becomes the row's status OTA_UPDATE_STATUS_SUCCESS, found with the target among
		// its keys.
		assertEquals(OtaCode.OTA_UPDATE_STATUS_SUCCESS, bean.getStatus(EP, "inst", "com.sim.app", "2.0", "/40004/0/27308").getStatus());

		server.getInstallApkQueue().put(apk("uninst", "/40004/0/27305"));
		// For the uninstall target only the package name is sent as the payload, and success
		// follows from the device's CHANGED answer without any status post.
		assertEquals("com.sim.app", dev.next(5000).payload);
		waitFor(() -> bean.getStatus(EP, "uninst", "com.sim.app", "2.0", "/40004/0/27305").getStatus() == OtaCode.OTA_UPDATE_STATUS_SUCCESS);
		// an app command whose row is missing still gives its permit back
		server.getInstallApkQueue().put(apk("no-row", "/40004/0/27306"));
		assertEquals("com.sim.app", dev.next(5000).payload);
		waitFor(() -> permits.availablePermits() == free);

		// a status the device reports for a job the server has no row of is stored as new
		assertEquals("CHANGED", dev.request("POST", "dpstus", "ep=" + EP + "&name=own&tp=com.own&ver=1&updst=1&ecd=6"));
		assertEquals(6, bean.getStatus(EP, "own", "com.own", "1").getErrorCode());
	}

	@Test
	public void workorderSendsItemByItemAndRetriesAFailedSend() throws Exception {
		WorkorderStatusBean bean = new WorkorderStatusBean();
		Db.persist(woRow("kiosk", "/40003/0/27204"), woRow("boot", "/40003/0/27205"), woRow("fail", "/40004/0/27313"));
		// Both items go in one list, and the second is sent only after the device reports on the
		// first.
		server.getWorkorderQueue().put(Arrays.asList(wo("kiosk", "/40003/0/27204"), wo("boot", "/40003/0/27205")));
		assertEquals("40003/0/27204", dev.next(5000).path);
		// Four seconds with no second send shows that the worker waits on the first item's status.
		assertNull(dev.next(4000));
		assertEquals("CHANGED", dev.request("POST", "dpstus",
				"ep=" + EP + "&name=kiosk&tp=com.sim.wo&ver=3&target=/40003/0/27204&updst=2&ecd=0"));
		assertEquals(2, bean.getStatus(EP, "kiosk", "com.sim.wo", "3", "/40003/0/27204").getStatus());
		assertEquals("40003/0/27205", dev.next(6000).path);
		assertEquals("CHANGED", dev.request("POST", "dpstus", "ep=" + EP + "&name=boot&tp=com.sim.wo&ver=3&target=/40003/0/27205&updst=1&ecd=33"));
		// updst=1 with ecd=33 is stored as error code 33, read back by the three-key lookup.
		assertEquals(33, bean.getStatus(EP, "boot", "/40003/0/27205").getErrorCode());

		// With every send answered NOT_FOUND, the item goes out three times in all, and then the
		// row is marked failed with NOT_SUPPORT and dpCount 2.
		dev.answer("NOT_FOUND");
		server.getWorkorderQueue().put(Arrays.asList(wo("fail", "/40004/0/27313")));
		for (int send = 0; send < 3; send++) {
			assertEquals("40004/0/27313", dev.next(20000).path);
		}
		waitFor(() -> bean.getStatus(EP, "fail", "com.sim.wo", "3", "/40004/0/27313").getStatus() == OtaCode.OTA_UPDATE_STATUS_FAIL);
		WorkorderStatus failed = bean.getStatus(EP, "fail", "com.sim.wo", "3", "/40004/0/27313");
		assertEquals(OtaCode.NOT_SUPPORT, failed.getErrorCode());
		assertEquals(2, failed.getDpCount());
		// No fourth send follows.
		assertNull(dev.next(1000));
	}

	@Test
	public void execAndSolutionAppAnswerCodesAndMissingRows() throws Exception {
		DeviceExecStatusBean execBean = new DeviceExecStatusBean();
		SolutionAppStatusBean appBean = new SolutionAppStatusBean();
		// The same exec and solution-app run happens once per answer code: CHANGED ends with
		// NO_ERROR and NOT_FOUND with NOT_SUPPORT, and each task name carries the code so the rows
		// stay apart.
		for (String code : Arrays.asList("CHANGED", "NOT_FOUND")) {
			dev.answer(code);
			DeviceExecStatus exec = new DeviceExecStatus(EP, "reboot", "exec-" + code);
			exec.setDevname(EP);
			exec.setTarget("/40007/0/27601");
			SolutionAppStatus app = new SolutionAppStatus(EP, "{}", "app-" + code);
			app.setDevname(EP);
			app.setType("scanner");
			app.setFuncId("f1");
			app.setTarget("/40007/0/27600");
			Db.persist(exec, app);
			server.getExecQueue().put(exec("exec-" + code));
			assertEquals("reboot", dev.next(5000).payload);
			server.getSolutionAppQueue().put(solutionApp("app-" + code));
			JSONObject json = JSONObject.fromObject(dev.next(5000).payload);
			// The solution-app payload carries the context's type, function id and value as
			// appname, funcid and param.
			assertEquals("scanner f1 {}", json.getString("appname") + " " + json.getString("funcid") + " " + json.getString("param"));
			int error = code.equals("CHANGED") ? OtaCode.NO_ERROR : OtaCode.NOT_SUPPORT;
			// A set end time marks both jobs as finished before their error codes are compared.
			waitFor(() -> execBean.getStatus(EP, "exec-" + code, "/40007/0/27601").getTsEnd() != null
					&& appBean.getStatus(EP, "app-" + code, "/40007/0/27600", "scanner", "f1").getTsEnd() != null);
			assertEquals(error, execBean.getStatus(EP, "exec-" + code, "/40007/0/27601").getErrorCode());
			assertEquals(error, appBean.getStatus(EP, "app-" + code, "/40007/0/27600", "scanner", "f1").getErrorCode());
		}
		server.getExecQueue().put(exec("no-row"));
		server.getSolutionAppQueue().put(solutionApp("no-row"));
		// Contexts without a stored row send nothing to the device.
		assertNull(dev.next(3000));
	}

	@Test
	public void fileDeployFollowsDpstus() throws Exception {
		DeviceDeployFileStatusBean bean = new DeviceDeployFileStatusBean();
		// The constructor takes the file name, then the deploy name that lookups and dpstus use.
		DeviceDeployFileStatus row = new DeviceDeployFileStatus(EP, "notes.txt", "file1");
		row.setType("fdsg");
		row.setDevname(EP);
		row.setAddress("http://repo/notes.txt");
		row.setTarget("/40003/0/27206");
		Db.persist(row);
		DeployFileContext c = new DeployFileContext("http://repo/notes.txt");
		c.setEndpoint(EP);
		c.setDpname("file1");
		c.setFilename("notes.txt");
		c.setSavepath("/sdcard/Download");
		c.setTarget("/40003/0/27206");
		server.getDeployFileQueue().put(c);
		JSONObject json = JSONObject.fromObject(dev.next(5000).payload);
		assertEquals("notes.txt /sdcard/Download", json.getString("filename") + " " + json.getString("savepath"));
		waitFor(() -> bean.getStatus(EP, "file1", "/40003/0/27206", "notes.txt").getTsBegin() != null);
		// For a file job, tp carries the file name and ver carries the save path.
		assertEquals("CHANGED", dev.request("POST", "dpstus",
				"ep=" + EP + "&name=file1&tp=notes.txt&ver=/sdcard/Download&target=/40003/0/27206&updst=2&ecd=0"));
		assertEquals(2, bean.getStatus(EP, "file1", "/40003/0/27206", "notes.txt").getStatus());
	}

	@Test
	public void autoReportChecksAppAndDeviceThenStoresAndPassesOn() throws Exception {
		String report = "&id=temp&val=21.5";
		// With no solution app named EP yet, the report is refused, and once it is stored, an
		// unknown endpoint is refused next.
		assertTrue(dev.request("POST", "report", "ep=" + EP + "&res=" + EP + report).startsWith("BAD_REQUEST Solution app"));
		Db.persist(new SolutionApp(EP));
		assertTrue(dev.request("POST", "report", "ep=nobody-" + EP + "&res=" + EP + report).startsWith("BAD_REQUEST Client"));
		LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		// The listener receives the endpoint, the app name from res, the id and the val, joined
		// here to compare as one string.
		AutoReportListener listener = (ep, app, pid, value) -> heard.add(ep + " " + app + " " + pid + " " + value);
		AutoReportResource.getAutoReportRegistry().addListener(listener);
		try {
			assertEquals("CHANGED", dev.request("POST", "report", "ep=" + EP + "&res=" + EP + report));
			assertEquals(EP + " " + EP + " temp 21.5", heard.poll());
		} finally {
			// The registry is reached statically, so the listener is removed in finally to keep it
			// out of later tests.
			AutoReportResource.getAutoReportRegistry().removeListener(listener);
		}
		// The report is also stored as an event of type AUTPREPORT, with the app name as package
		// and the value as content.
		assertEquals("21.5", new EventMsgBean().getEventTypeAndPkgname(EventMsgType.AUTPREPORT.ordinal(), EP).get(0).getContent());
	}

	private static DeviceInstallAppStatus appRow(String task, String target) {
		DeviceInstallAppStatus row = new DeviceInstallAppStatus(EP, "my app.apk", "com.sim.app", "2.0");
		row.setTaskname(task);
		row.setDevname(EP);
		row.setTarget(target);
		return row;
	}

	private static InstallApkContext apk(String task, String target) {
		InstallApkContext c = new InstallApkContext("http://repo/my app.apk");
		c.setEndpoint(EP);
		c.setTaskName(task);
		c.setPkgName("com.sim.app");
		c.setVersionName("2.0");
		c.setVersionCode("20");
		c.setTarget(target);
		return c;
	}

	private static WorkorderStatus woRow(String task, String target) {
		WorkorderStatus row = new WorkorderStatus(task, "http://repo/wo.apk", "com.sim.wo", "wo.apk", "3");
		row.setDeviceId(EP);
		row.setDevname(EP);
		row.setTarget(target);
		return row;
	}

	private static WorkorderContext wo(String task, String target) {
		WorkorderContext c = new WorkorderContext("http://repo/wo.apk");
		c.setEndpoint(EP);
		c.setTaskName(task);
		c.setPkgName("com.sim.wo");
		c.setVersionName("3");
		c.setTarget(target);
		return c;
	}

	private static ExecContext exec(String task) {
		ExecContext c = new ExecContext();
		c.setEndpoint(EP);
		c.setTaskName(task);
		c.setTarget("/40007/0/27601");
		c.setValue("reboot");
		return c;
	}

	private static SolutionAppContext solutionApp(String task) {
		SolutionAppContext c = new SolutionAppContext();
		c.setEndpoint(EP);
		c.setTaskName(task);
		c.setTarget("/40007/0/27600");
		c.setType("scanner");
		c.setFuncId("f1");
		c.setValue("{}");
		return c;
	}

	/**
	 * Reads a private field of FenverenServer from the running server, such as the permit
	 * semaphores.
	 */
	private static Object field(String name) throws Exception {
		java.lang.reflect.Field f = FenverenServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(server);
	}

	/**
	 * Polls up to 100 times at 200 ms, about 20 s in all, then asserts once more so that a timeout
	 * fails the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(200);
		}
		assertTrue(condition.call());
	}
}
