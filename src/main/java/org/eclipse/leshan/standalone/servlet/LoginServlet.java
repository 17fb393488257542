/*
 * Checks a login against the stored user. ParseRequestBody supplies name and password from the
 * query, a form body or a JSON body, and UserBean loads the user. PasswordUtil.matches then
 * compares the password with the stored value. On success the name goes into the session and a
 * JSON object with status CHANGED is written; any failure gives 401.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.standalone.utils.ParseRequestBody;
import org.eclipse.leshan.standalone.utils.PasswordUtil;

/**
 * POST /api/login with name and password: sets the session attribute "username" that LicenseServlet reads.
 */
public class LoginServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String name = parseRequestBody.getReqBodyValue("name");
		String password = parseRequestBody.getReqBodyValue("password");

		// A missing name or password skips the database lookup and falls through to the same 401
		// as an unknown user or a wrong password.
		User u = (name == null || password == null) ? null : new UserBean().getUserByUserName(name);
		if (u == null || !PasswordUtil.matches(password, u.getPasswd())) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.getWriter().format(ResponseError.genResponseError("User name or password is incorrect")).flush();
			return;
		}
		// getSession() creates a session if the request has none, so a first login starts one
		// here.
		req.getSession().setAttribute("username", name);

		JSONObject result = new JSONObject();
		result.put("status", ResponseCode.CHANGED.toString());
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(result);
	}
}
