package org.eclipse.leshan.standalone;

import java.net.InetSocketAddress;
import java.util.UUID;

import fenveren.server.mqtt.FenverenServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The one server of the test JVM, built by the start class: FenverenServer keeps static state (the Maintain
 * singleton, the workorder queue), so tests share it instead of constructing another.
 */
public final class TestServer {

	public static final String APP = "mdmtest";
	private static final String ENDPOINT = "srv-" + UUID.randomUUID().toString().substring(0, 8);
	private static FenverenServer lwm2m;
	private static Server http;

	public static String endpoint() {
		return ENDPOINT;
	}

	public static synchronized FenverenServer lwm2m() {
		if (lwm2m == null) {
			lwm2m = FenverenStandalone.startLwM2mServer(new InetSocketAddress("127.0.0.1", 1883), ENDPOINT, APP);
		}
		return lwm2m;
	}

	public static synchronized String url(String path) throws Exception {
		if (http == null) {
			http = FenverenStandalone.startHttpServer(0);
		}
		return "http://127.0.0.1:" + ((ServerConnector) http.getConnectors()[0]).getLocalPort() + path;
	}
}
