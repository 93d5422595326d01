/*
 * Dagger adapter that describes AuthenticationModule to the runtime graph. It supplies the three
 * members-injection keys, the included MobileManagerModule and the flags for no override,
 * incomplete and library, and newModule returns a fresh module instance.
 */
package com.ge.dig.sws.grid.core;

import dagger.internal.ModuleAdapter;

public final class AuthenticationModule$$ModuleAdapter extends ModuleAdapter<AuthenticationModule> {
  /**
   * The members/ prefix marks keys for field injection into existing instances.
   */
  private static final String[] INJECTS = { "members/com.ge.dig.sws.grid.core.LegacyAuthentication", "members/com.ge.dig.sws.grid.core.UAACredentialsAuthentication", "members/com.ge.dig.sws.grid.core.UAABrowserAuthentication", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { MobileManagerModule.class, };

  public AuthenticationModule$$ModuleAdapter() {
    super(AuthenticationModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        false /*complete*/,
        true /*library*/);
  }

  @Override
  public AuthenticationModule newModule() {
    return new AuthenticationModule();
  }
}
