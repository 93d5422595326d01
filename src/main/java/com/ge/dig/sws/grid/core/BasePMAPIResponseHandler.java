/*
 * Both callbacks discard the response, so subclasses override only the callbacks they need and
 * inherit empty bodies for the rest.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.network.PMAPIResponseHandler;
import com.ge.dig.sws.grid.network.URLResponse;

/**
 * No-op base implementation of {@link PMAPIResponseHandler}.
 */
public class BasePMAPIResponseHandler implements PMAPIResponseHandler {

    @Override
    public void responseReturn(URLResponse response) { }

    @Override
    public void requestComplete(URLResponse response) { }
}
