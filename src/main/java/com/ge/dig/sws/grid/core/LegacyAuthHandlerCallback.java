/*
 * Adapts AuthHandlerCallback to a BrowserAuthentication held in a package-visible field: redirect
 * URLs are parsed and handed to it, and errors cancel it. While the field is null, redirect checks
 * answer false and errors do nothing.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthentication;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Legacy AuthHandlerCallback that forwards to a BrowserAuthentication.
 */
@Deprecated
class LegacyAuthHandlerCallback implements AuthHandlerCallback {

  //================================================================================
  // Instance Attributes
  //================================================================================

  BrowserAuthentication browserAuthentication;

  //================================================================================
  // Public Instance Implementation methods
  //================================================================================

  @Override
  public Boolean urlIsAuthenticateRedirect(String url) {
    // Starts false so null, malformed and unhandled URLs all answer false.
    Boolean result = false;

    if (url == null) {
      return result;
    }

    try {
      // The field is read once so the null check and the call use the same instance.
      BrowserAuthentication authentication = browserAuthentication;
      result = authentication != null && authentication.receiveRedirect(new URL(url));

    } catch (MalformedURLException e) {
      // A URL that cannot be parsed is logged and answered with false.
      IxnozoSDKLogger.error(this, "Error using legacy authentication, URL is not correct!", e);
    }
    return result;
  }

  @Override
  public void authenticationEncounteredError(String errorMessage) {
    // Same single read of the field as in urlIsAuthenticateRedirect.
    BrowserAuthentication authentication = browserAuthentication;
    if (authentication != null) {
      authentication.cancelAuthentication();
    }
  }
}
