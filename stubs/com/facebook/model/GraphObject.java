/* Stand-in for the Facebook SDK's GraphObject: a graph object's properties kept in a map;
 * toString gives them as JSON. */
package com.facebook.model;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphObject {
    final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public static class Factory {
        public static <T extends GraphObject> T create(Class<T> type) {
            try {
                // Calls the type's no-argument constructor; in the SDK, GraphObject is an
                // interface and create makes a proxy for it.
                return type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void setProperty(String name, Object value) { properties.put(name, value); }

    @Override
    public String toString() {
        try {
            JSONObject j = new JSONObject();
            for (Map.Entry<String, Object> e : properties.entrySet())
                j.put(e.getKey(), e.getValue() instanceof GraphObject ? new JSONObject(e.getValue().toString()) : e.getValue());
            return j.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
