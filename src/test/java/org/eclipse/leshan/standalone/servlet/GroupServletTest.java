/*
 * Walks a device group through create, read, device membership, rename and delete over HTTP. Both
 * group names and the endpoint share one random id, so repeated runs do not collide. The finally
 * block removes the device and both group names whichever step failed.
 */
package org.eclipse.leshan.standalone.servlet;

import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.Test;

public class GroupServletTest {

	private final Http http = new Http();

	/**
	 * Passes the response body as the assertion message, so a wrong status shows the server's
	 * error text.
	 */
	private String body(String method, String path, String body, int status) throws Exception {
		HttpResponse<String> r = http.send(method, path, body);
		assertEquals(r.body(), status, r.statusCode());
		return r.body();
	}

	@Test
	public void groups() throws Exception {
		String id = UUID.randomUUID().toString().substring(0, 8);
		String g = "g" + id, g2 = "h" + id, ep = "ep" + id;
		ClientDeviceBean devices = new ClientDeviceBean();
		try {
			body("POST", "/api/groups", "groupname=" + g + "&username=admin&desc=first", 200);
			// A duplicate name, an empty name and an unknown user are all refused with 500.
			assertTrue(body("POST", "/api/groups", "groupname=" + g + "&username=admin", 500).contains("already exists"));
			body("POST", "/api/groups", "groupname=&username=admin", 500);
			body("POST", "/api/groups", "groupname=" + g2 + "&username=nouser" + id, 500);

			assertTrue(body("GET", "/api/groups/all", null, 200).contains("\"" + g + "\""));
			assertTrue(body("GET", "/api/groups/byname?groupname=" + g, null, 200).contains("first"));
			// g2 was never created because its owner did not exist, so looking it up fails.
			body("GET", "/api/groups/byname?groupname=" + g2, null, 500);

			// The device is inserted through the database bean with g as its group, which the
			// endpoint lookup below must then report.
			ClientDevice cd = new ClientDevice(ep);
			cd.getGroups().add(new DeviceGroupBean().getDeviceGroupByName(g));
			assertTrue(devices.insertClientDevice(cd));
			assertTrue(body("GET", "/api/groups/getGroupByDevId?endpoint=" + ep, null, 200).contains("\"" + g + "\""));

			// Fails because oldname g2 does not exist and name g is already taken.
			body("PUT", "/api/groups/byname", "oldname=" + g2 + "&name=" + g, 500);
			body("PUT", "/api/groups/byname", "{\"oldname\":\"" + g + "\",\"name\":\"" + g2 + "\",\"desc\":\"second\"}", 200);
			assertTrue(body("GET", "/api/groups/byname?groupname=" + g2, null, 200).contains("second"));

			// A group with a member device cannot be deleted; once the device row is gone the same
			// delete succeeds.
			assertTrue(body("DELETE", "/api/groups/" + g2, null, 500).contains("must be empty"));
			assertTrue(devices.deleteClientDeviceByEp(ep));
			body("DELETE", "/api/groups/" + g2, null, 200);
		} finally {
			devices.deleteClientDeviceByEp(ep);
			new DeviceGroupBean().deleteDeviceGroupByName(g);
			new DeviceGroupBean().deleteDeviceGroupByName(g2);
		}
	}
}
