/*
 * Builds a flat Gson JSON object from a device upgrade status record, copying seventeen getter
 * values under fixed keys without using the serialization context.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UpgradeStatusSerializer implements JsonSerializer<DeviceUpgradeStatus> {

	@Override
	public JsonElement serialize(DeviceUpgradeStatus src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject element = new JsonObject();

		element.addProperty("deviceId", src.getDeviceId());
		element.addProperty("dusid", src.getDusid());
		element.addProperty("deployname", src.getDeployName());
		element.addProperty("pkgname", src.getPkgName());
		// Package type goes out under the key type, and extVersion as the lowercase extversion;
		// clients read these exact keys, so a rename breaks them.
		element.addProperty("type", src.getPkgType());
		element.addProperty("version", src.getVersion());
		element.addProperty("os", src.getOs());
		element.addProperty("arch", src.getArch());
		element.addProperty("extversion", src.getExtVersion());
		// status and updstatus come from separate getters and are written as two distinct fields.
		element.addProperty("status", src.getStatus());
		element.addProperty("comment", src.getComment());
		element.addProperty("updstatus", src.getUpdstatus());
		element.addProperty("errorcode", src.getErrorCode());
		element.addProperty("ts", src.getTs());
		element.addProperty("tsEnd", src.getTsEnd());
		element.addProperty("address", src.getAddress());
		element.addProperty("devname", src.getDevname());
		return element;
	}

}
