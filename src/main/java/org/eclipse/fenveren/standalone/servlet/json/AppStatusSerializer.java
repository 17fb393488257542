/*
 * Turns an installed-app status record into a flat JSON object for Gson, copying fourteen getter
 * values under fixed key names. The serialization context is never used, so nothing is nested.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AppStatusSerializer implements JsonSerializer<DeviceInstallAppStatus> {

	@Override
	public JsonElement serialize(DeviceInstallAppStatus src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject element = new JsonObject();

		// Some keys differ from their getter names, for example errorcode comes from getErrorCode;
		// JSON readers depend on these exact keys, so renaming one breaks them.
		element.addProperty("aisid", src.getaisid());
		element.addProperty("deviceId", src.getDeviceId());
		element.addProperty("filename", src.getFilename());
		element.addProperty("taskname", src.getTaskname());
		element.addProperty("pkgname", src.getPkgname());
		element.addProperty("versionname", src.getVersionname());
		element.addProperty("status", src.getStatus());
		element.addProperty("ts", src.getTs());
		element.addProperty("tsEnd", src.getTsEnd());
		element.addProperty("address", src.getAddress());
		element.addProperty("errorcode", src.getErrorCode());
		element.addProperty("devname", src.getDevname());
		element.addProperty("versioncode", src.getVersioncode());
		element.addProperty("target", src.getTarget());

		return element;
	}

}
