/*
 * Checks the service status API by pointing the admin's repo and VNC addresses at local listening
 * sockets and closing them one at a time. The status of each service follows whether its socket
 * still accepts connections. The admin user is restored in finally.
 */
package org.eclipse.leshan.standalone.servlet;

import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;

import java.net.ServerSocket;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class ServiceServletTest {

	private final Http http = new Http();

	// astore and vnc status, in the servlet's order
	private String status() throws Exception {
		JSONArray a = JSONObject.fromObject(http.send("GET", "/api/service/status", null).body()).getJSONArray("content");
		return a.getJSONObject(0).get("status") + "," + a.getJSONObject(1).get("status");
	}

	@Test
	public void serviceStatus() throws Exception {
		User before = new UserBean().getUserByUserName("admin");
		// Ports 30001 and 30002 are fixed and must be free; the VNC socket takes any free port,
		// which is then sent as vncport.
		try (ServerSocket portal = new ServerSocket(30001); ServerSocket files = new ServerSocket(30002);
				ServerSocket vnc = new ServerSocket(0)) {
			assertEquals(200, http.send("PUT", "/api/config/byusername",
					"repoip=127.0.0.1&vncip=127.0.0.1&vncport=" + vnc.getLocalPort()).statusCode());
			assertEquals("true,true", status());
			// Closing only the socket on 30001 makes the first status false while 30002 still
			// listens.
			portal.close();
			assertEquals("false,true", status());
			vnc.close();
			assertEquals("false,false", status());
			// The bare path without an action is rejected with 400.
			assertEquals(400, http.send("GET", "/api/service", null).statusCode());
		} finally {
			new UserBean().updateUser(before);
		}
	}
}
