/*
 * Adapts HttpURLConnection so that a request goes to a ServiceRouter inside the process instead of
 * over the network. Headers and body are collected through the usual setRequestProperty and
 * getOutputStream calls. The first call to getInputStream, getResponseCode or getHeaderFields runs
 * doServiceRequest: it builds a URLRequest and a ServiceSession, passes them to the router and
 * blocks on a one-count latch until a session callback reports a response or completion. OPTIONS
 * requests are answered locally with CORS headers. The resulting URLResponse is shared by all
 * later getters, and the optional PMAPIResponseHandler receives the same callbacks.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.enums.HTTPHeader;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.PMAPIResponseDataHandler;
import com.ge.dig.sws.grid.network.PMAPIResponseHandler;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.network.URLRequest;
import com.ge.dig.sws.grid.network.URLResponse;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@SuppressWarnings("Guava")
class PMAPIURLConnection extends HttpURLConnection {
	private final ServiceRouter serviceRouter;
    private PMAPIResponseHandler responseHandler;
	private boolean connectionStarted = false;
    /**
     * Counted down by responseReturn, requestComplete or disconnect; with a count of one,
     * whichever comes first releases the thread waiting in doServiceRequest, and later countDown
     * calls have no effect.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    
    /**
     * Collects the request body the caller writes; its contents become the body string sent to the
     * router.
     */
    private final StringOutputStream outputStream = new StringOutputStream();
    private boolean outputStreamOpen = true;

	/**
	 * Holds the IOException or RuntimeException from the first doServiceRequest run, so every
	 * later call rethrows it instead of retrying; non-IO failures are rethrown wrapped in a new
	 * RuntimeException.
	 */
	private Exception rememberedException = null;
    /**
     * Starts as an empty response so getters have something to read before the router answers; it
     * is replaced by the session's response.
     */
    private URLResponse response = new URLResponse();
	/**
	 * Fallback map that getRequestProperties consults when the superclass holds no properties;
	 * each key keeps only its latest value.
	 */
	private Map<String, List<String>> requestProperties;
    
	public PMAPIURLConnection(URL u, ServiceRouter r, PMAPIResponseHandler handler) {
        super(u);
		serviceRouter = r;
        responseHandler = handler;
    }
    public PMAPIURLConnection(URL u, ServiceRouter r) {
    	this(u, r, null);
    }
    /**
     * Reads from the merged header map, so calling this triggers the request; it defaults to
     * text/plain when no Content-Type header is present.
     */
    @Override
    public String getContentType() {
        List<String> contentTypeHeaders = getHeaderFields().get(HTTPHeader.ContentType.getValue());
        if (contentTypeHeaders != null && contentTypeHeaders.size() > 0) {
            return contentTypeHeaders.get(0);
        }
        return "text/plain";
    }

    /**
     * Prefers the body parsed as JSON and falls back to the raw body whenever parsing throws.
     */
    @Override
    public Object getContent() throws IOException {
        super.getContent();
        try {
            return this.response.bodyAsJson();
        } catch (Exception e) {
            return this.response.body();
        }
    }

	/**
	 * Runs the request on first use, then exposes the body of whichever response is current.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
        doServiceRequest();
        return response.bodyInputStream();
    }
    /**
     * Being synchronized and guarded by connectionStarted, only the first caller sends the request
     * and waits; other threads block on the monitor until it finishes, then return at once or
     * rethrow the remembered failure.
     */
    private synchronized void doServiceRequest() throws IOException {
        if (rememberedException != null) {
            if (rememberedException instanceof IOException) {
                throw (IOException) rememberedException;
            } else {
                throw new RuntimeException(rememberedException);
            }
        }
        
        if (connectionStarted) {
            return;
        } else {
            connectionStarted = true;
        }
        
        try {
            // connect is overridden to do nothing, so this call sends nothing.
            connect();
            
            RequestMethod m = RequestMethod.fromString(getRequestMethod());
            // Preflight OPTIONS requests never reach the router and skip the latch, because
            // handleCORSRequest fills and closes the response synchronously.
            if (m == RequestMethod.OPTIONS) {
            	handleCORSRequest();
            } else {
                sendRequestToRouter();
                // Block until the router has delivered a response or the request completed.
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports the interruption as an
                    // InterruptedIOException, which is remembered like any IOException so later
                    // calls fail the same way.
                    Thread.currentThread().interrupt();
                    InterruptedIOException ie = new InterruptedIOException("Interrupted while waiting for the router response");
                    ie.initCause(e);
                    throw ie;
                }
            }
        } catch (IOException | RuntimeException e) {
            rememberedException = e;
            throw e;
        }
    }
    /**
     * Builds the router request from the URL, method, current headers and buffered body.
     * RequestMethod.valueOf throws IllegalArgumentException for a method name with no matching
     * constant, and doServiceRequest remembers that exception.
     */
    private void sendRequestToRouter() throws MalformedURLException {
        String method = getRequestMethod();

        String body = getRequestBody();
        URLRequest pmRequest = new URLRequest(getURL(), RequestMethod.valueOf(method), getRequestHeaders(), body);
        ServiceSession session = new ServiceSession(pmRequest, response, new PMAPIResponseDataHandler() {
            @Override
            public void dataReturn(byte[] data) {
                // Data chunks are forwarded only when the handler also implements the data-handler
                // interface.
                if (responseHandler != null && responseHandler instanceof PMAPIResponseDataHandler) {
                    PMAPIResponseDataHandler d = (PMAPIResponseDataHandler)responseHandler;
                    d.dataReturn(data);
                }
            }            	
            @Override
            public void responseReturn(URLResponse status) {
                if (responseHandler != null) {
                    responseHandler.responseReturn(status);
                }
                // The delivered response replaces the shared field before the latch is released,
                // so the waiting thread reads it.
                response = status;
                latch.countDown();
            }
            @Override
            public void requestComplete(URLResponse status) {
                // Releases the latch before notifying the handler, so the waiting caller proceeds
                // even if the handler is slow or throws.
                latch.countDown();
                if (responseHandler != null) {
                    responseHandler.requestComplete(status);
                }
            }
        });
        IxnozoSDKLogger.debug(this, "opening connection for request: " + session.request().url());
        try {
            serviceRouter.processRequest(session);
        } catch (Throwable e) {
            try {
                IxnozoSDKLogger.error(this, "Error sending request to router!", e);
                session.respondWithStatusCodeAndBody(500, e.getLocalizedMessage());
            } catch (Throwable e1) {
                response = session.response();
                throw e1;
            }
        }
        //setup a default response
        response = session.response();
    }
    /**
     * Answers a preflight locally: it adds the CORS headers except Access-Control-Expose-Headers,
     * closes the response, then fires responseReturn and requestComplete in that order.
     */
    private void handleCORSRequest() {
    	Map<String, List<String>> headers = CORSResponseHeaders();
    	headers.remove("Access-Control-Expose-Headers");
    	response.addHeaders(headers);
    	response.close();
    	if (responseHandler != null) {
    		responseHandler.responseReturn(response);
    		responseHandler.requestComplete(response);
    	}
    }
    
    URLResponse response() {
        return response;
    }
    private String getURLString() {
        return urlToString(getURL());
    }
    @SuppressWarnings("deprecation")
	private String urlToString(URL url) {
		if(url == null){
			return null;
		}
        String urlString = url.toString();
        try {
            urlString = URLDecoder.decode(urlString, "UTF-8");
        } catch (Exception e) {
            IxnozoSDKLogger.warning(this, "could not remove escape characters from the URL", e);
        }
        return urlString;
    }
    /**
     * Closes the response and the body buffer and counts the latch down, which releases a thread
     * blocked in doServiceRequest with the response as it stands.
     */
    @Override
    public void disconnect() {
        if (response != null) {
            response.close();
        }
        try {
            outputStreamOpen = false;
            outputStream.close();
        } catch (IOException e) {
        }
        latch.countDown();
    }
    public boolean isInputStreamOpen() {
        return response.isOpen();
    }
    public boolean isOutputStreamOpen() {
        return outputStreamOpen;
    }
	private Map<String, List<String>> getRequestHeaders() {
		return getRequestProperties();
	}
	/**
	 * Calls getInputStream only to run the request; -1 is returned only if response is null.
	 */
	@Override
	public int getResponseCode() throws IOException {
		getInputStream();
		return response != null ? response.statusCode() : -1;
	}
	/**
	 * Runs the request, logging an IOException rather than throwing it, then layers the headers:
	 * superclass fields, then response headers, then CORS headers for non-OPTIONS requests, with
	 * later puts overriding earlier keys. The result is read-only.
	 */
	@Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            doServiceRequest();
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "An IOException was received trying to execute the request to retrieve the response headers from the server", e);
        }
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>(super.getHeaderFields());
        headers.putAll(response.getHeaders());
        RequestMethod m = RequestMethod.fromString(getRequestMethod());
        if (m != RequestMethod.OPTIONS) {
        	headers.putAll(CORSResponseHeaders());
        }
        return Collections.unmodifiableMap(headers);
    }
	/**
	 * The origin is the request's Origin values, or * when absent. The header names come from
	 * Access-Control-Request-Headers for a preflight and from all request header keys otherwise,
	 * plus the response's header keys. A HashSet keeps each name once, in no fixed order.
	 */
	private Map<String, List<String>> CORSResponseHeaders() {
        List<String> origin = getRequestHeaders().get("Origin");
        if (origin == null) {
            origin = Collections.singletonList("*");
        }
        Set<String> headers = new HashSet<String>();
        RequestMethod m = RequestMethod.fromString(getRequestMethod());
        if (m == RequestMethod.OPTIONS) {
            List<String> hf = getRequestHeaders().get("Access-Control-Request-Headers");
            if (hf != null) {
                headers.addAll(hf);
            }
        } else {
            headers.addAll(getRequestHeaders().keySet());
        }
        headers.addAll(response.getHeaders().keySet());
        Map<String, List<String>> cors = new HashMap<String, List<String>>();
        cors.put("Access-Control-Allow-Origin", origin);
        cors.put("Access-Control-Allow-Credentials", Collections.singletonList("true"));
        cors.put("Access-Control-Allow-Methods", Collections.singletonList("GET,POST,HEAD,PUT,PATCH,DELETE"));
        cors.put("Access-Control-Allow-Headers", new ArrayList<String>(headers));
        cors.put("Access-Control-Expose-Headers", new ArrayList<String>(headers));
        return cors;
	}
    /**
     * Indexes into the merged map's insertion order (superclass, response, CORS); an n at or past
     * the size gives null.
     */
    @Override
    public String getHeaderFieldKey(int n) {
        Map<String, List<String>> headers = getHeaderFields();
        if (headers != null && headers.size() > n) {
            Object key = headers.keySet().toArray()[n];
            if (key instanceof String) {
                return (String)key;
            }
        }
        return null;
    }
	/**
	 * Writes to both the superclass store and the fallback map, so either one can answer
	 * getRequestProperties.
	 */
	@Override
	public void setRequestProperty(String key, String value) {
		super.setRequestProperty(key, value);
		setInternalRequestProperty(key, value);
	}
	/**
	 * Superclass properties win whenever they are non-empty; the fallback map is used only
	 * otherwise, and an empty map is returned rather than null.
	 */
	@Override
	public Map<String, List<String>> getRequestProperties() {
		Map<String, List<String>> superReqProps = super.getRequestProperties();
		if(superReqProps != null && !superReqProps.isEmpty()){
			return superReqProps;
		}else if(this.requestProperties != null ){
			return this.requestProperties;
		}else{
			return Collections.emptyMap();
		}
	}
	/**
	 * A superclass value wins; otherwise the fallback values for the key are joined with commas by
	 * ListUtil.
	 */
	@Override
	public String getRequestProperty(String key) {
		String parentReqProc = getParentRequestProperty(key);
		return (parentReqProc != null) ? parentReqProc : ListUtil.separateListByDelimiter(getRequestProperties().get(key),",");
	}
	String getParentRequestProperty(String key) {
		return super.getRequestProperty(key);
	}
	/**
	 * Appends in the superclass but replaces in the fallback map, so the fallback keeps only the
	 * last value added for a key.
	 */
	@Override
	public void addRequestProperty(String key, String value) {
		this.addParentRequestProperty(key, value);
        setInternalRequestProperty(key, value);		
	}
	void addParentRequestProperty(String key, String value) {
		super.addRequestProperty(key, value);
	}
	@Override
	public void connect() throws IOException {
		//We don't do anything here since we tell the system later when doing real request
	}
	@Override
	public boolean usingProxy() {
		return false;
	}
    /**
     * Rejects null keys; the map is created on first use and each key maps to a one-element list
     * holding its latest value.
     */
    private void setInternalRequestProperty(String key, String value) {
        Objects.requireNonNull(key, "The request property key can not be null");
        if (requestProperties == null) {
            requestProperties = new HashMap<String, List<String>>();
        }
        requestProperties.put(key, Collections.singletonList(value));
    }
    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }
    
    /**
     * Returns null for an empty buffer, so a request with nothing written carries no body rather
     * than an empty string.
     */
    private String getRequestBody() {
        String body = null;
        if (outputStream.length() != 0) {
            body = outputStream.getOutput();
        }
        return body;
    }
    
    ServiceRouter getServiceRouter() {
    	return serviceRouter;
    }
}
