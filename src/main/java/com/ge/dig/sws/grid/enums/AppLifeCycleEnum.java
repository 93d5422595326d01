/*
 * Application lifecycle states; toString returns stored text that matches each constant's name.
 */
package com.ge.dig.sws.grid.enums;

public enum AppLifeCycleEnum {
    Start("Start"),
    Stop("Stop"),
    Pause("Pause"),
    Resume("Resume"),
    Destroy("Destroy");

    private final String value;

    AppLifeCycleEnum(String v) {
        this.value = v;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
