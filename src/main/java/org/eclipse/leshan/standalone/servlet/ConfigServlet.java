/*
 * Serves the server-connection settings of the fixed admin user over HTTP. GET on one path segment
 * either returns that user as JSON or builds a one-entry service list naming the MQTT host. That
 * list is encrypted with the embedded public key and returned as a JSON envelope or as a
 * downloadable key=value file. PUT updates the user's repo and VNC fields from the request body.
 * The host choice and the encryption are written out once in each of the two builders, so both
 * must change together for the QR payload and the file to agree.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.standalone.servlet.json.ConfigSerializer;
import org.eclipse.leshan.standalone.utils.ParseRequestBody;
import org.eclipse.leshan.standalone.utils.RASUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServlet extends CommonServlet {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigServlet.class);
	
	/**
	 * Serializes User and its subclasses through ConfigSerializer; dates use ISO-8601 with a zone
	 * offset.
	 */
	private final Gson gson;
	
	/**
	 * Key text passed to RASUtil.encrypt for both the QR payload and the downloaded file.
	 */
	private final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDMIt/Eu8oXDvgmVEOi47TvqSHEjf2y3xw+ZninCFN+G3uPkp1Ve6DEQd1ZXBCBZkgWKQuLFdgrKZj3Oq1yvdbaqYBdcQjoEoYMG8gE4pPNPFUaRy5tVjcVuqyaMzjkUs5GR2RJR7rgYObDnAHWRbTWqLkyMjB0QAy71i/Vqotx/wIDAQAB";

    private final String privateKey = "PRIVATE_KEY_PLACEHOLDER";

    /**
     * Every handler here looks up this fixed user name; none of them reads a user name from the
     * request.
     */
    private final String adminUser = "admin";
    
    /**
     * Key of the single key=value line written by get_1_downloadConfigFile.
     */
    private final String configFileKey = "SERVER_INFO";
	
	public ConfigServlet() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(User.class, new ConfigSerializer());
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");  
        this.gson = gsonBuilder.create();
	}
	
	/**
	 * Answers with {"id":"WP.SRP","data":<ciphertext>}, where the plain text is
	 * {"services":[{"name":"mqtt","ip":host}]}. If the admin user cannot be found, it answers 500
	 * with "User not exist".
	 */
	private void get_1_getQRCodeData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JSONObject json = new JSONObject();
		JSONArray configurationJsonArray = new JSONArray();
		JSONObject mqttJson = new JSONObject();	
		// Creates an HTTP session for the caller if none exists yet.
		req.getSession();
		String uname = this.adminUser;
		if (uname == null) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("Session error")).flush();
			return;
		} else {
			IUserBean userBean = new UserBean();
			User user = userBean.getUserByUserName(uname);
			if (user == null) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("User not exist")).flush();
				return;
			}	
			int isVpn = user.getIsvpn();
			
			// Defaults to the host name the client used. The stored repoIp replaces it when the
			// user has isvpn 1 or the request arrived through a loopback name, provided repoIp is
			// non-empty. For example, a request to localhost with repoIp set yields repoIp, while
			// a request to the public name with isvpn 0 keeps that name.
			String serverHost = req.getServerName();
			if ((isVpn == 1 || serverHost.indexOf("127.0.0.1") > -1 
					|| serverHost.indexOf("localhost") > -1) 
					&& user.getrepoIp() != null && !user.getrepoIp().equals("")) {
				serverHost = user.getrepoIp();
			}
			LOG.info("ip:"+serverHost);
			mqttJson.put("name", "mqtt");
			mqttJson.put("ip", serverHost);
			configurationJsonArray.add(mqttJson);
			json.put("services", configurationJsonArray);
			// The whole JSON text is encrypted as one string, so clients must decrypt before they
			// can read any field.
			String enJson = RASUtil.encrypt(json.toString(), this.publicKey);
			JSONObject toJson = new JSONObject();
			toJson.put("id", "WP.SRP");
			toJson.put("data", enJson);
			// The content type is set before the body is written, because headers cannot change
			// once output is committed.
			try {
				resp.setContentType("application/json");
				resp.getOutputStream().write(toJson.toString().getBytes("UTF-8"));
				resp.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {
				e.printStackTrace();
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getOutputStream().write(ResponseError.genResponseError("Server error").getBytes("UTF-8"));
			}
		} 
	}
		
	/**
	 * Builds the same encrypted service list as get_1_getQRCodeData but sends it as the attachment
	 * androiddm.conf. The file holds one line, SERVER_INFO=<ciphertext>.
	 */
	public void get_1_downloadConfigFile(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  { 
		JSONObject json = new JSONObject();
		JSONArray configurationJsonArray = new JSONArray();
		JSONObject mqttJson = new JSONObject();	
		String uname = this.adminUser;
		if (uname == null) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("Session error")).flush();
			return;
		} else {
			IUserBean userBean = new UserBean();
			User user = userBean.getUserByUserName(uname);
			if (user == null) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("User not exist")).flush();
				return;
			}	
			int isVpn = user.getIsvpn();
			
			String serverHost = req.getServerName();
			if ((isVpn == 1 || serverHost.indexOf("127.0.0.1") > -1 
					|| serverHost.indexOf("localhost") > -1) 
					&& user.getrepoIp() != null && !user.getrepoIp().equals("")) {
				serverHost = user.getrepoIp();
			}
			LOG.info("ip:"+serverHost);
			mqttJson.put("name", "mqtt");
			mqttJson.put("ip", serverHost);
			configurationJsonArray.add(mqttJson);
			json.put("services", configurationJsonArray);
			String enJson = RASUtil.encrypt(json.toString(), this.publicKey);
			LOG.info("enJson {}", enJson);
			String filename = "androiddm.conf";
			// setContentType replaces the content-type header set just above, so the response goes
			// out as application/x-download.
			resp.setHeader("content-type", "application/octet-stream");
			resp.setContentType("application/x-download");
			resp.setHeader("Content-Disposition", "attachment;filename=" + filename);
			
			// CRLF pairs in the encrypted text are removed so the value stays on the single
			// key=value line.
			String content = String.format("%s=%s", this.configFileKey, enJson.replace("\r\n", ""));
			InputStream in = null;
			OutputStream os = null;
			try {
				in = new ByteArrayInputStream(content.getBytes());
				int length = 0;
				byte[] buffer = new byte[1024];
				os = resp.getOutputStream();
				// Copies the content in 1 KB chunks; read returns -1 at the end, which stops the
				// loop.
				while ((length = in.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				os.flush();
				System.out.println("Download the app successfully!");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Writes the admin user through the Gson serializer. When the user is missing, the body is
	 * empty but the status is still 200.
	 */
	private void get_1_getConfigurationByUsername(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException {
		String json = "";
		String username = this.adminUser;
		IUserBean userServer = new UserBean();
		User u = userServer.getUserByUserName(username);
		if (u != null) {
			json = this.gson.toJson(u);
		} 
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(HttpServletResponse.SC_OK);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// StringUtils.split drops empty tokens and returns null for a null path, so "/byusername/"
		// counts as one segment, and a request without path info reaches the 400 branch.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		switch (path == null ? 0 : path.length) {
		// A single unknown segment breaks out without writing a body or a status.
		case 1:
			if (path[0].equals("byusername")) {
				this.get_1_getConfigurationByUsername(req, resp, parseRequestBody);
			} else if (path[0].equals("getqrcodedata")) {
				this.get_1_getQRCodeData(req, resp);
			} else if (path[0].equals("downloadConfigFile")) {
				this.get_1_downloadConfigFile(req, resp);
			}
			break;
		default:
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
		}
	}
	
	/**
	 * Applies only the body values that are present. A null value leaves the stored field
	 * unchanged, while an empty string is stored as given.
	 */
	private void put_1_setConfigurationByusername(
			HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException {
		String username = this.adminUser;
		String repoip = parseRequestBody.getReqBodyValue("repoip");
		String vncip = parseRequestBody.getReqBodyValue("vncip");
		String vncport = parseRequestBody.getReqBodyValue("vncport");
		

		if (username == null || username.equals("")) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);			
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}

		JSONObject userResult = new JSONObject();
		IUserBean userServer = new UserBean();
		User u = userServer.getUserByUserName(username);
		if (u != null) {
			if (repoip != null) {
				u.setrepoIp(repoip);
			}
			
			if (vncip != null) {
				u.setVncIp(vncip);
			}
			
			if (vncport != null) {
				u.setVncPort(vncport);
			}

			// A successful save answers 200 with {"status":"CHANGED"}; a failed save answers 500.
			boolean isupdate = userServer.updateUser(u);
			if (isupdate) {
				userResult.put("status",
						ResponseCode.CHANGED.toString());
				resp.setStatus(HttpServletResponse.SC_OK);			
				resp.getWriter().println(userResult);
			} else {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("Update configuration fail")).flush();
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("The configuration does not exist")).flush();
		}
	}
	
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Routes the same way as doGet, but only byusername is handled; other single segments
		// write nothing.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		switch (path == null ? 0 : path.length) {
		case 1:
			if (path[0].equals("byusername")) {
				this.put_1_setConfigurationByusername(req, resp, parseRequestBody);
			}
			break;
		default:
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
		}
	}
	
}
