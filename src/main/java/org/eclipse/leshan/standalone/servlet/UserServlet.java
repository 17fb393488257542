/*
 * Serves user records over HTTP for the management site. doGet, doPut, doPost and doDelete split
 * the path info on '/' and pick a handler by segment count and first segment. Each handler reads
 * its parameters through one ParseRequestBody built per request. Handlers create a fresh UserBean
 * per call, so the only state shared across requests is the Gson instance, whose User adapter
 * shapes every user sent back. Failures answer with a status code and a ResponseError body;
 * successful writes return a JSON object whose status is ResponseCode.CHANGED.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.standalone.servlet.json.UserSerializer;
import org.eclipse.leshan.standalone.utils.ParseRequestBody;
import org.eclipse.leshan.standalone.utils.PasswordUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// API for Web Management website about user info
public class UserServlet extends CommonServlet {
	    
	    private static final Logger LOG = LoggerFactory.getLogger(UserServlet.class);

	    /**
	     * Built once in the constructor and reused by every request; Gson instances keep no
	     * per-call state, so servlet threads can share this one.
	     */
	    private final Gson gson;
	    
	    public UserServlet() {
	        GsonBuilder gsonBuilder = new GsonBuilder();
	        // A hierarchy adapter also applies to subclasses of User, so every user, alone or
	        // inside an array, goes through UserSerializer.
	        gsonBuilder.registerTypeHierarchyAdapter(User.class, new UserSerializer());
	        // Dates carry a zone offset; the XXX part prints it as +02:00, or Z for UTC.
	        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	        gson = gsonBuilder.create();
	    }
	    
	    /**
	     * Get all users API
	     */
	    // GET (no sub-path)
	    private void get_0_users(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
	    	IUserBean userServer = new UserBean();
	    	// A null array is the only failure checked; an empty array still passes and serializes
	    	// to [].
	    	User[] users = userServer.getUserAll();
	    	
	    	if(users == null){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
		        return;
	    	}
	    	
    		// Sent as a bare JSON array, unlike the paged endpoints, which wrap their results with
    		// a count.
    		String json = gson.toJson(users);
    	       
            // Send json
            resp.setContentType("application/json");
            // The JSON goes out as UTF-8 bytes through the output stream, while the error branches
            // use the writer; only one of them is reached per request.
            resp.getOutputStream().write(json.getBytes("UTF-8"));
            resp.setStatus(HttpServletResponse.SC_OK);
	    }
	    
	    // GET /byPage
	    private void get_1_usersByPage(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException{
	    	String currentpage = parseRequestBody.getReqBodyValue("currentpage");
	    	String limit = parseRequestBody.getReqBodyValue("limit");
 	    	
	    	// Both paging values are required, and an empty string counts as missing.
	    	if((currentpage == null || currentpage.equals("")) 
	    			|| (limit == null || limit.equals(""))){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;
	    	}
	    	
	    	IUserBean userServer = new UserBean();
	    	// Integer.valueOf throws NumberFormatException for text such as "abc", and nothing in
	    	// this method catches it.
	    	User[] users = userServer.getUserAllByPage(Integer.valueOf(currentpage), Integer.valueOf(limit));
	    	// The count is fetched without the paging arguments, so it does not depend on which
	    	// page was asked for; a client can derive the page total from it, e.g. 23 with limit
	    	// 10 gives 3 pages.
	    	long count = userServer.getUserCount();
	    	
	    	if(users == null){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
		        return;
	    	}
	    	
    		String json = gson.toJson(users);
	    	// Response shape is {count, data}, where data holds the Gson text of the page's users.
	    	JSONObject result = new JSONObject();
			
		    result.put("count", count);
		    result.put("data", json);
		    
           // Send json
            resp.setContentType("application/json");
            resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
            resp.setStatus(HttpServletResponse.SC_OK);
	    }
	    
	    // GET /byPageAndKeywords
	    private void get_1_usersByPageAndKeywords(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException{
	    	String currentpage = parseRequestBody.getReqBodyValue("currentpage");
	    	String limit = parseRequestBody.getReqBodyValue("limit");
	    	String keywords = parseRequestBody.getReqBodyValue("keywords");
	    	
	    	User[] users = null;
	    	// -1 is only a starting value; both branches below overwrite it before it is read.
	    	long count = -1;
	    	
	    	if((currentpage == null || currentpage.equals("")) 
	    			|| (limit == null || limit.equals(""))){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;
	    	}
	    	
	    	
	    	// Without keywords this uses the same unfiltered paging and count as /byPage. With
	    	// keywords, the page and the count are both filtered by the same keywords, so count
	    	// describes the filtered set.
	    	if (keywords == null || keywords.equals("")){
		    	IUserBean userServer = new UserBean();
	    	    users = userServer.getUserAllByPage(Integer.valueOf(currentpage), Integer.valueOf(limit));
	    	    count = userServer.getUserCount();	    		
	    	}else{
		    	IUserBean userServer = new UserBean();
	    	    users = userServer.getUserByPageAndKeywords(keywords, Integer.valueOf(currentpage), Integer.valueOf(limit));
	    	    count = userServer.getUserCountByKeywords(keywords);	    		
	    	}
	    	
	    	if(users == null){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
		        return;
	    	}
	    	
    		String json = gson.toJson(users);
	    	JSONObject result = new JSONObject();
			
		    result.put("count", count);
		    result.put("data", json);
		    
           // Send json
            resp.setContentType("application/json");
            resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
            resp.setStatus(HttpServletResponse.SC_OK);
	    }
	    
	    // GET /byname
	    private void get_1_userByName(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)throws ServletException, IOException{
	    	String username = parseRequestBody.getReqBodyValue("name");
	    	// Only null is rejected here; an empty name goes on to the lookup, and a miss answers
	    	// 400 below.
	    	if(username == null){
	    		resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;
	    	}
	    	
	    	IUserBean userServer = new UserBean();
	    	User u = userServer.getUserByUserName(username);
	    	
	    	if(u == null){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
		        return;
	    	}
	    	
    		// A single user object is returned, not an array.
    		String json = gson.toJson(u);
    	       
            // Send json
            resp.setContentType("application/json");
            resp.getOutputStream().write(json.getBytes("UTF-8"));
            resp.setStatus(HttpServletResponse.SC_OK);
	    }
	    
		@Override
	    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	            IOException {
	        // Get request path
	        String[] path = StringUtils.split(req.getPathInfo(), '/');
	        
	        // Built once per request and handed to the handlers that read body parameters.
	        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
	        
	        
	        // StringUtils.split returns null for a null path info and drops empty tokens, so "/"
	        // gives an empty array; both select case 0, and "/byPage/" still gives one segment.
	        switch (path == null ? 0 : path.length) {
	        case 0:
	            get_0_users(req, resp);
	            break;
	        case 1:
	        	// A single segment that matches none of these names reaches no handler, so nothing
	        	// is written to the response.
	        	if(path[0].equals("byname")){
	        		get_1_userByName(req, resp, parseRequestBody);
	        	}else if(path[0].equals("byPage")){
	        		get_1_usersByPage(req, resp, parseRequestBody);
	        	}else if(path[0].equals("byPageAndKeywords")){
	        		get_1_usersByPageAndKeywords(req, resp, parseRequestBody);
	        	}
	        	break;
	        default:
	            // Two or more segments, e.g. /byname/x, are rejected before any handler runs.
	            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
	            return;
	        }
	    }
		
		// PUT /resetPasswd
	    // Reset password
	    private void put_1_resetPasswd(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException{
	    	String name = parseRequestBody.getReqBodyValue("name");
	    	String oldpasswd = parseRequestBody.getReqBodyValue("oldpasswd");
	    	String newpasswd = parseRequestBody.getReqBodyValue("newpasswd");
	    	
	    	if((name == null || name.equals("")) 
	    			|| (oldpasswd == null || oldpasswd.equals("")) 
	    			|| (newpasswd == null || newpasswd.equals(""))){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;
	    	}
	    	
	    	// The new password is hashed before the lookup, so hashing happens even when the user
	    	// turns out not to exist.
	    	String encodeNewPwd = PasswordUtil.hash(newpasswd);
	    	JSONObject userResult = new JSONObject();
	    	
	    	IUserBean userServer = new UserBean();
	    	User u = userServer.getUserByUserName(name);
	    	if(u != null){
                // matches compares the plain old password with the stored hash; the stored hash is
                // replaced only when they agree.
                if (PasswordUtil.matches(oldpasswd, u.getPasswd())){
                    u.setPasswd(encodeNewPwd);
                    userServer.updateUser(u);
                    
                    // Success reports the text of ResponseCode.CHANGED as status, the same body
                    // the other write handlers return.
                    userResult.put("status", ResponseCode.CHANGED.toString());
		
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.getWriter().println(userResult);
                    return;
                }else{
    		        // A wrong old password and an unknown user both answer 500 and differ only in
    		        // the message.
    		        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		        resp.getWriter().format(ResponseError.genResponseError("Old password is incorrect")).flush();
    		        return;
                }
	    	}else{
		        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		        resp.getWriter().format(ResponseError.genResponseError("This user does not exist")).flush();
		        return;
	    	}
	    }
		
		@Override
	    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	            IOException {
			// Get request path
	        String[] path = StringUtils.split(req.getPathInfo(), '/');
	        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
	        
	        switch (path == null ? 0 : path.length) {
	        case 1:
	        	// Other single segments match nothing and leave the response unwritten; zero or
	        	// two or more segments get 400.
	        	if(path[0].equals("resetPasswd")){  //PUT /resetPasswd
	        		put_1_resetPasswd(req, resp, parseRequestBody);
	        	}
		        break;
	        default:
	            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
	            break;
	        }
	    }
		
		// POST (no sub-path)
		// Create New User
	    private void post_0_createUser(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException{
	    	String name = parseRequestBody.getReqBodyValue("name");
	    	String password = parseRequestBody.getReqBodyValue("password");
	    	String role = parseRequestBody.getReqBodyValue("role");
	    	
	    	if((name == null || name.equals("")) 
	    			|| (password == null || password.equals("")) 
	    			|| (role == null || role.equals(""))){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;
	    	}
	    	
	    	// Only the hash is put on the new User; the plain password is not stored on it.
	    	String pwd = PasswordUtil.hash(password);
	    	
	    	JSONObject result = new JSONObject();
	    	
	    	IUserBean userServer = new UserBean();
	    	User u = new User();
	    	u.setName(name);
	    	u.setPasswd(pwd);
	    	// role must be numeric text; Integer.valueOf throws NumberFormatException otherwise.
	    	u.setRole(Integer.valueOf(role));
	    	
	    	
	    	// insertUser reports its outcome as a boolean, and false is answered with 400 "Create
	    	// user error".
	    	boolean isSuccess = userServer.insertUser(u);
	    	
	    	if(isSuccess){
		        result.put("status", ResponseCode.CHANGED.toString());
			
		        resp.setStatus(HttpServletResponse.SC_OK);
		        resp.getWriter().println(result);
	    	}else{
		        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Create user error")).flush();
		        return;
	    	}
	    }
	    
	  //POST /byname
	    private void post_1_updateUserByName(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException{
	    	String name = parseRequestBody.getReqBodyValue("name");
	    	String role = parseRequestBody.getReqBodyValue("role");
	    	
	    	if((name == null || name.equals("")) 
	    			|| (role == null || role.equals(""))){
		    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;
	    	}
	    	
	    	JSONObject result = new JSONObject();
	    	
	    	IUserBean userServer = new UserBean();
	    	// The user is read first so that only the role changes and the other fields go back
	    	// unchanged to updateUser.
	    	User u = userServer.getUserByUserName(name);
	    	if(u == null){
		        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("User name error")).flush();
		        return;	    		
	    	}
	    	
	    	u.setRole(Integer.valueOf(role));
	    	
	    	boolean isSuccess = userServer.updateUser(u);
	    	
	    	if(isSuccess){
		        result.put("status", ResponseCode.CHANGED.toString());
			
		        resp.setStatus(HttpServletResponse.SC_OK);
		        resp.getWriter().println(result);
	    	}else{
		        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Update user error")).flush();
		        return;
	    	}
	    }
	    
		@Override
	    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// Get request path
	        String[] path = StringUtils.split(req.getPathInfo(), '/');
	        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
	        
	        // No path creates a user and /byname updates one; any other single segment writes
	        // nothing, and deeper paths get 400.
	        switch (path == null ? 0 : path.length) {
	        case 0:
		        post_0_createUser(req, resp, parseRequestBody);
		        break;
	        case 1:
	        	if(path[0].equals("byname")){
	        		post_1_updateUserByName(req, resp, parseRequestBody);
	        	}
		        break;
	        default:
	            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
	            break;
	        }
	    }
		
	    //DELETE /{name}
	    private void delete_1_UserByName(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
	    	// The path is split again here; doDelete calls this only when there is exactly one
	    	// segment, the user name, e.g. DELETE /admin gives name admin.
	    	String[] path = StringUtils.split(req.getPathInfo(), '/');
	    	String name = path[0];
	        if(name == null || name.equals("")){
		        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;        	
	        }
	        
	        IUserBean userServer = new UserBean();
	        User user = userServer.getUserByUserName(name);
	        
	        // An unknown name answers 400 with the same message as a missing one.
	        if(user == null){
		        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		        return;        	
	        }
	    	// Deletion works by uid, so the name is resolved to its uid first.
	    	long uid = user.getUid();
	    	
	    	JSONObject result = new JSONObject();
	    	boolean isSuccess = userServer.deleteUserAndDepend(uid);
	    	
	    	if(isSuccess){
		        result.put("status", ResponseCode.CHANGED.toString());
		        resp.setStatus(HttpServletResponse.SC_OK);
		        resp.getWriter().println(result);
	    	}else{
		        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        resp.getWriter().format(ResponseError.genResponseError("Delete user error")).flush();
		        return;
		    }
	    }
		
	    @Override
	    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	            IOException {
	        // Get request path
	        String[] path = StringUtils.split(req.getPathInfo(), '/');
	        
	        // Any other path, including none at all, leaves the response unwritten by this
	        // servlet.
	        if(path != null && path.length == 1) {
	        	delete_1_UserByName(req, resp);
	        }
	    }	
}
