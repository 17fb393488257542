/*
 * Sends test requests to the Jetty server, which starts on first use, choosing the content type
 * from the body. Each instance has its own cookie jar, so a login through one instance
 * authenticates only that instance's later calls.
 */
package org.eclipse.leshan.standalone.servlet;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.leshan.standalone.TestServer;

/** An HTTP client with its own session cookie, against the test server's Jetty. */
final class Http {

	/**
	 * The CookieManager keeps the session cookie that a login sets.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** body: a JSON object, form fields or null */
	HttpResponse<String> send(String method, String path, String body) throws Exception {
		// "{...}" is sent as JSON, "a=1&b=2" as a form, and null goes out with no Content-Type.
		return send(method, path, body == null ? null : body.startsWith("{") ? "application/json"
				: "application/x-www-form-urlencoded", body);
	}

	HttpResponse<String> send(String method, String path, String type, String body) throws Exception {
		// TestServer.url starts Jetty on an ephemeral port the first time and builds the URL from
		// that port.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(TestServer.url(path)));
		if (type != null) {
			b.header("Content-Type", type);
		}
		// A null body goes out empty, as for GET and DELETE.
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}
}
