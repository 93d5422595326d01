/*
 * Handles POST requests under /openurl by passing the body's url parameter to the platform's
 * custom scheme handler. If there is no handler, NotImplementedException is thrown. A URL that
 * cannot be parsed, or one the handler declines, gives InternalServerErrorException. Otherwise the
 * URI is opened and the request counts as complete when the method returns.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.exceptions.InternalServerErrorException;
import com.ge.dig.sws.grid.exceptions.NotImplementedException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.CustomSchemeHandler;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

@RequestMapping("/openurl")
public class OpenURLService {

	/**
	 * This field is set by dependency injection before openScheme is called.
	 */
	@Inject
	Platform platform;
	
	@RequestMapping(value = "*", method={RequestMethod.POST})
	@RequestCompleteOnReturn
	public void openScheme(@RequestParam(value="url", location = ParamLocation.BODY) String urlString) throws NotImplementedException, InternalServerErrorException {
		
		CustomSchemeHandler schemeHandler = platform.getCustomSchemeHandler();
		if( schemeHandler == null )
		{
			throw new NotImplementedException("The WindowView implementation does not implement a CustomSchemeHandler");
		}
		else
		{
			// A malformed URL is logged and comes back null, and the request is then rejected
			// without reaching canHandleURLScheme.
			URI uri = getUri(urlString);
			
			if( uri == null || !schemeHandler.canHandleURLScheme(uri))
			{
				throw new InternalServerErrorException();
			}
			
			schemeHandler.openURLScheme( uri );
		}
		
	}
	
	
	/**
	 * Parse errors are logged and turned into a null return instead of an exception, which leaves
	 * the rejection to openScheme.
	 */
	private URI getUri(String urlString)
	{
		URI uri = null;

		try
		{
			uri = new URI(urlString);
		} catch (URISyntaxException e)
		{
			IxnozoSDKLogger.error(this.getClass().getName(), "Could not create URI for scheme: " + urlString, e);
		}

		return uri;
	}
}
