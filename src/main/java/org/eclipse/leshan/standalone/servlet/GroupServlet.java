/*
 * Exposes create, read, update and delete on device groups over HTTP, with each handler creating
 * fresh bean objects for its storage calls. GET reads all groups, one group by name, or the groups
 * holding an endpoint, and writes them as JSON through the DeviceGroup serializer. POST creates a
 * group owned by an existing user, PUT renames a group and resets its description, and DELETE
 * removes a group named in the path only when it holds no devices. Failures answer 500 with a
 * ResponseError body.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.IDeviceGroupBean;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.json.DeviceGroupSerializer;
import org.eclipse.leshan.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupServlet extends CommonServlet {

	private static final Logger LOG = LoggerFactory.getLogger(GroupServlet.class);
	
	/**
	 * Serializes DeviceGroup and its subclasses through DeviceGroupSerializer, with dates in
	 * ISO-8601 with a zone offset.
	 */
	private final Gson gson;
	
	public GroupServlet() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(DeviceGroup.class, new DeviceGroupSerializer());
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");  
        this.gson = gsonBuilder.create();
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The parser is built before routing because byname and getGroupByDevId take their
		// parameters from it.
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		// With no path info the method returns without writing anything, and an unmatched path
		// falls through the chain the same way.
		if (path == null) {
			return;
		}
		if (path.length == 1 && path[0].equals("all")) {
			IDeviceGroupBean deviceGroupServer = new DeviceGroupBean();
			// The array becomes a JSON array, with each element passed through
			// DeviceGroupSerializer.
			DeviceGroup[] deviceGroup = deviceGroupServer.getDeviceGroupAll();  
			String json = this.gson.toJson(deviceGroup);
			resp.setContentType("application/json");
			resp.getOutputStream().write(json.getBytes("UTF-8"));
			resp.setStatus(HttpServletResponse.SC_OK);
		} else if (path.length == 1 && path[0].equals("byname")) {
			String gname = parseRequestBody.getReqBodyValue("groupname");
			IDeviceGroupBean deviceGroupServer = new DeviceGroupBean();
			// An unknown group name answers 500 "Parameter error", not an empty result.
			DeviceGroup deviceGroup = deviceGroupServer.getDeviceGroupFieldsByName(gname);  
			if (deviceGroup == null) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
				return;
			}
			String json = this.gson.toJson(deviceGroup);
			resp.setContentType("application/json");
			resp.getOutputStream().write(json.getBytes("UTF-8"));
			resp.setStatus(HttpServletResponse.SC_OK);
		} else if (path.length == 1 && path[0].equals("getGroupByDevId")) {
			String endpoint = parseRequestBody.getReqBodyValue("endpoint");
			ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
			// Only a null list is treated as an error; an empty list is written as [].
			List<DeviceGroup> deviceGroups = clientDeviceBean.getGroupsByEndpoint(endpoint);
			if (deviceGroups == null) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
				return;
			}
			String json = this.gson.toJson(deviceGroups);
			resp.setContentType("application/json");
			resp.getOutputStream().write(json.getBytes("UTF-8"));
			resp.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String gname = parseRequestBody.getReqBodyValue("groupname");
		String username = parseRequestBody.getReqBodyValue("username");
		String description = parseRequestBody.getReqBodyValue("desc");
		JSONObject repResult = new JSONObject();
		// The group name is required; username and desc are checked later or passed through.
		if (gname == null || gname.equals("")) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		IDeviceGroupBean groupBean = new DeviceGroupBean();
		// A duplicate name is rejected before the owner is looked up, so nothing is inserted for
		// it.
		DeviceGroup group = groupBean.getDeviceGroupByName(gname);
		if (group != null) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("The group you want to add already exists")).flush();
			return;
		}
		IUserBean userServer = new UserBean();
		User u = userServer.getUserByUserName(username);
		// The owner must already exist; otherwise the request answers 500 "The user does not
		// exist".
		if (u != null) {
			DeviceGroup deviceGroup = new DeviceGroup();
			deviceGroup.setName(gname);
			deviceGroup.setUser(u);
			// desc is stored as given and is not validated.
			deviceGroup.setDescription(description);
			IDeviceGroupBean deviceGroupServer = new DeviceGroupBean();

			Boolean isinsert = deviceGroupServer.insertDeviceGroup(deviceGroup);
			if (isinsert) {
				repResult.put("status", ResponseCode.CHANGED);
				resp.setStatus(HttpServletResponse.SC_OK);			
				resp.getWriter().println(repResult);
			} else {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("Insert group fail")).flush();
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("The user does not exist")).flush();
		}
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		// Only the single segment byname is accepted; any other path answers 500 "Parameter
		// error".
		if (path != null && path.length == 1 && "byname".equals(path[0])) {
			String oldgname = parseRequestBody.getReqBodyValue("oldname");
			String newgname = parseRequestBody.getReqBodyValue("name");
			String description = parseRequestBody.getReqBodyValue("desc");
			// Both the old and the new name must be non-empty; desc is optional.
			if (oldgname == null || oldgname.equals("") || newgname == null
					|| newgname.equals("")) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
				return;
			}
			JSONObject repResult = new JSONObject();
			IDeviceGroupBean deviceGroupServer = new DeviceGroupBean();
			// The group is found by its old name, and that same object is changed and saved, so
			// the group's identity is kept while its name changes.
			DeviceGroup deviceGroup = deviceGroupServer.getDeviceGroupByName(oldgname);
			if (deviceGroup == null) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("The group you want to modify does not exist")).flush();
				return;
			}			
			deviceGroup.setName(newgname);
			// The description is set unconditionally, so a request without desc overwrites it with
			// whatever getReqBodyValue returns for a missing key.
			deviceGroup.setDescription(description);
			Boolean isupdate = deviceGroupServer.updateDeviceGroup(deviceGroup);
			if (isupdate) {
				repResult.put("status",
						ResponseCode.CHANGED.toString());
				resp.setStatus(HttpServletResponse.SC_OK);			
				resp.getWriter().println(repResult);
			} else {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("Update group name fail")).flush();
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		}
	}
	
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		// The group name comes from the path: DELETE /lab deletes "lab", and any other segment
		// count answers 500.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		JSONObject repResult = new JSONObject();
		if (path != null && path.length == 1) {
			String gname = path[0];
			DeviceGroupBean deviceGroupServer = new DeviceGroupBean();
			ClientDeviceBean clientDeviceServer = new ClientDeviceBean();
			List<ClientDevice> clientDevices = clientDeviceServer
					.getClientDeviceAllByGroup(gname);
			// Any device still assigned to the group blocks deletion.
			if (clientDevices.size() > 0) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("The group you want to delete must be empty")).flush();
				return;
			}
			// A failed delete reports the same "must be empty" message as the non-empty case.
			Boolean isDelete = deviceGroupServer.deleteDeviceGroupByName(gname);
			if (isDelete) {
				repResult.put("status",
						ResponseCode.CHANGED.toString());
				resp.setStatus(HttpServletResponse.SC_OK);			
				resp.getWriter().println(repResult);
			} else {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				resp.getWriter().format(ResponseError.genResponseError("The group you want to delete must be empty")).flush();
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		}		
	}
	
}
