/*
 * Checks the config API over HTTP: a form update followed by a JSON update of a single field merge
 * into the admin user's settings, the QR and config-file endpoints return 128-byte Base64 data,
 * and the bare path is rejected. The admin user is read first and written back in finally because
 * the updates persist in the database.
 */
package org.eclipse.leshan.standalone.servlet;

import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;

import java.util.Base64;

import net.sf.json.JSONObject;

import org.junit.Test;

public class ConfigServletTest {

	private final Http http = new Http();

	private JSONObject get(String path) throws Exception {
		return JSONObject.fromObject(http.send("GET", path, null).body());
	}

	@Test
	public void config() throws Exception {
		User before = new UserBean().getUserByUserName("admin");
		try {
			assertEquals(200, http.send("PUT", "/api/config/byusername", "repoip=10.9.8.7&vncip=10.9.8.6&vncport=5909").statusCode());
			// Only vncport is sent here; the asserts below show that the repoip and vncip set by
			// the form are kept.
			assertEquals(200, http.send("PUT", "/api/config/byusername", "{\"vncport\":\"5910\"}").statusCode());
			JSONObject c = get("/api/config/byusername");
			assertEquals("10.9.8.7", c.getString("repoip"));
			assertEquals("10.9.8.6", c.getString("vncip"));
			assertEquals("5910", c.getString("vncport"));
			// isvpn was not sent, so it must still equal the stored value.
			assertEquals(before.getIsvpn(), c.getInt("isvpn"));

			JSONObject qr = get("/api/config/getqrcodedata");
			assertEquals("WP.SRP", qr.getString("id"));
			assertEquals(128, Base64.getDecoder().decode(qr.getString("data")).length);
			String file = http.send("GET", "/api/config/downloadConfigFile", null).body();
			assertTrue(file, file.startsWith("SERVER_INFO="));
			// 12 is the length of "SERVER_INFO=", so the rest is the Base64 data.
			assertEquals(128, Base64.getDecoder().decode(file.substring(12)).length);

			assertEquals(400, http.send("GET", "/api/config", null).statusCode());
		} finally {
			new UserBean().updateUser(before);
		}
	}
}
