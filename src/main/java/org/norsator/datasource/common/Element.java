/*
 * Defines the base of a captured change's typed values and a gson adapter for them. The adapter
 * writes each value as an object that names its runtime class under "child" and holds its own
 * serialized form under "value", then reads it back by loading that class from this package. The
 * asX accessors cast to the matching subclass and throw RuntimeException for any other.
 */
package org.norsator.datasource.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Base of the typed values of a captured change (also its gson adapter). Each asX method works only when the runtime subclass matches and
 * otherwise throws RuntimeException.
 */
public class Element implements JsonDeserializer<Element>, JsonSerializer<Element> {

	/**
	 * Child names are resolved against this package, so only subclasses declared here can be read
	 * back; a class elsewhere makes fromJson throw JsonParseException.
	 */
	final private static String packageName = Element.class.getPackage().getName();

	final private static String CHILD_KEY = "child";

	final private static String VALUE_KEY = "value";

	/**
	 * Delegates to getStringValue, which returns null in the base; subclasses that hold text
	 * override it.
	 */
	public String getString() {
		return getStringValue();
	}

	public String getStringValue() {
		return null;
	}

	/**
	 * Returns null in the base; subclasses report their own ValueType.
	 */
	public ValueType getType() {
		return null;
	}

	public Number asNumber() {
		if (this instanceof NumberValue) {
			return ((NumberValue)this).toBigDecimal();
		} else {
			throw new RuntimeException("getNumber is not available for " + this);
		}
	}

	public Map<String, Element> getObject() {
		if (this instanceof ObjectValue) {
			return ((ObjectValue)this).copyFields();
		} else {
			throw new RuntimeException("getObject is not available for " + this + " (" + this.getClass() + ")");
		}
	}

	public List<Element> asArray() {
		if (this instanceof ArrayValue) {
			return ((ArrayValue)this).getItems();
		} else {
			throw new RuntimeException("getArray is not available for " + this + " (" + this.getClass() + ")");
		}
	}

	public boolean asBoolean() {
		if (this instanceof BooleanValue) {
			return ((BooleanValue)this).getValue();
		} else {
			throw new RuntimeException("getBoolean is not available for " + this + " (" + this.getClass() + ")");
		}
	}

	public String asTimestamp() {
		if (this instanceof TimestampValue) {
			return ((TimestampValue)this).getValue();
		} else {
			throw new RuntimeException("getTimestamp is not available for " + this + " (" + this.getClass() + ")");
		}
	}

	public JsonElement toJson(Element src, Type type, JsonSerializationContext context) {
		JsonObject obj = new JsonObject();

		// Writes the simple class name, e.g. "NumberValue", not the full one; fromJson adds the
		// package back to find the class.
		obj.addProperty(CHILD_KEY, src.getClass().getSimpleName());
		obj.add(VALUE_KEY, context.serialize(src));

		return obj;
	}

	public Element fromJson(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
		JsonObject obj = json.getAsJsonObject();
		// A missing "child" key, or one that is not a JSON primitive, fails here before any class
		// lookup.
		String className = ((JsonPrimitive)obj.get(CHILD_KEY)).getAsString();
		Class<?> clazz = null;
		try {
			clazz = Class.forName(packageName + "." + className);
		} catch (ClassNotFoundException e) {
			throw new JsonParseException(e.getMessage(), e);
		}
		// "value" is the same key as VALUE_KEY, which toJson writes; deserializing against the
		// concrete class lets gson fill that subclass's fields.
		return context.deserialize(obj.get("value"), clazz);
	}

	/**
	 * These are gson's entry points and only forward to toJson and fromJson.
	 */
	@Override
	public JsonElement serialize(Element o, Type type, JsonSerializationContext context) {
		return toJson(o, type, context);
	}

	@Override
	public Element deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
		return fromJson(element, type, context);
	}
}
