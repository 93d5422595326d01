package com.ge.dig.sws.grid.core;

/**
 * Inject is to bind the event handler
 */
interface Injector {

  //================================================================================
  // Abstract Methods
  //================================================================================

  public void inject( Object object, ViewInterface view );
}
