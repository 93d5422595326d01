/*
 * Returns a map value only when it is an instance of the requested class or a subclass; a null
 * map, missing key, null value or other type gives null.
 */
package com.ge.dig.sws.grid.util;

import java.util.Map;

public class SafeMapValueExtractor {
	
	private final Map map;
	
	public SafeMapValueExtractor(Map map) {
		this.map = map;
	}
	
	public Object get(Object key, Class<?> toClass) {
		if (this.map == null) return null;
		Object foundValue = this.map.get(key);
		
		if (foundValue == null) return null;
		if (!toClass.isAssignableFrom(foundValue.getClass())) return null;
		
		return foundValue;
	}
}
