/*
 * Runs offline authentication through a browser page. When the base class calls setupCredential,
 * authenticate or changeCredential, the code fetches the main app document, looks up the offline
 * app's id among its dependencies, downloads that app for the requested page and asks the delegate
 * to show the UI and load the resulting URL. Each URL built carries a fresh random token and the
 * encoded user name, and the page's later credential calls must present that token before they
 * reach the base class. Both database calls are turned into blocking waits of up to ten seconds,
 * and any failure along the way is reported through failAuthentication.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.SynchronousTaskObserver;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OfflineBrowserAuthenticator extends OfflineAuthenticator implements SecureOfflineCredentialReceiver
{
	/**
	 * Never null, because both constructors go through the one that rejects a null delegate.
	 */
	private OfflineBrowserAuthenticationDelegate delegate;
	/**
	 * Null until the first URL is built, so any credential call before then throws. Each new URL
	 * replaces the token, so only the most recently issued one is accepted.
	 */
	private String offlineAuthenticationToken;
	/**
	 * The three page names are passed to downloadApp to pick which page of the offline app is
	 * loaded.
	 */
	private static final String offlineSetup = "setup";
	private static final String offlineUpdate = "update";
	private static final String offlineAuthenticate = "authenticate";
	private DBServiceHelper dbServiceHelper;
	/**
	 * Set when showAuthenticationUI is first called and cleared by authenticationComplete, so the
	 * UI is shown once per flow while further pages only get loadURI.
	 */
	private boolean didAskToShowUI = false;
	
	public OfflineBrowserAuthenticator( OfflineBrowserAuthenticationDelegate delegate, DBServiceHelper dbServiceHelper )
{
		if( delegate == null )
		{
			throw new NullPointerException("Delegate can not be null!");
		}
		
		// dbServiceHelper is not null-checked; both database lookups call it.
		this.dbServiceHelper = dbServiceHelper;
		this.delegate = delegate;
	}
	
	public OfflineBrowserAuthenticator(OfflineBrowserAuthenticationDelegate delegate)
	{
		this( delegate, new DBServiceHelperImpl() );
	}
	
	public OfflineBrowserAuthenticationDelegate getDelegate()
	{
		return this.delegate;
	}
	
	// SecureOfflineCredentialReceiver
	
	@Override
	public boolean verifyCredential(String token, String credential) 
	{
		// A missing or stale token throws RuntimeException here, so the credential never reaches
		// the base class.
		validateTokenIfNotValidThrowException(token);
		return super.receiveOfflineCredential(credential); 
	}

	@Override
	public boolean changeCredential(String token, String oldCredential, String newCredential) 
	{
		validateTokenIfNotValidThrowException(token);
		return super.changeOfflineCredentialForLastUser(oldCredential, newCredential);
	}

	@Override
	public boolean createCredential(String token, String credential) 
	{
		validateTokenIfNotValidThrowException(token);
		return super.createOfflineCredentialForLastUser(credential);
	}
	
	// OfflineAuthenticator methods (not exposed in an interface)
	
	@Override
	void setupCredential() 
	{
		tellDelegateToLoadPageURI(offlineSetup);		
	}

	@Override
	void authenticate() 
	{
		tellDelegateToLoadPageURI(offlineAuthenticate);	
	}

	@Override
	void changeCredential() 
	{
		tellDelegateToLoadPageURI(offlineUpdate);	
	}

	@Override
	void authenticationComplete(OfflineAuthenticationResponse response) 
	{
		// This is cleared before the delegate and listeners are told, so a flow started from their
		// callbacks shows the UI again.
		didAskToShowUI = false;
		delegate.authenticationComplete(this, response);
		super.notifyListeners(response);
	}
	
	DBServiceHelper getDbServiceHelper()
	{
		return dbServiceHelper;
	}
	
	private void validateTokenIfNotValidThrowException(String token)
	{
		// While no token has been issued, every token is rejected, including null.
		if( offlineAuthenticationToken == null || !offlineAuthenticationToken.equals(token))
		{
			throw new RuntimeException("Token does not match the token given to the delegate" );
		}
	}

	private void tellDelegateToLoadPageURI(String page)
	{
		// This blocks for up to ten seconds while the main app document is fetched.
		SynchronousTaskObserver<Map<String,Object>> dbCallback = getMainAppDocumentTask();
		Map<String,Object> appDocument = dbCallback.getResult();
		
		// On a failed or empty fetch, nothing is loaded and the task's error message is reported
		// as a plain failure rather than a configuration error.
		if( dbCallback.isFailure() || appDocument == null)
		{
			super.failAuthentication(AuthenticationStatus.failure, dbCallback.getErrorMessage());
			return;
		}
		
		// The value under this key names the offline app's entry in the document's dependencies
		// map.
		String offlineKey = (String) appDocument.get(IxnozoMobileConfiguration.pmAppDocumentOfflineAppNameKey);
		
		if( offlineKey != null)
		{
			String username = super.getUsername();
			// This is null when the app id is missing, the download fails or the URI cannot be
			// built, and all three cases end as a configurationError.
			URI offlineURL = extractAppURL(page, appDocument, offlineKey, username);
			if( offlineURL != null)
			{
				askDelegateToLoadURI(offlineURL);
			} 
			else
			{
				String message = "Unable to authenticate offline: Offline authentication app could not be retrieved.";
				IxnozoSDKLogger.debug(this, message);
				super.failAuthentication(AuthenticationStatus.configurationError, message);
			}
		} 
		else
		{
			String message = "Unable to authenticate offline: Offline authentication not configured.";
			IxnozoSDKLogger.debug(this, message);
			super.failAuthentication(AuthenticationStatus.configurationError, message);
		}
	}
	
	private URI extractAppURL(String page, Map<String, Object> appDocument, String appKey, String username ) 
	{
		URI appURL = null;
		
		String offLineAppID = extractOfflineAppId(appDocument, appKey);
		appURL = getOfflineAppURL(dbServiceHelper, offLineAppID, page, username);
		
		return appURL;
	}
	
	private void askDelegateToLoadURI( URI url )
	{
		if( !didAskToShowUI )
		{
			didAskToShowUI = true;
			this.delegate.showAuthenticationUI(this);	
		}
		
		this.delegate.loadURI(this, url);
	}

	private URI createOfflineURI(String baseURLIn, String username) 
	{
		URI uri = null;
		
		// The token is replaced before the URI is parsed, so even a URL that fails to build
		// invalidates the previous token.
		offlineAuthenticationToken = UUID.randomUUID().toString();
		// For example, base "B" and user "a b" give "B?t=<token>&u=a+b", because URLEncoder writes
		// a space as a plus sign.
		String baseURLString = String.format("%s?%s=%s&%s=%s",baseURLIn,"t",offlineAuthenticationToken,"u",encodeQueryValue(username));
		
		try 
		{
			uri = new URI(baseURLString);
		} 
		catch (URISyntaxException e) 
		{
		    // The error is logged and null is returned, which the caller reports as a
		    // configurationError.
		    String errorString = "Could not create offline URI from url string: " + baseURLString;
		    IxnozoSDKLogger.debug(this, errorString, e);
		}
		
		return uri;
	}

	/**
	 * Null input gives null. UTF-8 is required on every Java platform, so the
	 * IllegalStateException wrap is not expected to fire.
	 */
	static String encodeQueryValue(String value)
	{
		if( value == null )
		{
			return null;
		}
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when appID is null, the app download fails or the URI cannot be built.
	 */
	private URI getOfflineAppURL(DBServiceHelper dbServiceHelper, String appID, String page, String username ) 
	{
		if( appID == null)
		{
			String message = "The offline app ID was not found!";
			IxnozoSDKLogger.error(this, message);
			return null;
		}
		
		URI appURI = null;
	
		SynchronousTaskObserver<Map<String,String>> callback = new SynchronousTaskObserver<Map<String,String>>();
		dbServiceHelper.downloadApp(appID, page, new DBDocumentCallback()
		{
			@Override
			public void documentResponse(boolean success, String url, JSONObject document, String errorMessage)
			{
				// Only the url is kept; the downloaded JSON document is ignored.
				Map<String,String> results = Collections.singletonMap("url", url);
				callback.taskComplete(success, results, errorMessage);
			}
		});		

		try 
		{
			callback.waitForResult(10, TimeUnit.SECONDS);
		} 
		catch (InterruptedException e)
		{
			//Do nothing, callback will contain failure states
		}
	
		Map<String,String> result = callback.getResult();
		// A successful response without a url is treated the same as a failed download.
		if( callback.isFailure() || result == null || result.get("url") == null )
		{
			IxnozoSDKLogger.error(this, "The offline app could not be downloaded: " + callback.getErrorMessage());
			return null;
		}
		appURI = createOfflineURI(result.get("url"), username);
		
		return appURI;
	}

	@SuppressWarnings("unchecked")
	private String extractOfflineAppId(Map<String, Object> mainAppDocument, String appName) 
	{
		// The expected shape maps each dependency name to a map holding its "id".
		Map<String,Map<String,String>> dependencies = (Map<String, Map<String, String>>) mainAppDocument.get(IxnozoMobileConfiguration.pmAppDocumentDependenciesKey);
		if( dependencies != null)
		{
			Map<String, String> offlineAppDependency = dependencies.get(appName);
			if( offlineAppDependency != null )
			{
				return offlineAppDependency.get("id");
			}
		}
		
		IxnozoSDKLogger.error(this, "Offline app id was not configured correctly in PM app document" );
		
		return null;
	}
	
	private SynchronousTaskObserver<Map<String,Object>> getMainAppDocumentTask() 
	{
		final SynchronousTaskObserver<Map<String,Object>> callback = new SynchronousTaskObserver<Map<String,Object>>();		
		dbServiceHelper.getPMAppDocument( new DBTaskCompleteMapCallback()
		{
			@Override
			public void onComplete(Boolean success, Map<String, Object> result, DBTaskFailure failure) 
			{
				// A failure is passed on as its toString text, and as null when there is none.
				Object errorMessage = failure==null?null:failure.toString();
				callback.taskComplete(success, result, (String)errorMessage);
			}
		});
		
		try
		{
			callback.waitForResult(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			//Do nothing, callback will contain failure states
		}
		
		// The observer itself is returned, so the caller reads both isFailure and getResult from
		// it.
		return callback;

	}
}
