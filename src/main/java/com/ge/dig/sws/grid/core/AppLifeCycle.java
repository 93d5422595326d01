/*
 * Callbacks for app lifecycle events; onConfigurationChanged receives the new configuration as an
 * untyped Object.
 */
package com.ge.dig.sws.grid.core;

interface AppLifeCycle {
    void onStart();

    void onResume();

    void onStop();

    void onPause();

    void onDestroy();

    void onConfigurationChanged(Object newConfig);
}
