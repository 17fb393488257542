/*
 * Gson serializer that copies three fields of a User from their getters into a flat JSON object,
 * ignoring the type and context arguments.
 */
package org.eclipse.leshan.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Outputs uid, name and role; the password is never written.
 */
public class UserSerializer implements JsonSerializer<User> {

	@Override
	public JsonElement serialize(User src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject element = new JsonObject();

		// Only these three properties are added, whatever else the User holds.
		element.addProperty("uid", src.getUid());
		element.addProperty("name", src.getName());
		element.addProperty("role", src.getRole());
		return element;
	}

}
