/*
 * Reports whether two external services answer on TCP, using host settings stored on the "admin"
 * user record. doGet handles only /status, which probes each configured host with scanPort and
 * returns a two-entry JSON array of name/status pairs. The POST, PUT and DELETE handlers override
 * the base methods with empty bodies and write nothing.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceServlet  extends CommonServlet {
	
	private static final Logger LOG = LoggerFactory.getLogger(ServiceServlet.class);
	
	/**
	 * Returns true only when a TCP connection opens within 5000 ms; any exception, including a
	 * timeout or an unresolvable host, yields false.
	 */
	private boolean scanPort(String host, int port){
        boolean scanResult = false;
        Socket socket = new Socket();
        try {
        	socket.connect(new InetSocketAddress(host, port), 5*1000);
        	socket.close();
        	scanResult = true;
        } catch (Exception ex) {
        	scanResult = false;
        }
        return scanResult;
    }
    
	//Http query: get service status
    private void get_1_servicestatus(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		JSONObject jsonObj = new JSONObject();
		JSONArray statusArray = new JSONArray();
		
		UserBean userBean = new UserBean();
		// The hosts always come from the "admin" record, whichever user is logged in.
		User user = userBean.getUserByUserName("admin");
		String repoIp = user.getrepoIp();
		String vncIp = user.getVncIp();
		String strVncPort = user.getVncPort();
		
		// Only the VNC port can be overridden by the stored value; Integer.parseInt throws
		// NumberFormatException for a non-numeric string.
		int vncPort = 9191;
		int astorePortalPort = 30001;
		int astoreFilePort = 30002;
		if (strVncPort != null && !strVncPort.equals("")) {
			vncPort = Integer.parseInt(strVncPort);
		}
		
		boolean bAstore = false;
    	JSONObject astoreObj = new JSONObject();
    	if (repoIp != null && !repoIp.equals("")) {
    		// Both ports must accept connections. Because && short-circuits, port 30002 is not
    		// tried when 30001 fails, so a full check waits at most about 10 s.
    		bAstore = scanPort(repoIp, astorePortalPort) && scanPort(repoIp, astoreFilePort);
    	}
    	
		astoreObj.put("name", "astore server");
		astoreObj.put("status", bAstore);
		// The array order is fixed: index 0 is the astore entry and index 1 the VNC entry, each
		// with a boolean status that is false when no host is configured.
		statusArray.add(0, astoreObj);

		boolean bVnc = false;
    	JSONObject vncObj = new JSONObject();
    	if (vncIp != null && !vncIp.equals("")) {
    		bVnc = scanPort(vncIp, vncPort);
    	}
		
		vncObj.put("name", "vnc server");
		vncObj.put("status", bVnc);
		statusArray.add(1, vncObj);
		

		jsonObj.put("status", ResponseCode.CHANGED);
		jsonObj.put("content", statusArray);
		
		String content = jsonObj.toString();
		resp.setContentType("application/json");
		// The body is written as UTF-8 bytes with a JSON content type, and the top-level status is
		// ResponseCode.CHANGED.
		resp.getOutputStream().write(content.getBytes("UTF-8"));
		resp.setStatus(HttpServletResponse.SC_OK);
		
    }    
    

	//Http get request , get service status
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ParseRequestBody  parseRequestBody = new  ParseRequestBody(req);

		String[] path = StringUtils.split(req.getPathInfo(), '/');
		int length = 0;

		if (path == null) {
			length = 0;
		}
		else {
			length = path.length;
		}


		String func = null;
		switch (length) {

		case 1:
			func = path[0];
			if (func.equals("status"))
				get_1_servicestatus(req, resp);
			break;

		default:
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
		}
	}
	
	
	//Http post request
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		

	}
	
	//Http put request
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		

	}
	
	//Http delete request
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
	}
	
}
