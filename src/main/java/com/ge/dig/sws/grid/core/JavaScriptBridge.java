package com.ge.dig.sws.grid.core;

/**
 * A bridge back to javascript
 */
interface JavaScriptBridge {

    //================================================================================
    // Abstract Methods
    //================================================================================

    public void evaluateJavaScript(String jsToEvaluate);    
}
