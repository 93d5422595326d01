package com.ge.dig.sws.grid.core;

/**
 * Interface to receive and validate secure credentials
 *
 */
public interface SecureOfflineCredentialReceiver {
    /**
     * Create a credential entry for an authentication key.
     *
     * @param authKey authentication key
     * @param secret secret corresponding to the key
     * @return true if credential entry created
     */
    boolean createCredential(String authKey, String secret);
    /**
     * Change the credential for an authkey.
     *
     * @param authKey authentication key whose credentials to be changed
     * @param oldSecret secret to be replaced
     * @param newSecret secret to change to on success
     * @return true if the credential was changed
     */
    boolean changeCredential(String authKey, String oldSecret, String newSecret);
    /**
     * Verifies the credential for an authkey.
     *
     * @param authKey authentication key to verify credential for
     * @param secret secret to validate provided authKey against
     * @return true if the credential is valid
     */
    boolean verifyCredential(String authKey, String secret);

}
