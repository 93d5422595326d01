/*
 * Dagger 1 binding that creates AuthenticationManager instances and fills their seven injected
 * fields. The runtime calls attach first, which looks up a binding for each field type by its key
 * string. get and injectMembers then read those bindings, so calling them before attach leaves the
 * binding fields null and the call fails. getDependencies reports the same seven bindings as
 * members-injection dependencies so the graph can be checked, for example for cycles.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.platform.CookieStorage;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationManager$$InjectAdapter extends Binding<AuthenticationManager> implements Provider<AuthenticationManager>, MembersInjector<AuthenticationManager> {
  private Binding<IxnozoConnectionManager> connectionManager;
  private Binding<ConnectionFactory> connectionFactory;
  private Binding<UserManager> userManager;
  private Binding<CachedUserManager> cachedUserManager;
  private Binding<CookieStorage> cookieStorage;
  private Binding<URLStreamProtocolHandlerFactory> urlStreamProtocolHandlerFactory;
  private Binding<SecureStorage> secureStorage;

  /**
   * Registers both the provider key and the members/ key for the class. NOT_SINGLETON makes every
   * get call build a new instance rather than reuse one.
   */
  public AuthenticationManager$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.AuthenticationManager", "members/com.ge.dig.sws.grid.core.AuthenticationManager", NOT_SINGLETON, AuthenticationManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each lookup names AuthenticationManager as the requester and resolves the key with this
    // adapter's class loader; the unchecked casts rely on the key matching the field type.
    connectionManager = (Binding<IxnozoConnectionManager>) linker.requestBinding("com.ge.dig.sws.grid.core.IxnozoConnectionManager", AuthenticationManager.class, getClass().getClassLoader());
    connectionFactory = (Binding<ConnectionFactory>) linker.requestBinding("com.ge.dig.sws.grid.core.ConnectionFactory", AuthenticationManager.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.ge.dig.sws.grid.core.UserManager", AuthenticationManager.class, getClass().getClassLoader());
    cachedUserManager = (Binding<CachedUserManager>) linker.requestBinding("com.ge.dig.sws.grid.core.CachedUserManager", AuthenticationManager.class, getClass().getClassLoader());
    cookieStorage = (Binding<CookieStorage>) linker.requestBinding("com.ge.dig.sws.grid.platform.CookieStorage", AuthenticationManager.class, getClass().getClassLoader());
    urlStreamProtocolHandlerFactory = (Binding<URLStreamProtocolHandlerFactory>) linker.requestBinding("com.ge.dig.sws.grid.core.URLStreamProtocolHandlerFactory", AuthenticationManager.class, getClass().getClassLoader());
    secureStorage = (Binding<SecureStorage>) linker.requestBinding("com.ge.dig.sws.grid.core.SecureStorage", AuthenticationManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(connectionManager);
    injectMembersBindings.add(connectionFactory);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(cachedUserManager);
    injectMembersBindings.add(cookieStorage);
    injectMembersBindings.add(urlStreamProtocolHandlerFactory);
    injectMembersBindings.add(secureStorage);
  }

  @Override
  public AuthenticationManager get() {
    // Built through the package-private no-arg constructor, after which its fields are assigned
    // from the linked bindings.
    AuthenticationManager result = new AuthenticationManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationManager object) {
    // Each field receives whatever its binding returns at this moment, assigned in declaration
    // order.
    object.connectionManager = connectionManager.get();
    object.connectionFactory = connectionFactory.get();
    object.userManager = userManager.get();
    object.cachedUserManager = cachedUserManager.get();
    object.cookieStorage = cookieStorage.get();
    object.urlStreamProtocolHandlerFactory = urlStreamProtocolHandlerFactory.get();
    object.secureStorage = secureStorage.get();
  }
}
