/*
 * Checks that a wrong password and an unknown user both get 401, and that a JSON login sets a
 * session cookie on this client that lets it read the license info.
 */
package org.eclipse.leshan.standalone.servlet;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.Test;

public class LoginServletTest {

	@Test
	public void login() throws Exception {
		Http http = new Http();
		HttpResponse<String> r = http.send("POST", "/api/login", "name=admin&password=wrong");
		assertEquals(401, r.statusCode());
		assertTrue(r.body().contains("incorrect"));
		assertEquals(401, http.send("POST", "/api/login", "name=nosuchuser&password=admin").statusCode());

		assertEquals(200, http.send("POST", "/api/login", "{\"name\":\"admin\",\"password\":\"admin\"}").statusCode());
		assertEquals(200, http.send("GET", "/api/license/licinfo", null).statusCode());
	}
}
