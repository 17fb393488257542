package org.eclipse.leshan.standalone.utils;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

/**
 * Request values by name: a query parameter, a form-encoded body field (parsed by the container, for POST
 * and PUT) or a field of a JSON object body. A multipart body is left unread for request.getPart().
 */
public class ParseRequestBody {

	private final HttpServletRequest req;
	private JSONObject json;

	public ParseRequestBody(HttpServletRequest req) throws IOException {
		this.req = req;
		String type = req.getContentType();
		if (type != null && (type.startsWith("multipart/") || type.startsWith("application/x-www-form-urlencoded"))) {
			return;
		}
		String body = req.getReader().lines().collect(Collectors.joining("\n")).trim();
		if (body.startsWith("{")) {
			json = JSONObject.fromObject(body);
		}
	}

	public String getReqBodyValue(String name) {
		String value = req.getParameter(name);
		if (value == null && json != null && json.has(name)) {
			value = json.getString(name);
		}
		return value;
	}
}
