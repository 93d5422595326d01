/*
 * Declares the older authentication contract: offline credential setup, checking and change,
 * starting and cancelling authentication, logout, and supplying an AuthHandler. Except for
 * isAuthenticatedOffline, authenticationComplete and setAuthHandler, every operation reports its
 * outcome through a LegacyAuthenticationTaskComplete callback rather than a return value.
 */
package com.ge.dig.sws.grid.core;

/**
 * Legacy authentication operations.
 */

@Deprecated
interface LegacyAuthenticationInterface {
  /**
   * The only operation that returns its answer directly.
   */
  public Boolean isAuthenticatedOffline();

  public void validateOfflineCredentials(String username,
                                         String password,
                                         String tenant,
                                         LegacyAuthenticationTaskComplete completion);

  public void setupOfflineCredentials(String username,
                                      String password,
                                      String tenant,
                                      LegacyAuthenticationTaskComplete completion);

  /**
   * Takes both the old and the new password, unlike the setup and validate calls.
   */
  public void updateOfflineCredentials(String username,
                                       String oldPassword,
                                       String newPassword,
                                       String tenant,
                                       LegacyAuthenticationTaskComplete completion);

  public void setupOfflineAuthentication(LegacyAuthenticationTaskComplete completion);

  public void updateOfflineAuthentication(LegacyAuthenticationTaskComplete completion);

  public void authenticate(LegacyAuthenticationTaskComplete completion);

  public void logout(LegacyAuthenticationTaskComplete completion);

  /**
   * Even this query answers through the callback, so implementations may answer later.
   */
  public void isAuthenticationInProcess(LegacyAuthenticationTaskComplete completion);

  /**
   * Receives the redirect URL as a string and returns nothing.
   */
  public void authenticationComplete(String redirectURL);

  public void cancelAuthentication(LegacyAuthenticationTaskComplete completion);

  /**
   * Supplies the AuthHandler the implementation works with.
   */
  public void setAuthHandler(AuthHandler authHandler);
}
