package com.ge.dig.sws.grid.enums;

/**
 * toString gives the value reported in the orientation JSON.
 */
public enum OrientationEnum {
    Undefined("Undefined"),
    Portrait("Portrait"),
    Landscape("Landscape");

    private final String value;

    OrientationEnum(String v) {
        this.value = v;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
