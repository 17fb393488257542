package org.eclipse.leshan.standalone.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base of the admin API servlets (users, groups, config, service).
 */
public class CommonServlet extends HttpServlet {

}
