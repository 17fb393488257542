/*
 * Serializes a work order to JSON with only four keys: name, description, ts and wid.
 */
package org.eclipse.fenveren.standalone.servlet.json;

import com.telvolia.mdm.dbmger.entity.Workorder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WorkorderSerializer implements JsonSerializer<Workorder> {

	@Override
	public JsonElement serialize(Workorder src, Type type, JsonSerializationContext jsonSerializationContext) {

		JsonObject element = new JsonObject();

		// addProperty stores a null getter result as JSON null; whether it appears in the output
		// depends on the Gson instance's settings.
		element.addProperty("name", src.getName());
		element.addProperty("description", src.getDescription());
		element.addProperty("ts", src.getTs());
		element.addProperty("wid", src.getWid());

		return element;
	}
}
