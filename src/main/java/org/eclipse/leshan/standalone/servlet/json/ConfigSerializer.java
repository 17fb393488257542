/*
 * Gson serializer that copies four fields of a User straight from their getters into a flat JSON
 * object, ignoring the type and context arguments.
 */
package org.eclipse.leshan.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The admin's configuration, under the keys ConfigServlet's PUT takes (repoip, vncip, vncport) plus isvpn.
 */
public class ConfigSerializer implements JsonSerializer<User> {

	@Override
	public JsonElement serialize(User src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject element = new JsonObject();

		element.addProperty("repoip", src.getrepoIp());
		element.addProperty("vncip", src.getVncIp());
		element.addProperty("vncport", src.getVncPort());
		// isvpn is written with the three editable values, so the reply holds four keys.
		element.addProperty("isvpn", src.getIsvpn());
		return element;
	}

}
