package com.ge.dig.sws.grid.core;

interface LegacyAuthenticationTaskComplete {
    /**
     * The onComplete method handler
     * @param result result of the completion
     * @param error string containing error if <code>result</code> is not Success
     */
    void onComplete(CompletionResult result, String error);

    /**
     * Each result carries an HTTP-style status code. Several results share a code (403, 404, 500),
     * so the code alone cannot tell which result occurred.
     */
    enum CompletionResult {
        Success(200),
        InvalidState(400),
        ConfigurationError(500),
        ErrorDuringAuthentication(500),
        AuthenticationEndedUnauthenticated(403),
        AuthenticationCancelled(404),
        NoCachedUser(403),
        OfflineUnavailable(403),
        OfflineAuthenticationFailure(403),
        AuthenticationInProgress(302),
        AuthenticationNotInProgress(404),
        TokenOrCommandMismatch(404),
        LogoutFailure(403),
        SetupRequestedNotNeeded(302);

        private final int statusCode;

        CompletionResult(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
