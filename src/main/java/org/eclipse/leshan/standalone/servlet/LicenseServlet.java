/*
 * Handles license activation over HTTP, with GET and POST each routed on a single path segment.
 * There are two ways to activate. In the first, POST add stores an uploaded license file under
 * licenseDir and checks it with VerifyLicense. In the second, GET qrcodedata saves a license key
 * in the session and returns an activation URL built from the machine's MAC address; POST
 * verifyauthcode then checks that key with a user-supplied auth code and saves both on the session
 * user's record. GET licinfo reports the agent limit and the encrypted device info, reading
 * whichever activation applies. qrcodedata must come before verifyauthcode, because verifyauthcode
 * reads the key only from the session.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.standalone.truelicense.VerifyLicense;
import org.eclipse.leshan.standalone.utils.DESUtil;
import org.eclipse.leshan.standalone.utils.ParseRequestBody;
import org.eclipse.leshan.standalone.utils.SystemUtil;
import org.eclipse.leshan.standalone.utils.VerifyWpLicense;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServlet  extends HttpServlet {
	
    /**
     * Resolved from the process working directory when the servlet is created; the upload handler
     * and licinfo both use the fixed file androidlink.lic inside it.
     */
    private String licenseDir = System.getProperty("user.dir") + "/license";
    
	private static final Logger LOG = LoggerFactory.getLogger(LicenseServlet.class);

	/**
	 * Used only to build the activation URL in get_1_licenseQRcodeData, together with LOCALE.
	 */
	private final String BASEURL = "https://portal.example";
	private final String LOCALE = "en-us";

    /**
     * Builds a new VerifyLicense configured with "param.properties" on every call and returns its
     * verify result. The upload handler calls it right after writing the file, and licinfo calls
     * it only when that file exists.
     */
    private boolean verifyLicense() {
    	boolean ret = false;
    	VerifyLicense vLicense = new VerifyLicense();
        vLicense.setParam("param.properties");
   	 	ret = vLicense.verify();
    	return ret;
    }
    
    /**
     * Requires a session username and returns 401 without one. It returns 400 when the user's
     * record already holds both a non-empty licenseKey and a non-empty authCode. Otherwise it
     * saves the "filelic" part and replies 200 or 500 depending on verification.
     */
    private void post_1_add(HttpServletRequest request, HttpServletResponse response, ParseRequestBody  body) throws ServletException, IOException {

    	//Check request Session
		HttpSession session = request.getSession();
		String uname = (String) session.getAttribute("username");
		if(uname == null){
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().format(ResponseError.genResponseError("Server session timeout")).flush();
			return;
		}
    	
    	UserBean userBean = new UserBean();
    	User user = userBean.getUserByUserName(uname);
    	
    	String licenseKey = user.getLicenseKey();
    	String authCode = user.getAuthcode();
    	
    	if(licenseKey != null && !licenseKey.equals("") && authCode != null && !authCode.equals("")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().format(ResponseError.genResponseError("License from WISE-PaaS  has been activated")).flush();
        	return;
    	}
    	
        // The multipart config is stored under Jetty's request attribute before getPart is called;
        // Jetty needs this to parse the multipart body for a servlet that has no multipart
        // annotation. A null location means the container's default temporary directory is used.
        MultipartConfigElement multipartConfigElement = new MultipartConfigElement((String) null);
        request.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);
        
        response.setContentType("text/html;charset=UTF-8");
        Part filePart = request.getPart("filelic");

        // The name is fixed, so each upload overwrites the previous license file.
        String licFileName = licenseDir + "/" + "androidlink.lic";
        
        OutputStream out = null;  
        InputStream filecontent = null;  
  
        try {  
        	File licFile = new File(licenseDir);
        	// mkdirs also creates any missing parent directories.
        	if(!licFile.exists()) {
        		licFile.mkdirs();
        	}
            out = new FileOutputStream(new File(licFileName));  
            filecontent = filePart.getInputStream(); 
            
        	boolean ret = false;
        	
            int read = 0;  
            final byte[] bytes = new byte[1024];  
            // Copies in 1024-byte chunks until read returns -1 at the end of the part.
            while ((read = filecontent.read(bytes)) != -1) {  
                out.write(bytes, 0, read);  
            }  
            LOG.info("upload success"); 
           
            // Verification runs after the copy loop has consumed the whole part.
            ret = verifyLicense();
            
            if (ret) {
            	JSONObject repResult = new JSONObject();
            	repResult.put("status", ResponseCode.CHANGED);	
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().println(repResult);
	        	return;
            }
            // When verification fails, the uploaded file stays on disk and the client gets 500.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().format(ResponseError.genResponseError("Verify license fail")).flush();
            return;
                        
        } catch (FileNotFoundException fne) {  
        	LOG.info("upload error"); 
            fne.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().format(ResponseError.genResponseError("Upload file error")).flush();
            return;
        } finally {  
            if (out != null) {  
                out.close();  
            }  
            if (filecontent != null) {  
                filecontent.close();  
            }  
        }
    }
    
    /**
     * The auth code comes from the request body, but the license key must already be in the
     * session, put there by GET qrcodedata. If either the session username or the key is missing,
     * the reply is the same 401 "session timeout" error.
     */
    private void post_1_verifyAuthcode(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody  body) throws ServletException, IOException {
    	
    	String authCode = body.getReqBodyValue("authCode");
    	
		if (authCode == null || authCode.equals("")) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		//Check request Session
		HttpSession session = req.getSession();
		String uname = (String) session.getAttribute("username");
		if(uname == null){
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.getWriter().format(ResponseError.genResponseError("Server session timeout")).flush();
			return;
		}
		String licenseKey = (String) session.getAttribute("licenseKey");
		if(licenseKey == null){
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.getWriter().format(ResponseError.genResponseError("Server session timeout")).flush();
			return;
		}
		
		//Verify license key with auth code
		VerifyWpLicense verifyWpLicense = new VerifyWpLicense(licenseKey, authCode);
		Boolean ret = verifyWpLicense.verify();

		// On success both values are saved on the user record; licinfo and add later read them
		// from there rather than from the session.
		if(ret) {
			UserBean userBean = new UserBean();
			User user = userBean.getUserByUserName(uname);
			user.setAuthcode(authCode);
			user.setLicenseKey(licenseKey);
			userBean.updateUser(user);
			
			JSONObject repResult = new JSONObject();
			repResult.put("status", ResponseCode.CHANGED);	
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println(repResult);
			return;
		}
		
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.getWriter().format(ResponseError.genResponseError("Verify authcode fail")).flush();
		
    }
    
    
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ParseRequestBody  parseRequestBody = new  ParseRequestBody(req);

		// StringUtils.split returns null for a null pathInfo and drops empty tokens, so "/add/"
		// yields ["add"] and a request with no path yields length 0.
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

		// A single segment that matches neither name writes nothing here, so the container's
		// default response is sent.
		case 1:
			func = path[0];
			if (func.equals("add"))
				post_1_add(req, resp,parseRequestBody);
	        else if (func.equals("verifyauthcode"))
	            post_1_verifyAuthcode(req, resp,parseRequestBody);
			break;

		default:
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
		}
		
	}
    
	
   /**
    * The network interface name and its MAC address are looked up before the session check. A
    * request without a session can therefore still get 500 if either lookup returns null. The MAC
    * is DES-encrypted with DESUtil.licenseKey before being returned.
    */
   private void get_1_hardwareinfo(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {
	   
	   JSONObject repResult = new JSONObject();
    	
    	String licFileName = licenseDir + "/androidlink.lic";
		
    	boolean ret = false;
    	
		String name = null;
		String info = null;
		String encryInfo = null;
    	name = SystemUtil.selectNetName();
    	if(name == null) {
    		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		resp.getWriter().format(ResponseError.genResponseError("Get license info fail")).flush();
    		return;    		
    	}
    	
		info = SystemUtil.getMACAddressFromSys(name);
		if(info == null) {
    		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		resp.getWriter().format(ResponseError.genResponseError("Get license info fail")).flush();
    		return;
		}
		
		encryInfo = DESUtil.encrypt(DESUtil.licenseKey, info);
		
		// This agent limit stays at 10 unless one of the license checks below succeeds.
		int maxAgent = 10;
		
		//Check request Session
		HttpSession session = req.getSession();
		String uname = (String) session.getAttribute("username");
		if(uname == null){
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.getWriter().format(ResponseError.genResponseError("Server session timeout")).flush();
			return;
		}
		
		UserBean userBean = new UserBean();
		User user = userBean.getUserByUserName(uname);
		
		String licenseKey = user.getLicenseKey();
		String authCode = user.getAuthcode();

		// A stored key and auth code take precedence: the license file is consulted only when
		// either value is missing or empty, and is not consulted when the stored pair fails
		// verification.
		if(licenseKey != null && !licenseKey.equals("") && authCode != null && !authCode.equals("")) {
			//verify offline token
			VerifyWpLicense verifyWpLicense = new VerifyWpLicense(licenseKey, authCode);
			Boolean res = verifyWpLicense.verify();
			if (res) {
				maxAgent = ClientRegistryAdvImpl.getMaxAgent();
			}

		} else {
			//verify offline license
	    	File licFile = new File(licFileName);
	    	if(licFile.exists()) {
	    		ret = verifyLicense();
	        	if (ret) {
	        		maxAgent = ClientRegistryAdvImpl.getMaxAgent();
	        	}	    		
	    	}
		}

		// The reply has the shape {"status": CONTENT, "info": {"maxAgent": n, "deviceInfo":
		// encrypted MAC}}.
		JSONObject userPermissionJson = new JSONObject();
		userPermissionJson.put("maxAgent", maxAgent);
		userPermissionJson.put("deviceInfo", encryInfo);
		
		repResult.put("status", ResponseCode.CONTENT);
		repResult.put("info", userPermissionJson);
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(repResult);
		return;
    }
    
	/**
	 * The license key is stored in the session before the hardware lookup. The key therefore stays
	 * available to verifyauthcode even if this request then fails with 500.
	 */
	private void get_1_licenseQRcodeData(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {
		
		String licenseKey = parseRequestBody.getReqBodyValue("licenseKey");
		if (licenseKey == null || licenseKey.equals("")) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		//Check request Session
		HttpSession session = req.getSession();
		String uname = (String) session.getAttribute("username");
		if(uname == null){
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.getWriter().format(ResponseError.genResponseError("Server session timeout")).flush();
			return;
		}
		
		session.setAttribute("licenseKey", licenseKey);
		
		//Build activation QR code data
		JSONObject repResult = new JSONObject();
    	
		String name = null;
		String macAddress = null;
		
    	name = SystemUtil.selectNetName();
    	if(name == null) {
    		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		resp.getWriter().format(ResponseError.genResponseError("Get license qrcode data fail")).flush();
    		return;    		
    	}
    	macAddress = SystemUtil.getMACAddressFromSys(name);
		if(macAddress == null) {
    		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		resp.getWriter().format(ResponseError.genResponseError("Get license info fail")).flush();
    		return;
		}	
    	// Removes the separators, so "00:11:22:33:44:55" becomes "001122334455".
    	macAddress = macAddress.replaceAll(":", "");			
	
	    // The URL carries a fixed part number, the machine ID (the stripped MAC) and the license
	    // key as tid.
	    String qrcodeData = String.format("%s/%s/marketplace/activation-offline-authcode?partnumber=%s&machineID=%s&tid=%s", BASEURL, LOCALE, "32WPEDGEADDM01", macAddress, licenseKey);

		repResult.put("status", ResponseCode.CONTENT);
		repResult.put("data", qrcodeData);
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(repResult);
		
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Same path parsing as doPost: a null or empty path goes to the default branch with 400.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		ParseRequestBody  parseRequestBody = new  ParseRequestBody(req);
		
		int length = 0;

		if (path == null) {
			length = 0;
		}
		else {
			length = path.length;
		}


		switch (length) {

		case 1:
			// An unmatched single segment falls out of the switch without writing a response.
			if (path[0].equals("licinfo"))
				get_1_hardwareinfo(req, resp, parseRequestBody);
            else if (path[0].equals("qrcodedata"))
                get_1_licenseQRcodeData(req, resp, parseRequestBody);
			break;

		default:
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
		}
	}
}
