/*
 * Runs a user through create, list, paging, keyword search, role change, password reset and delete
 * over HTTP. It also checks that the password is not stored as plain MD5 and that a row holding
 * plain MD5 still logs in. The finally block deletes the user in case an assertion stopped the
 * test midway.
 */
package org.eclipse.leshan.standalone.servlet;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;
import java.util.UUID;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

import org.junit.Test;

public class UserServletTest {

	private final Http http = new Http();

	private int status(String method, String path, String body) throws Exception {
		return http.send(method, path, body).statusCode();
	}

	@Test
	public void users() throws Exception {
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		try {
			// Created through JSON; an empty name and then a duplicate name are both refused with
			// 400.
			assertEquals(200, status("POST", "/api/users", "{\"name\":\"" + name + "\",\"password\":\"pw1\",\"role\":\"1\"}"));
			assertEquals(400, status("POST", "/api/users", "name=&password=x&role=1"));
			UserBean users = new UserBean();
			// The stored value must not equal the unsalted MD5 of the password.
			assertNotEquals(DigestUtils.md5Hex("pw1"), users.getUserByUserName(name).getPasswd());
			assertEquals(400, status("POST", "/api/users", "name=" + name + "&password=x&role=1"));

			HttpResponse<String> r = http.send("GET", "/api/users", null);
			assertTrue(r.body().contains("\"" + name + "\""));
			// The user list must not expose the passwd field.
			assertFalse(r.body().contains("passwd"));
			JSONObject u = JSONObject.fromObject(http.send("GET", "/api/users/byname?name=" + name, null).body());
			assertEquals(1, u.getInt("role"));
			assertEquals(400, status("GET", "/api/users/byname?name=" + name + "x", null));

			// The large limit puts every user on page 1, so the new user is found whatever the
			// user count; without a limit the request is rejected.
			assertTrue(http.send("GET", "/api/users/byPage?currentpage=1&limit=100000", null).body().contains(name));
			assertEquals(400, status("GET", "/api/users/byPage?currentpage=1", null));
			JSONObject page = JSONObject.fromObject(
					http.send("GET", "/api/users/byPageAndKeywords?currentpage=1&limit=10&keywords=" + name, null).body());
			// The random name matches only this user, so the count is exactly 1.
			assertEquals(1, page.getInt("count"));
			assertTrue(page.getString("data").contains(name));

			// Changes the role to 2; an unknown name is refused with 400.
			assertEquals(200, status("POST", "/api/users/byname", "name=" + name + "&role=2"));
			assertEquals(400, status("POST", "/api/users/byname", "name=" + name + "x&role=2"));
			u = JSONObject.fromObject(http.send("GET", "/api/users/byname?name=" + name, null).body());
			assertEquals(2, u.getInt("role"));

			// A wrong old password gives 500; the right one through JSON succeeds, and the new
			// password then logs in.
			assertEquals(500, status("PUT", "/api/users/resetPasswd", "name=" + name + "&oldpasswd=bad&newpasswd=pw2"));
			assertEquals(200, status("PUT", "/api/users/resetPasswd", "{\"name\":\"" + name + "\",\"oldpasswd\":\"pw1\",\"newpasswd\":\"pw2\"}"));
			assertEquals(200, status("POST", "/api/login", "name=" + name + "&password=pw2"));
			// a row stored as md5 hex before salted hashes still logs in
			User stored = users.getUserByUserName(name);
			stored.setPasswd(DigestUtils.md5Hex("pw3"));
			users.updateUser(stored);
			assertEquals(200, status("POST", "/api/login", "name=" + name + "&password=pw3"));

			assertEquals(200, status("DELETE", "/api/users/" + name, null));
			// The second delete finds no user and gets 400.
			assertEquals(400, status("DELETE", "/api/users/" + name, null));
		} finally {
			status("DELETE", "/api/users/" + name, null);
		}
	}
}
