/*
 * Sort order as an enum where Ascending holds 1 and Descending holds 0; both methods compare that
 * stored int.
 */
package com.ge.dig.sws.grid.core;

/**
 * Query sort order enumeration
 * 
 *
 */
public enum QuerySortOrder {
    Ascending(1),
    Descending(0);
    
    private final int value;
    
    private QuerySortOrder( int value ) {
        this.value = value;
    }
    
    public boolean isDescending() {
        return this.value == QuerySortOrder.Descending.value;
    }
    
    @Override
    public String toString() {
        // Gives fixed spelled-out names.
        return this.value == QuerySortOrder.Ascending.value ? "Ascending" : "Descending";
    }
}
