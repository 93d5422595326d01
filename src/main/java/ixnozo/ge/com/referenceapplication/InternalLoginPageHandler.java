package ixnozo.ge.com.referenceapplication;

/**
 * Methods for loading and hiding the internal login page.
 */
public interface InternalLoginPageHandler {
    /**
     * isDeviceAuth is passed as given; this interface fixes no meaning for it.
     */
    void loadInternalLoginPage(String url, boolean isDeviceAuth);
    void hideInternalLoginPage();

}
