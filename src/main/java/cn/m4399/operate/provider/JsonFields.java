package cn.m4399.operate.provider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies between a JSON object and the public fields of the same names: the server settings, the
 * popup configs and the saved user are read this way. A missing key keeps the field's default,
 * a missing String becomes "" and a missing nested object an empty one, so readers need no null
 * checks.
 */
public final class JsonFields {

    /**
     * Only public, non-static, non-final fields are touched, inherited public ones included. A
     * nested type needs a no-argument constructor, and any reflective failure is rethrown with the
     * field name as its message.
     */
    public static <T> T fill(T target, JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        for (Field f : target.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                continue;
            }
            String key = f.getName();
            Class<?> type = f.getType();
            try {
                if (type == String.class) {
                    // A present key always wins, even as an empty string; a missing one keeps the
                    // field's value, or "" when that is null.
                    f.set(target, json.has(key) ? json.optString(key) : f.get(target) == null ? "" : f.get(target));
                } else if (!json.has(key) && (type.isPrimitive() || type == JSONObject.class || type == String[].class)) {
                    continue;
                } else if (type == int.class) {
                    f.setInt(target, json.optInt(key));
                } else if (type == long.class) {
                    f.setLong(target, json.optLong(key));
                } else if (type == boolean.class) {
                    f.setBoolean(target, json.optBoolean(key));
                } else if (type == JSONObject.class) {
                    f.set(target, json.optJSONObject(key));
                } else if (type == String[].class) {
                    // A key holding no array still gives an empty array, never null; items are
                    // read as strings.
                    JSONArray array = json.optJSONArray(key);
                    String[] values = new String[array == null ? 0 : array.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = array.optString(i);
                    }
                    f.set(target, values);
                } else {
                    Constructor<?> ctor = type.getDeclaredConstructor();
                    // Lets nested classes with a private no-argument constructor be built too.
                    ctor.setAccessible(true);
                    f.set(target, fill(ctor.newInstance(), json.optJSONObject(key)));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(key, e);
            }
        }
        return target;
    }

    /**
     * The String and primitive public fields of a flat object.
     */
    public static JSONObject dump(Object source) {
        JSONObject json = new JSONObject();
        for (Field f : source.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    // A null field writes no key, since org.json drops null values; fill later
                    // reads that key back as "".
                    json.put(f.getName(), f.get(source));
                } catch (Exception e) {
                    throw new IllegalStateException(f.getName(), e);
                }
            }
        }
        return json;
    }

    /**
     * Null or malformed text gives an empty object, so a corrupt saved value reads as defaults.
     */
    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
