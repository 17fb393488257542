/*
 * Starts the MQTT-side server and then the admin HTTP API, using command-line options read in
 * pairs. main fills in defaults, overrides them from args, splits the broker string into host and
 * port, and calls startLwM2mServer before startHttpServer. If starting the MQTT side throws, the
 * HTTP port is never opened.
 */
package org.eclipse.leshan.standalone;

import java.net.InetSocketAddress;

import fenveren.server.mqtt.FenverenServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.leshan.standalone.servlet.ConfigServlet;
import org.eclipse.leshan.standalone.servlet.GroupServlet;
import org.eclipse.leshan.standalone.servlet.LicenseServlet;
import org.eclipse.leshan.standalone.servlet.LoginServlet;
import org.eclipse.leshan.standalone.servlet.ServiceServlet;
import org.eclipse.leshan.standalone.servlet.UserServlet;

/**
 * Starts the LwM2M-over-MQTT server with its six job dispatchers and the admins' HTTP API.
 * Options: -broker host:port (default 127.0.0.1:1883), -endpoint id (default mdmserver),
 * -app id (default androiddm), -httpport port (default 8080).
 */
public class FenverenStandalone {

	/**
	 * start() is called before any schedule method, and the server is returned for a caller that
	 * wants to hold it; main ignores it.
	 */
	public static FenverenServer startLwM2mServer(InetSocketAddress broker, String endpoint, String app) {
		FenverenServer server = new FenverenServer(broker, endpoint, app);
		server.start();
		server.scheduleDeploy();
		server.scheduleInstallApk();
		server.scheduleWorkorder();
		server.scheduleExec();
		server.scheduleDeployFile();
		server.scheduleSolutionApp();
		return server;
	}

	public static Server startHttpServer(int port) throws Exception {
		Server server = new Server(port);
		// Session support is needed because LoginServlet stores the user name in the HTTP session.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new UserServlet()), "/api/users/*");
		context.addServlet(new ServletHolder(new GroupServlet()), "/api/groups/*");
		context.addServlet(new ServletHolder(new ConfigServlet()), "/api/config/*");
		context.addServlet(new ServletHolder(new LicenseServlet()), "/api/license/*");
		context.addServlet(new ServletHolder(new ServiceServlet()), "/api/service/*");
		context.addServlet(new ServletHolder(new LoginServlet()), "/api/login");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		String broker = "127.0.0.1:1883";
		String endpoint = "mdmserver";
		String app = "androiddm";
		int httpPort = 8080;
		// Options are taken two at a time, and the loop stops when no value follows, so a trailing
		// "-httpport" without a number is ignored; an unknown option throws before anything
		// starts.
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-broker")) {
				broker = args[i + 1];
			} else if (args[i].equals("-endpoint")) {
				endpoint = args[i + 1];
			} else if (args[i].equals("-app")) {
				app = args[i + 1];
			} else if (args[i].equals("-httpport")) {
				httpPort = Integer.parseInt(args[i + 1]);
			} else {
				throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		int colon = broker.lastIndexOf(':');
		startLwM2mServer(new InetSocketAddress(broker.substring(0, colon), Integer.parseInt(broker.substring(colon + 1))),
				endpoint, app);
		startHttpServer(httpPort);
	}
}
