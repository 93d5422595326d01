/*
 * Places where a request parameter may sit: header, body or query.
 */
package com.ge.dig.sws.grid.enums;

public enum ParamLocation {
    HEADER, BODY, QUERY
}
