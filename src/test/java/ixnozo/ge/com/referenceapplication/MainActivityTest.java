/*
 * Checks that launching the host without login gives the web view a service-router client and
 * leaves the mobile manager holding a service router.
 */
package ixnozo.ge.com.referenceapplication;

import com.ge.dig.sws.grid.core.MobileManager;
import com.ge.dig.sws.grid.core.ServiceRouterWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import host.Host;
import host.HostWebView;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void createsTheWebViewAndInitialisesTheSdk() throws Exception {
        Host host = Host.launch(System.out, null);
        // Extracting the Robolectric shadow as a HostWebView exposes the client that was set on
        // the web view.
        HostWebView webView = Shadow.extract(host.webView());
        assertTrue(webView.getWebViewClient() instanceof ServiceRouterWebViewClient);
        assertNotNull(MobileManager.instance().getServiceRouter());
    }
}
