/*
 * Converts org.json arrays to string lists and JSON text to maps via Jackson, and compares
 * org.json objects and arrays structurally. The two similar overloads and different call one
 * another to recurse through nested objects and arrays.
 */
package com.ge.dig.sws.grid.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    static public ArrayList<String> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        
        ArrayList<String> al = new ArrayList<String>();
        
        if ( jsonArray == null ) {
            return al;
        }
        
        int i;
        for (i = 0; i < jsonArray.length(); i++) {
            // Each element is turned into a string, so nested objects and arrays become their JSON
            // text.
            al.add(jsonArray.get(i).toString());
        }
        return al;
    }

	public static Map<String, Object> jsonToMap(String json) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(json, HashMap.class);
	}

	public static boolean similar(JSONObject j1, JSONObject j2) {
		try {
			Set<String> s1 = j1.keySet();
			Set<String> s2 = j2.keySet();
			// The key sets must match exactly before any value is compared, and any exception
			// during the walk yields false.
			if (!s1.equals(s2)) {
				return false;
			}
			Iterator<String> iterator = s1.iterator();
			while (iterator.hasNext()) {
				String k = iterator.next();
				Object o1 = j1.get(k);
				Object o2 = j2.get(k);
				if (different(o1, o2)) {
					return false;
				}
			}
			return true;
			
		} catch (Throwable ignore) {
		}
		return false;
	}

	private static boolean different(Object o1, Object o2) {
		if (o1 instanceof JSONObject) {
			return !(o2 instanceof JSONObject) || !similar((JSONObject) o1, (JSONObject) o2);
		} else if (o1 instanceof JSONArray) {
			return !(o2 instanceof JSONArray) || !similar((JSONArray) o1, (JSONArray) o2);
		} else {
			// Leaf values are compared with equals, so Integer 1 and Double 1.0 count as
			// different.
			if (!(o1.equals(o2))) {
				return true;
			}
		}
		return false;
	}

	public static boolean similar(JSONArray ja1, JSONArray ja2) {
		int l = ja1.length();
		if (l != ja2.length()) {
			return false;
		}
		for (int i = 0; i < l; i++) {

			try {
				Object o1 = ja1.get(i);
				Object o2 = ja2.get(i);
				// Elements are compared by position, so [1,2] and [2,1] differ, and the same
				// reference passes without further checks.
				if (o1 != o2) {
					if (o1 == null) {
						return false;
					}
					if (different(o1, o2)) {
						return false;
					}
				}
			} catch (JSONException e) {
				return false;
			}
		}
		return true;
	}
}
