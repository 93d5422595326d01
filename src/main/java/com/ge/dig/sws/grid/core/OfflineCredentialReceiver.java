/*
 * These are credential calls a native offline UI makes back into its authenticator, and each one
 * returns whether it succeeded.
 */
package com.ge.dig.sws.grid.core;

public interface OfflineCredentialReceiver 
{
	boolean verifyCredential(String credential);
	boolean changeCredential(String oldCredential, String newCredential);
	boolean createCredential(String credential);
}
