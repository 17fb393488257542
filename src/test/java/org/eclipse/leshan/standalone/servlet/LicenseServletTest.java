/*
 * Checks the license API: each endpoint refuses an anonymous session with 401. A logged-in session
 * then reads the license info and builds the offline-activation link from a local MAC address and
 * the key. It stores an uploaded license file even when verification fails, and it rejects empty
 * or wrong auth codes. The license directory is removed afterwards only if the test created it.
 */
package org.eclipse.leshan.standalone.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.net.NetworkInterface;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.junit.Test;

public class LicenseServletTest {

	/**
	 * The boundary must match the --b0und delimiters written into the upload body.
	 */
	private static final String MP = "multipart/form-data; boundary=b0und";

	private JSONObject info(Http http) throws Exception {
		HttpResponse<String> r = http.send("GET", "/api/license/licinfo", null);
		assertEquals(200, r.statusCode());
		return JSONObject.fromObject(r.body()).getJSONObject("info");
	}

	@Test
	public void licence() throws Exception {
		// The random id makes the uploaded content unique, so the stored file's content shows it
		// came from this run.
		String id = UUID.randomUUID().toString().substring(0, 8), lic = "not a licence " + id;
		// A single part named filelic with filename a.lic, CRLF line ends and a closing delimiter
		// that ends in --.
		String upload = "--b0und\r\nContent-Disposition: form-data; name=\"filelic\"; filename=\"a.lic\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + lic + "\r\n--b0und--\r\n";
		// A fresh client carries no session cookie, so it is not logged in.
		Http anon = new Http();
		assertEquals(401, anon.send("GET", "/api/license/licinfo", null).statusCode());
		assertEquals(401, anon.send("GET", "/api/license/qrcodedata?licenseKey=K", null).statusCode());
		assertEquals(401, anon.send("POST", "/api/license/add", MP, upload).statusCode());
		assertEquals(401, anon.send("POST", "/api/license/verifyauthcode", "authCode=A").statusCode());

		Http http = new Http();
		assertEquals(200, http.send("POST", "/api/login", "name=admin&password=admin").statusCode());
		JSONObject info = info(http);
		assertEquals(10, info.getInt("maxAgent"));
		// DES of "aa:bb:cc:dd:ee:ff": three blocks
		assertEquals(24, Base64.getDecoder().decode(info.getString("deviceInfo")).length);

		// An empty licenseKey is rejected with 400.
		assertEquals(400, http.send("GET", "/api/license/qrcodedata?licenseKey=", null).statusCode());
		String data = JSONObject.fromObject(http.send("GET", "/api/license/qrcodedata?licenseKey=K" + id, null).body())
				.getString("data");
		// machineID must be 12 lowercase hex digits, a 6-byte MAC address with no separators, and
		// tid must echo the key.
		Matcher m = Pattern.compile("https://portal\\.example/en-us/marketplace/activation-offline-authcode"
				+ "\\?partnumber=32WPEDGEADDM01&machineID=([0-9a-f]{12})&tid=K" + id).matcher(data);
		assertTrue(data, m.matches());
		Set<String> macs = new HashSet<>();
		// Interfaces without a hardware address return null and are skipped; the others are
		// formatted the same way as machineID.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.getHardwareAddress() != null) {
				macs.add(HexFormat.of().formatHex(ni.getHardwareAddress()));
			}
		}
		assertTrue(macs.contains(m.group(1)));

		File dir = new File("license"), file = new File(dir, "androidlink.lic");
		// Remembered so that cleanup removes the directory only if the upload created it.
		boolean hadDir = dir.exists();
		try {
			HttpResponse<String> r = http.send("POST", "/api/license/add", MP, upload);
			assertEquals(500, r.statusCode());
			assertTrue(r.body().contains("Verify license fail"));
			// The upload is written to disk even though verification failed.
			assertEquals(lic, Files.readString(file.toPath()));
			// A failed verification leaves maxAgent at 10.
			assertEquals(10, info(http).getInt("maxAgent"));
		} finally {
			file.delete();
			if (!hadDir) {
				dir.delete();
			}
		}

		// An empty auth code is rejected with 400, and a wrong one with 500.
		assertEquals(400, http.send("POST", "/api/license/verifyauthcode", "authCode=").statusCode());
		HttpResponse<String> r = http.send("POST", "/api/license/verifyauthcode", "authCode=A" + id);
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Verify authcode fail"));
	}
}
