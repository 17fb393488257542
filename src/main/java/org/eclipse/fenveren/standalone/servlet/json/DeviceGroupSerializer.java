/*
 * Turns a device group into a three-key JSON object for Gson, reading only gid, name and
 * description.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DeviceGroupSerializer implements JsonSerializer<DeviceGroup> {

	@Override
	public JsonElement serialize(DeviceGroup src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject element = new JsonObject();

		element.addProperty("gid", src.getGid());
		element.addProperty("name", src.getName());
		// The key is desc, not description, so clients must read the shorter name.
		element.addProperty("desc", src.getDescription());
		return element;
	}

}
