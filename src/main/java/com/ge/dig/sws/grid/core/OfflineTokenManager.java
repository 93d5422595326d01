package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.util.PWDEncryption;

import java.io.File;

/**
 * Stores offline passwords in a local file and uses
 * PWDEncryption to store and verify those passwords.
 */
class OfflineTokenManager
{
	/**
	 * One file under the context's files directory holds the stored passwords, keyed by user name.
	 */
	static final String OFFLINE_AUTHENTICATION_FILE = "offline.properties";
	final PWDEncryption passwordManager;
	final CachedUserManager cachedUserManager;
	
	OfflineTokenManager(PlatformContext context)
	{
		this(new PWDEncryption( new File( context.getFilesDir(), OFFLINE_AUTHENTICATION_FILE )), new CachedUserManager(context));
	}
	
	OfflineTokenManager(PWDEncryption pmgr, CachedUserManager cachedUserManager)
	{
		this.passwordManager = pmgr;
		this.cachedUserManager = cachedUserManager;
	}

	/**
	* Indicates if the offline authentication system has been setup for the cached user.
	* @return true if the client is setup for offline authentication
	*/
	boolean isUserSetupForOffline()
	{
		String un = getUserName();
		// An empty name counts as not set up, the same as null.
		return un != null && !un.isEmpty() && hasStoredPassword(un);
	}
	
	/**
	* Delegates to the encryption library to store a password for the user name held
	* by the cached user manager.  Throws an {@code IllegalStateException}
	* if no user is cached or a password has already been stored for that user.
	*/
	boolean createOfflineToken(String password)
	{
		String userId = getUserName();
		if(userId == null || userId.isEmpty())
			throw new IllegalStateException("No user has been authenticated online.  Offline credentials can only be stored with the current user that has successfully authenticated online!");

		//An existing password must not be overwritten here.
		if( hasStoredPassword(userId))
		{
			throw new IllegalStateException("An offline password for the given user has already been created.  Please use update password to change the password.");
		}
		
		return passwordManager.storePassword(userId, password);
	}
	
	/**
	* Delegates to the encryption library to update the password for the user name held
	* by the cached user manager.  
	*/
	boolean changeOfflineToken(String oldToken, String newToken)
	{
		// Unlike createOfflineToken, a missing user throws NullPointerException here rather than
		// IllegalStateException.
		String userId = getUserName();
		if( userId == null || userId.isEmpty() )
			throw new NullPointerException("No user has been logged in online");
		
		// updatePassword takes the new token before the old one.
		return passwordManager.updatePassword( userId, newToken, oldToken );
	}

	/**
	* Removes the cached user session and then delegates to the encryption library to remove
	* that user's stored password.  Throws if the cached user could not be cleared.
	* @see #deleteCachedUser()
	*/
	boolean resetOfflineCredentials()
	{
		String userId = getUserName();
		if( userId == null || userId.isEmpty() )
			throw new NullPointerException("No user has been logged in online");

		// The cached session is cleared first. If that fails, the password is kept and an
		// exception is thrown. If the password delete fails after that, the session is already
		// gone and false is returned.
		boolean result = deleteCachedUser();
		
		if( result )
		{
			result = passwordManager.deletePassword(userId);
		}
		else
		{
			throw new RuntimeException("could not clear the last user to successfully login online!  Aborting offline password reset.");
		}
		
		return result;
	}

	/**
	* Delegates to the encryption library to validate a password for the cached user.
	*/
	boolean validateOfflineToken(String token)
	{
		// The cached name is passed as is, including null.
		return passwordManager.validatePassword( getUserName(), token );
	}

	/**
	* Gets the user name held by the cached user manager.
	*/
	String getUserName()
	{
		return cachedUserManager.getUserName();
	}

	/**
	* Delegates to the encryption library to validate a password for the given user id.
	*/
	boolean validateOfflineToken(String userId, String token)
	{
		return passwordManager.validatePassword( userId, token );
	}

	/**
	* Checks the encryption library to see if
	* an
	* offline password has been stored for the given user id.
	*/
	boolean hasStoredPassword(String userId)
	{
		// A null id returns false without querying. An empty id is passed through.
		return userId != null && passwordManager.contains(userId);
	}

	/**
	* Deletes the current user session from cache.
	*/
	private boolean deleteCachedUser()
	{
		return cachedUserManager.removeStoredUserSessionFromCache();
	}
}
