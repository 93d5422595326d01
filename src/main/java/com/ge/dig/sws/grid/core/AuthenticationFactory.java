package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.CredentialAuthentication;
import com.ge.dig.sws.grid.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.PMAuthenticationConfiguration;
import com.ge.dig.sws.grid.platform.PlatformContext;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Convenience class for creating various types of authentication for login.
 *
 */
class AuthenticationFactory {
    @Inject public AuthenticationFactory() {}
    /**
     * <p>Create a credentials based <code>PMBaseAuthentication</code> that is
     * configured with the specified <code>configuration</code>.</p>
     *
     * @param configuration the <code>PMAuthenticationConfiguration</code> describing how to create an
     *                      authentication.
     * @param delegate a delegate that will be called by
     *                   authentication to ask for user credentials when needed.
     * @return the created <code>PMBaseAuthentication</code>
     */
    PMBaseAuthentication createOnlineAuthentication(PMAuthenticationConfiguration configuration,
                                                             CredentialsAuthenticationDelegate delegate) {
        return createPMExplicitAuthentication(configuration, delegate);
    }

    /**
     * <p>Create a browser based <code>PMBaseAuthentication</code> that is
     * configured with the specified <code>configuration</code>.</p>
     *
     * @param configuration the <code>PMAuthenticationConfiguration</code> describing how to create an
     *                      authentication.
     * @param delegate a delegate that will be called by
     *                   the browser authentication.
     * @return the created <code>PMBaseAuthentication</code>
     */
    PMBaseAuthentication createOnlineAuthentication(PMAuthenticationConfiguration configuration,
                                                             BrowserAuthenticationDelegate delegate) {
        return createPMBrowserAuthentication(configuration, delegate);
    }

    /**
     * <p>Create an OfflineAuthentication that uses an offline credentials authenticator.</p>
     *
     * @param platformContext the <code>PlatformContext</code> used by the ixnozo mobile client
     * @param delegate a delegate that will be called by
     *                   authentication to ask for user credentials when needed.
     * @return the created <code>OfflineAuthentication</code>
     */
    OfflineAuthentication createOfflineAuthentication(PlatformContext platformContext,
                                                      OfflineCredentialsAuthenticationDelegate delegate) {
        return createOfflineExplicitAuthentication(platformContext, delegate);
    }

    /**
     * <p>Create an OfflineAuthentication that uses an offline browser authenticator.</p>
     *
     * @param platformContext the <code>PlatformContext</code> used by the ixnozo mobile client
     * @param delegate a delegate that will be called by
     *                   the offline browser authenticator.
     * @return the created <code>OfflineAuthentication</code>
     */
    OfflineAuthentication createOfflineAuthentication (PlatformContext platformContext,
                                                       OfflineBrowserAuthenticationDelegate delegate) {
        return createOfflineBrowserAuthentication(platformContext, delegate);
    }

    /**
     * <p>Create a <code>UAABrowserAuthentication</code>.</p>
     *
     * @param configuration the <code>UAAConfiguration</code> describing how
     *                      to authenticate the user.
     * @param delegate  a delegate that will be called by
     *                   authentication to ask for redirects and auth grant
     *                   codes when needed.
     * @return A <code>UAABrowserAuthentication</code>, configured with the indicated
     * <code>UAAConfiguration</code>.
     */
    UAABrowserAuthentication createUAABrowserAuthentication(UAAConfiguration configuration,
                                                                   BrowserAuthenticationDelegate delegate) {
        return new UAABrowserAuthentication(configuration, delegate);
    }

    /**
     * <p>Create a <code>UAACredentialsAuthentication</code>.</p>
     *
     * @param configuration the <code>UAAConfiguration</code> describing how
     *                      to authenticate the user.
     * @param delegate  a delegate that will ask for user credentials when needed.
     * @return A <code>UAACredentialsAuthentication</code>, configured with the indicated
     * <code>UAAConfiguration</code>.
     */
    CredentialAuthentication createUAACredentialsAuthentication(UAAConfiguration configuration,
                                                                       CredentialsAuthenticationDelegate delegate) {
        return new UAACredentialsAuthentication(configuration, delegate);
    }

    /**
     * The online variants yield PM classes. The UAA variants above construct their classes
     * directly, with no private helper.
     */
    private PMCredentialsAuthentication createPMExplicitAuthentication(PMAuthenticationConfiguration configuration,
                                                                      CredentialsAuthenticationDelegate delegate) {
        return new PMCredentialsAuthentication(configuration, delegate);
    }

    private PMBrowserAuthentication createPMBrowserAuthentication(PMAuthenticationConfiguration configuration,
                                                                      BrowserAuthenticationDelegate delegate) {
        return new PMBrowserAuthentication(configuration, delegate);
    }

    private OfflineAuthentication createOfflineExplicitAuthentication(PlatformContext platformContext,
                                                                      OfflineCredentialsAuthenticationDelegate delegate) {
        // The delegate is wrapped in an authenticator, and that authenticator, not the delegate,
        // is paired with the platform context.
        return new OfflineAuthentication(platformContext, new OfflineCredentialsAuthenticator(delegate));
    }

    private OfflineAuthentication createOfflineBrowserAuthentication(PlatformContext platformContext,
                                                                      OfflineBrowserAuthenticationDelegate delegate) {
        return new OfflineAuthentication(platformContext, new OfflineBrowserAuthenticator(delegate));
    }

    PMAuthenticationConfiguration defaultConfiguration() {
        try {
            // The checked URISyntaxException becomes an unchecked RuntimeException. Callers need
            // no try block, but a host that is unset or invalid fails at this call.
            return PMAuthenticationConfiguration.defaultConfiguration();
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("Host is not yet configured!  You must set a valid host before you can create a manager", e);
        }
    }

    /**
     * No delegate is involved. The host, token and type are passed on unchanged.
     */
    PMTokenAuthentication createTokenAuthentication(URI host, String token, String type) {
        return new PMTokenAuthentication(host, token, type);
    }


}
