/*
 * Runs offline authentication through screens supplied by the delegate. The base class's setup,
 * authenticate and change steps each ask the delegate to show the matching UI. That UI sends the
 * entered credentials back through the OfflineCredentialReceiver methods, which pass straight to
 * the base class without any token check. On completion the delegate is told first, and the base
 * class's listeners after it.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;

public class OfflineCredentialsAuthenticator extends OfflineAuthenticator implements OfflineCredentialReceiver 
{
	private OfflineCredentialsAuthenticationDelegate delegate;
	
	public OfflineCredentialsAuthenticator(OfflineCredentialsAuthenticationDelegate delegate)
	{
		// A null delegate is rejected up front, so every later delegate call can assume it is set.
		if( delegate == null )
		{
			throw new NullPointerException("Delegate can not be null!");
		}
		
		this.delegate = delegate;
	}
	
	public OfflineCredentialsAuthenticationDelegate getDelegate()
	{
		return this.delegate;
	}

	@Override
	void setupCredential() 
	{
		delegate.showSetupUI(this);
	}

	@Override
	void authenticate() 
	{
		delegate.showAuthenticationUI(this);
	}

	@Override
	void changeCredential() 
	{
		delegate.showChangeCredentialsUI(this);
	}

	@Override
	void authenticationComplete(OfflineAuthenticationResponse response) 
	{
		delegate.authenticationComplete(this, response);
		super.notifyListeners(response);
		
	}

	@Override
	public boolean verifyCredential(String credential)
	{
		return super.receiveOfflineCredential(credential);
	}

	@Override
	public boolean changeCredential(String oldCredential, String newCredential)
	{
		return super.changeOfflineCredentialForLastUser(oldCredential, newCredential);
	}

	@Override
	public boolean createCredential(String credential)
	{
		return super.createOfflineCredentialForLastUser(credential);
	}

}
