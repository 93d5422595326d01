/*
 * Supplies current usage figures for the periodic disk-space check.
 */
package com.ge.dig.sws.grid.core;

import java.util.Map;

public interface MemoryUsageChecker {
    /**
     * Values under diskInternalAvailable and diskInternalTotal must be Long; if either key is
     * absent, the check is skipped.
     */
    Map<String, Object> getCurrentUsage();
}
