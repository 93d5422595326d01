/*
 * Filters a list set by with(), returning either every element a Predicate matches or the first
 * such element; with() must be called before findAll or find, because the list field starts unset.
 */
package com.ge.dig.sws.grid.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionsFilter<T> {

	private List<T> currentCollection;
	
	public interface Predicate<T> {
		
	    boolean matches(T arg0);
	    
	}
	
	public CollectionsFilter() {
		super();
	}

	public List<T> findAll(Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T t : currentCollection) {
            if (predicate.matches(t)) {
                result.add(t);
            }
        }
        return result;
    }
	
	/**
	 * Returns this object so that a call such as with(list).findAll(p) can be chained.
	 */
	public CollectionsFilter<T> with(List<T> currentCollection) {
		this.currentCollection = currentCollection;
		return this;
	}
	
	public T find(Predicate<T> predicate) {
		// Stays null when the predicate is null or when no element matches.
		T result = null;
		if(predicate != null){
			for (T t : currentCollection) {
				if (predicate.matches(t)) {
					result = t;
					break;
				}
			}
		}
		return result;
	}
	
 
}
