/*
 * Declares field injection for three authentication classes and includes MobileManagerModule;
 * marked incomplete and library.
 */
package com.ge.dig.sws.grid.core;

import dagger.Module;

@Module(complete = false, injects = { LegacyAuthentication.class, UAACredentialsAuthentication.class, UAABrowserAuthentication.class }, includes = { MobileManagerModule.class }, library = true)
public class AuthenticationModule {
}
