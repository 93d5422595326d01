/*
 * Two-valued flag saying whether something is waiting or not.
 */
package com.ge.dig.sws.grid.enums;

public enum WaitState {
    Waiting,
    NotWaiting
}
