/*
 * Lists the OAuth response types, each paired with the string that queryValue returns; both
 * strings equal their constant names.
 */
package com.ge.dig.sws.grid.core.authenticationInterface;

public  enum OAuthResponseType {
    code ("code"),
    token ("token");

    private final String responseTypeString;
    
    OAuthResponseType(String responseTypeString) {
        this.responseTypeString = responseTypeString;
    }

    public String queryValue() {
        return responseTypeString;
    }
}
