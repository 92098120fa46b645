/*
 * Builds the data model from JSON by reflection, where each non-static field of the target class
 * is filled from the key with the same name. read makes the instance and walks its fields; convert
 * turns each JSON value into the field's generic type and calls read again for nested objects.
 * Link, AdInfo and AdSize are built through their constructors rather than field by field. Once
 * the fields are set, read also stores the raw JSON text in AdResponse.adId or AdConfig.name, and
 * rebuilds skipOffset.
 */
package com.elvovia.ad;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON of the ad server into the data model. Each key is the name of the field it fills,
 * at every depth of the element trees; an absent or null key leaves the field's default. Enums are
 * given by their int codes (fromValue), AdCommand.Type by name; an AdInfo
 * is {"name","version","id"}, an AdSize {"width","height"}, a Link {"url","fallbackUrl"}; skipOffset
 * is a wire type of ValueType. A parsed response keeps its own JSON in adId and a media config in
 * name, so that FileStorage can store them as received.
 */
final class JsonResponseParser implements ResponseParser {

    @Override
    public final AdResponse parse(String json) throws JSONException {
        return read(new JSONObject(json), AdResponse.class);
    }

    @Override
    public final AdConfig parseMediaConfig(String json) throws JSONException {
        return read(new JSONObject(json), AdConfig.class);
    }

    @Override
    public final CurrentAdHolder parseCurrentAd(String json) throws JSONException {
        return read(new JSONObject(json), CurrentAdHolder.class);
    }

    @Override
    public final AdListResponse parseAdList(String json) throws JSONException {
        return read(new JSONObject(json), AdListResponse.class);
    }

    private static <T> T read(JSONObject o, Class<T> type) throws JSONException {
        T value;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // setAccessible lets classes and fields without public access be built and filled.
            constructor.setAccessible(true);
            value = constructor.newInstance();
            for (Field f : type.getDeclaredFields()) {
                // isNull is true both for a missing key and for a JSON null, so either one leaves
                // the field's initial value.
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !o.isNull(f.getName())) {
                    f.setAccessible(true);
                    f.set(value, convert(o.get(f.getName()), f.getGenericType()));
                }
            }
        } catch (InvocationTargetException e) {
            // Passes on the message of an exception thrown inside a constructor or fromValue.
            throw new JSONException(e.getCause().getMessage());
        } catch (ReflectiveOperationException | ClassCastException e) {
            // ClassCastException comes from a JSON value of the wrong kind, such as a string where
            // an object is expected.
            throw new JSONException(type.getName() + ": " + e);
        }
        if (value instanceof AdResponse) {
            AdResponse r = (AdResponse) value;
            // This replaces any adId the field loop set with the text of the whole JSON object.
            r.adId = o.toString();
            if (o.has("skipOffset")) {
                // Replaces whatever the field loop put in skipOffset with the type that ValueType
                // gives for the int code.
                r.skipOffset = ValueType.parseType(o.getInt("skipOffset"));
            }
        } else if (value instanceof AdConfig) {
            ((AdConfig) value).name = o.toString();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Type type) throws JSONException, ReflectiveOperationException {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // A Map takes its values' type from the second type argument; every other
            // parameterized type is read as a List of its first type argument.
            if (((ParameterizedType) type).getRawType() == Map.class) {
                JSONObject o = (JSONObject) v;
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, convert(o.get(key), args[1]));
                }
                return map;
            }
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(convert(a.get(i), args[0]));
            }
            return list;
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) {
            return v;
        } else if (c == String.class) {
            // toString means a JSON number also fills a String field, as its text.
            return v.toString();
        } else if (c == Integer.class || c == int.class) {
            // Narrowing through Number truncates: 2.9 gives 2.
            return ((Number) v).intValue();
        } else if (c == Long.class || c == long.class) {
            return ((Number) v).longValue();
        } else if (c == Double.class || c == double.class) {
            return ((Number) v).doubleValue();
        } else if (c == Boolean.class || c == boolean.class) {
            return (Boolean) v;
        } else if (c.isEnum()) {
            if (v instanceof String) {
                // A string is matched against the enum constant names; valueOf throws for an
                // unknown name.
                return Enum.valueOf((Class<Enum>) c, (String) v);
            }
            // Every enum read from a number needs a static fromValue(int); a null result means the
            // code is unknown.
            Object e = c.getDeclaredMethod("fromValue", int.class).invoke(null, ((Number) v).intValue());
            if (e == null) {
                throw new JSONException("Unknown " + c.getName() + ": " + v);
            }
            return e;
        }
        JSONObject o = (JSONObject) v;
        if (c == AdResponse.Link.class) {
            return AdResponse.createLink(o.getString("url"), o.isNull("fallbackUrl") ? null : o.getString("fallbackUrl"));
        } else if (c == AdInfo.class) {
            return new AdInfo(o.getInt("name"), o.getInt("version"), o.getInt("id"));
        } else if (c == AdSize.class) {
            return new AdSize(o.getInt("width"), o.getInt("height"));
        }
        // Any other class is read field by field, one level deeper.
        return read(o, c);
    }
}
