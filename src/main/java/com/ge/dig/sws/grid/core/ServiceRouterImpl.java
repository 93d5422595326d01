/*
 * Routes an incoming ServiceSession to a method on a registered service class by matching the
 * request path and HTTP verb against @RequestMapping values, then calls that method reflectively
 * with arguments taken from the request. Classes are registered under their class-level mapping
 * path in a case-insensitive map. processRequest finds the class whose path is the shortest
 * registered prefix of the request path, scores each annotated public method against the rest of
 * the path, binds {name} and * segments, and invokes the winner on an instance from
 * serviceFactory. Routing and service failures surface as ServiceRequestException subclasses,
 * which processRequest turns into a status-code response.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.exceptions.BadRequestException;
import com.ge.dig.sws.grid.exceptions.ForbiddenException;
import com.ge.dig.sws.grid.exceptions.InternalServerErrorException;
import com.ge.dig.sws.grid.exceptions.MethodNotAllowedException;
import com.ge.dig.sws.grid.exceptions.NotFoundException;
import com.ge.dig.sws.grid.exceptions.ServiceRequestException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.network.URLQueryParser;
import com.ge.dig.sws.grid.network.URLRequest;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;

@Singleton
class ServiceRouterImpl implements ServiceRouter {
    /**
     * Keyed by the class-level mapping path after formatServiceURI and compared ignoring case, so
     * "/Devices/" and "devices" share one entry; a later registration under the same path replaces
     * the earlier class.
     */
    private Map<String, Class> registeredServiceMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean secureModeFlag;

    /**
     * The initializer applies only when the class is built with new; the Dagger inject adapter
     * overwrites this field with the ServiceFactory binding in injectMembers.
     */
    @Inject
    ServiceFactory serviceFactory = new ServiceFactory();

	@Override
    public void setSecureMode(boolean secureModeFlag) {
		this.secureModeFlag = secureModeFlag;
	}
	
    @Override
    public void registerService(Class serviceClass) {
        if (serviceClass.isAnnotationPresent(RequestMapping.class)) {
            RequestMapping requestMapping = (RequestMapping)serviceClass.getAnnotation(RequestMapping.class);
            if (requestMapping != null) {
                String formattedServiceURI = formatServiceURI(requestMapping.value());
                registeredServiceMap.put(formattedServiceURI, serviceClass);
            }
        }
    }

    /**
     * Removes whatever class is stored under this class's formatted mapping path, even a different
     * class registered later under the same path.
     */
    @Override
    public void unregisterService(Class serviceClass) {
        if (serviceClass.isAnnotationPresent(RequestMapping.class)) {
            RequestMapping requestMapping = (RequestMapping)serviceClass.getAnnotation(RequestMapping.class);
            if (requestMapping != null) {
                String formattedServiceURI = formatServiceURI(requestMapping.value());
                registeredServiceMap.remove(formattedServiceURI);
            }
        }
    }

    @Override
    public void unregisterAllServices() {
        registeredServiceMap.clear();
    }

    /**
     * Checks the map's values, so the test is by class rather than path, and it scans every entry.
     */
    @Override
    public boolean serviceIsRegistered(Class serviceClass) {
        return registeredServiceMap.containsValue(serviceClass);
    }

    @Override
    public int serviceCount() {
        return registeredServiceMap.size();
    }

    /**
     * Any ServiceRequestException from routing or from the service becomes a response with that
     * exception's status code and localized message; other throwables are not caught here and
     * propagate after the trace log in the finally block.
     */
    @Override
    public void processRequest(ServiceSession serviceSession) {
        try {
            processPMAPIRequest(serviceSession);
        } catch (ServiceRequestException e) {
            // this is an error correctly thrown by the system respond with the information that has been provided
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// The stack trace is rendered into a string so it reaches the debug log in one call;
        	// the flush is needed because PrintWriter buffers, and baos would otherwise be empty
        	// or partial.
        	PrintWriter printWriter = new PrintWriter(baos);
        	e.printStackTrace(printWriter);
        	printWriter.flush();
        	IxnozoSDKLogger.debug(this, baos.toString()); // debug log to help finding the error trace
            serviceSession.respondWithStatusCodeAndBody(e.statusCode(), e.getLocalizedMessage());
        } finally {
        	// response() is checked for null before its status code is read.
        	String statusCode = (serviceSession.response() != null) ? " service response code:" + serviceSession.response().statusCode() : null;
            IxnozoSDKLogger.trace(this, "finished processing request for url: " + serviceSession.request().url() + ", method: " + serviceSession.request().method() + statusCode);
        }
    }

	@Override
	public boolean isInSecureMode() {
		return secureModeFlag;
	}


	@Override
    public void addServiceProvider(ServiceProvider serviceProviderInstance) {
        this.serviceFactory.addServiceProvider(serviceProviderInstance);
    }

    /**
     * Resolves and invokes the target method, throwing rather than responding: a null session
     * gives BadRequestException, no registered class prefix gives NotFoundException, and failures
     * while invoking are normalized to a ServiceRequestException.
     */
    void processPMAPIRequest(ServiceSession serviceSession) throws ServiceRequestException {
	    if (serviceSession == null) {
	        IxnozoSDKLogger.error(this, "ServiceSession given as null, ServiceSession can never be null!");
	        throw new BadRequestException();
        }

	    URLRequest request = serviceSession.request();
        if (request != null) {
            IxnozoSDKLogger.trace(this, "Processing request for url: " + request.url() + ", method: " + request.method());
        }

        // Null only when no registered class matches a prefix of the path; other lookup failures
        // arrive as BadRequest, Forbidden or MethodNotAllowed exceptions.
        MethodDescriptor methodDescriptor = extractMethodDescriptorFromRequest(request);
        IxnozoSDKLogger.trace(this, "found methodDescriptor: " + methodDescriptor);
        if (methodDescriptor == null) {
            throw new NotFoundException();
        }

        // pass our encapsulated request to the method
        try {
            invokeMethod(methodDescriptor, serviceSession);
        } catch(InvocationTargetException invocationTargetException) {
            // Reflection wraps whatever the service method threw; a ServiceRequestException from
            // the service is rethrown unwrapped so its own status code reaches the response.
            Throwable targetException = invocationTargetException.getTargetException();
            if (targetException instanceof ServiceRequestException) {
                throw (ServiceRequestException)targetException;
            } else {
                // getTargetException can be null, in which case the wrapper's own stack trace is
                // used for the log and for the new exception.
                Throwable exception = targetException != null ? targetException : invocationTargetException;
                String className = this.getClass().getName();
                String message = "got an exception try to invoke service";
                IxnozoSDKLogger.error(className, message + ".  Exception is: " + invocationTargetException.getLocalizedMessage() + " stack trace: " + Arrays.asList(exception.getStackTrace()));
                // Any other service failure becomes InternalServerErrorException carrying the
                // original stack trace, so debug logs point into the service method rather than
                // this router.
                InternalServerErrorException serverErrorException = new InternalServerErrorException(targetException);
                serverErrorException.setStackTrace(exception.getStackTrace());
                throw serverErrorException;
            }
        } catch(ServiceRequestException serviceRequestException) {
            // Without this clause the generic catch below would wrap ServiceRequestExceptions
            // raised by invokeMethod itself, such as the one for a missing request or a failed
            // required parameter, into InternalServerErrorException.
            throw serviceRequestException;
        } catch(Exception exception) {
            // Covers IllegalAccessException, IllegalArgumentException from an argument list that
            // does not fit the method, and runtime exceptions raised while building arguments or
            // creating the service.
            InternalServerErrorException serverErrorException = new InternalServerErrorException(exception);
            serverErrorException.setStackTrace(exception.getStackTrace());
            throw serverErrorException;
        }
    }

    /**
     * Validates the request, locates the service class by path prefix, applies the secure-mode
     * check, then delegates method selection.
     */
    private MethodDescriptor extractMethodDescriptorFromRequest(URLRequest request) throws BadRequestException, MethodNotAllowedException, ForbiddenException, NotFoundException {
        if (request == null || request.url() == null || request.method() == null) {
            throw new BadRequestException();
        }

        // setup to process the service
        String uri = formatServiceURI(request.url().getPath());
        // The formatted path has no leading slash, so component 0 is the first real segment, e.g.
        // "/devices/42/status/" becomes [devices, 42, status]; an empty path gives a single empty
        // component.
        String[] serviceArguments = uri.split("/");
        List<String> requestComponents = Arrays.asList(serviceArguments);

        // locate the class registered for the given URI
        Class serviceClass = findServiceProtocolClass(requestComponents);
        if (serviceClass == null) {
            return null;
        }
        
        // Check if service is able to run in secure mode
        RequestMapping annotation = (RequestMapping)serviceClass.getAnnotation(RequestMapping.class);
        // annotation is non-null here because registerService only stores classes carrying
        // @RequestMapping.
        if (secureModeFlag && !annotation.whitelisted()) {
        	IxnozoSDKLogger.error(this, "Requested service not allowed in secure mode!");
        	throw new ForbiddenException("Requested service not allowed in secure mode!");
        }

        return findMethodForServiceRequest(serviceClass, requestComponents, request.method());
    }

    /**
     * Throws BadRequestException when no annotated method both matches the path and allows the
     * verb, unless findBestPotentialMatch already threw MethodNotAllowedException for a path match
     * with the wrong verb.
     */
    private MethodDescriptor findMethodForServiceRequest(Class serviceClass, List<String> requestComponents, RequestMethod httpMethod) throws NotFoundException, MethodNotAllowedException, BadRequestException {
        // find the mapping that corresponds to the universalName and the method signature
        String serviceMappingName = getServiceMappingName(requestComponents, serviceClass);
        // serviceMappingName is the request path without its first segment, the part each
        // method-level mapping is matched against; getMethods returns only public methods,
        // inherited ones included, so non-public handlers are never considered.
        MethodDescriptor methodDescriptor = findBestPotentialMatch(serviceClass, requestComponents, httpMethod, serviceMappingName, serviceClass.getMethods());
        if (methodDescriptor == null) {
        	throw new BadRequestException();
        }

        return methodDescriptor;
    }

    private MethodDescriptor findBestPotentialMatch(Class serviceClass, List<String> requestComponents, RequestMethod httpMethod, String serviceMappingName, Method[] serviceMethods) throws MethodNotAllowedException {
        MethodDescriptor bestMethodDescriptor = null;
        // Starting at -1 lets the first qualifying method pass the >= test even with zero literal
        // matches.
        int bestNumberOfMatches = -1;
        // Ends true only if some method matched the path with a disallowed verb and no method with
        // an allowed verb was chosen: it is set only while nothing is chosen and cleared on every
        // choice.
        boolean foundMethodWithSimilarURI = false;
        for (Method serviceMethod : serviceMethods) {
            RequestMapping requestMapping = serviceMethod.getAnnotation(RequestMapping.class);
            if (requestMapping != null) {
                String uri = formatServiceURI(requestMapping.value());
                List<RequestMethod> allowedMethods = Arrays.asList(requestMapping.method());

                List<String> serviceComponents = Arrays.asList(uri.split("/"));
                int numberOfMatches = getTotalMatchingComponents(requestComponents, serviceComponents);
                ServiceDescriptor serviceDescriptor = processMapping(serviceMappingName, uri, serviceClass);

                // Only templates the request fully satisfies pass; literal templates compare with
                // case-sensitive equals, unlike the case-insensitive class lookup.
                if (uri.equals(serviceDescriptor.serviceURI) && (numberOfMatches >= bestNumberOfMatches)) {
                    boolean newMatchHasMoreWeight = bestMethodDescriptor == null || newMatchHasMoreWeight(uri, bestMethodDescriptor.serviceDescriptor.serviceURI);
                    if (numberOfMatches > bestNumberOfMatches || newMatchHasMoreWeight) {
                        // The verb is checked only after the path and score tests, so a wrong-verb
                        // match can flag 405 but never displaces a chosen method.
                        if (allowedMethods.contains(httpMethod)) {
                            bestMethodDescriptor = new MethodDescriptor(serviceMethod, serviceDescriptor);
                            foundMethodWithSimilarURI = false;
                            bestNumberOfMatches = numberOfMatches; // update

                            // we can't do better than an exact match, just return this method
                            if (uri.length() == 0 && serviceDescriptor.serviceURI.length() == 0) {
                                break;
                            }
                        } else if (bestMethodDescriptor == null) {
                            // we found a server end point that matches the given URI but uses a different
                            // method.  From the API docs on 405 see:
                            // The method specified in the Request-Line is not allowed
                            // for the resource identified by the Request-URI.
                            foundMethodWithSimilarURI = true;
                        }
                    }
                }
            }
        }

        // Turns a verb mismatch into MethodNotAllowedException instead of the null that leads to
        // BadRequestException.
        if (foundMethodWithSimilarURI) {
            throw new MethodNotAllowedException();  
        }

        return bestMethodDescriptor;
    }

    // currently the case at is wildcards are weaker than ones with path variables, this needs to be reviewed
    private boolean newMatchHasMoreWeight(String potentialServiceUri, String currentBestServiceUri) {
        return !potentialServiceUri.endsWith("*") || (potentialServiceUri.endsWith("*") && !currentBestServiceUri.endsWith("}"));
    }

    /**
     * Counts template segments found at the same position in the request, offset by one because
     * request component 0 is the class segment; indexOf finds only the first occurrence, so a
     * repeated segment counts once. Example: request [devices, abc, status] scores 2 against
     * "abc/status" and 1 against "{id}/status", since only status sits at index 2.
     */
    private int getTotalMatchingComponents(List<String> requestComponents, List<String> serviceComponents) {
        int index = 0;
        int total = 0;
        while (index < serviceComponents.size()) {
            String serviceComponent = serviceComponents.get(index);
            int componentIndex = requestComponents.indexOf(serviceComponent);
            if (componentIndex == ++index) {
                total++;
            }
        }

        return total;
    }

    // recurse through the URI to look for variable parents
    private ServiceDescriptor processURI(ServiceDescriptor serviceDescriptor, String serviceURI, int startPosition) {
        String remainingURI = serviceURI.substring(startPosition, serviceURI.length());
        if (remainingURI.contains("{")) {
            ServiceDescriptor extractedServiceDescriptor = extractDescriptorWithPathVariable(serviceDescriptor, serviceURI, startPosition);
            if (extractedServiceDescriptor != null) {
                return extractedServiceDescriptor;
            }
        } else if (remainingURI.endsWith("*")) {
            // The boolean result is not needed: success shows up as serviceURI being set to the
            // template.
            extractWildCardDescriptor(serviceDescriptor, serviceURI);
        }

        return serviceDescriptor;
    }

    private boolean extractWildCardDescriptor(ServiceDescriptor serviceDescriptor, String serviceURI) {
        // we really don't have a path variable, look to compare the string up to the *
        boolean matchFound = false;
        int position = serviceURI.indexOf("*");
        if (position > -1) {
            String substring = serviceURI.substring(0, position);
            if (serviceDescriptor.serviceURI.startsWith(substring)) {
                matchFound = true;
                serviceDescriptor.serviceURI = serviceURI;
            }
        }

        return matchFound;
    }

    /**
     * Binds the first brace segment at or after startPosition. The template text before the brace
     * must prefix the request name; the request segment at that offset, up to its next slash, is
     * recorded and replaced by the template's variable token, e.g. template "abc/{id}/status" and
     * name "abc/42/status" give value "42" and rewritten name "abc/{id}/status". Returns null when
     * the prefix differs or no branch applies.
     */
    private ServiceDescriptor extractDescriptorWithPathVariable(ServiceDescriptor serviceDescriptor, String serviceURI, int startPosition) {
        // extract the first variable out of the URI and compare it to the possible path variable
        int leftMustachePosition = serviceURI.indexOf("{", startPosition);
        String substring = serviceURI.substring(0, leftMustachePosition);
        if (serviceDescriptor.serviceURI.startsWith(substring)) {
            int slashPosition = serviceURI.indexOf("/", leftMustachePosition);
            if (slashPosition == -1) {
                slashPosition = serviceURI.length();
            }
            String userVariableName = serviceURI.substring(leftMustachePosition, slashPosition);

            // get variable name and replace it to see if we have the same value
            int closingPosition = serviceDescriptor.serviceURI.indexOf("/", leftMustachePosition);
            if (closingPosition == -1) {
                closingPosition = serviceDescriptor.serviceURI.length();
            }

            String remainingLiteralIdentifier = serviceURI.substring(slashPosition, serviceURI.length());
            String replaceWithDevicePathVariable = serviceDescriptor.serviceURI.substring(leftMustachePosition, closingPosition);
            // the path value comes from the request and is matched literally
            String replacedURI = serviceDescriptor.serviceURI.substring(0, leftMustachePosition) + userVariableName + serviceDescriptor.serviceURI.substring(closingPosition);

            // Full match: all remaining literal text agreed after substitution.
            if(serviceURI.equals(replacedURI)) {
                // set the new URI and return
                serviceDescriptor.pathValues.add(replaceWithDevicePathVariable);
                serviceDescriptor.serviceURI = replacedURI;
                return serviceDescriptor;
            } else if (remainingLiteralIdentifier.contains("{")) {
                // we need to recurse and process more variables
                serviceDescriptor.pathValues.add(replaceWithDevicePathVariable);
                serviceDescriptor.serviceURI = replacedURI;
                // Continues from the slash after this variable; since the name now holds the same
                // token, positions before slashPosition agree in both strings. Example:
                // "a/{x}/b/{y}" against "a/1/b/2" binds 1 here and 2 in the recursive call.
                return processURI(serviceDescriptor, serviceURI, slashPosition);
            } else if (remainingLiteralIdentifier.endsWith("*")) {
                // we shorten to be the requested path
                serviceDescriptor.pathValues.add(replaceWithDevicePathVariable);
                // serviceURI is set to the template itself, so the method qualifies with only this
                // variable recorded.
                serviceDescriptor.serviceURI = serviceURI;
                return serviceDescriptor;
            } else if ("{*}".equals(userVariableName)) {
                // special case where using a wildcard as a path variable
                String substringVariable = serviceDescriptor.serviceURI.substring(leftMustachePosition);
                // Example: template "files/{*}" with name "files/a/b/c" records "a/b/c", the whole
                // rest of the name including slashes; extractPathVariable may later append the
                // query to it.
                serviceDescriptor.pathValues.add(substringVariable);
                serviceDescriptor.serviceURI = serviceURI;
                return serviceDescriptor;
            } else {
                // this has failed.
                return null;
            }
        }

        // Reached when the request name does not start with the template text before the brace.
        return null;
    }

    /**
     * A fresh descriptor per candidate method keeps one method's bindings and rewrites from
     * leaking into the next.
     */
    private ServiceDescriptor processMapping(String serviceMappingName, String serviceURI, Class serviceClass) {
        ServiceDescriptor serviceDescriptor = new ServiceDescriptor(serviceMappingName, serviceClass);
        return processURI(serviceDescriptor, serviceURI, 0);
    }

    /**
     * Mutable match state: serviceURI is rewritten toward the method template as variables bind,
     * and pathValues holds bound values in template order, consumed first-in first-out by
     * extractPathVariable.
     */
    private class ServiceDescriptor {
        String serviceURI;
        Class serviceClass;
        List<String> pathValues = new ArrayList<>();

        ServiceDescriptor(String serviceURI, Class serviceClass) {
            this.serviceURI = serviceURI;
            this.serviceClass = serviceClass;
        }
    }

    /**
     * Pairs the chosen method with its bound descriptor for invokeMethod.
     */
    private class MethodDescriptor {
        public Method method;
        ServiceDescriptor serviceDescriptor;

        MethodDescriptor(Method method, ServiceDescriptor serviceDescriptor) {
            this.method = method;
            this.serviceDescriptor = serviceDescriptor;
        }
    }

    private void invokeMethod(MethodDescriptor methodDescriptor, ServiceSession serviceSession) throws InvocationTargetException, IllegalAccessException, ServiceRequestException {
        Method method = methodDescriptor.method;
        List<String> pathValues = methodDescriptor.serviceDescriptor.pathValues;

        Class[] parameterTypes = method.getParameterTypes();
        List<Object> callList = new ArrayList<>(parameterTypes.length); // the list of arguments we will pass into the call
        URLRequest request = serviceSession.request();
        if (request == null) {
            throw new InternalServerErrorException();
        }

        addAnnotationParametersToCallList(method, callList, pathValues, request);
        // Annotated parameters are appended in declaration order first; the session is then
        // inserted at its parameter index, shifting later arguments right, so this order of calls
        // is required.
        addPMAPIToMethodParametersIfNeeded(serviceSession, parameterTypes, callList);

        Object serviceInstance = serviceFactory.createServiceForClass(methodDescriptor.serviceDescriptor.serviceClass);
        IxnozoSDKLogger.trace(this, "Loaded Service: " + serviceInstance);
        IxnozoSDKLogger.trace(this, "Invoking Service: " + serviceInstance + " with arguments: " + Arrays.asList(callList.toArray()));
        // If the list does not line up with the parameters, invoke throws
        // IllegalArgumentException, which processPMAPIRequest reports as
        // InternalServerErrorException; anything the service throws arrives wrapped in
        // InvocationTargetException.
        method.invoke(serviceInstance, callList.toArray());
        IxnozoSDKLogger.trace(this, "Returned from service: " + serviceInstance + " invocation");

        RequestCompleteOnReturn annotation = method.getAnnotation(RequestCompleteOnReturn.class);
        if (annotation != null) {
            serviceSession.respondAndCompleteSession();
            IxnozoSDKLogger.trace(this, "Set session complete");
        }
    }

    /**
     * Only the first ServiceSession-typed parameter receives the session. Example: for (String id,
     * ServiceSession s, String q) the list [id, q] becomes [id, session, q]; add(i, ...) throws
     * IndexOutOfBoundsException if i exceeds the list size.
     */
    private void addPMAPIToMethodParametersIfNeeded(ServiceSession session, Class[] parameterTypes, List<Object> callList) {
        for (int i=0; i < parameterTypes.length; i++) {
            Class parameterType = parameterTypes[i];
            if (parameterType == ServiceSession.class) {
                // we are asking for the ServiceSession object be put in the argument list at this index
                callList.add(i, session);
                break;
            }
        }
    }

    private void addAnnotationParametersToCallList(Method method, List<Object> callList, List<String> pathValues, URLRequest request) throws BadRequestException {
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();

        for (Annotation[] annotations : parameterAnnotations) {
            if (annotations.length > 0) {
                Annotation annotation = annotations[0]; // method paramter annotations
                if (annotation instanceof RequestParam) {
                    RequestParam requestParam = (RequestParam) annotation;
                    Object value = extractParameterValueFromRequest(requestParam, request);
                    if (value == null && requestParam.required()) {
                        throw new BadRequestException();
                    }

                    IxnozoSDKLogger.trace(this, "adding request param: " + value + " to request: " + request);
                    callList.add(value);
                } else if (annotation instanceof PathVariable) {
                    // we are asking for a path variable to be passed into the argument list
                    if (pathValues.size() > 0) {
                        // Added only while bound values remain; once pathValues is empty, further
                        // @PathVariable parameters add no argument.
                        String value = extractPathVariable(pathValues, request);
                        IxnozoSDKLogger.trace(this, "adding path variable: " + value + " to request: " + request);
                        callList.add(value); // we always process values on a FIFO base 
                    }
                }
            }
        }
    }

    /**
     * Takes the next bound value. If it contains a slash, as values bound by {*} can, and the URL
     * has a non-empty query, the query is re-attached: "a/b" with query "x=1" becomes "a/b?x=1".
     */
    private String extractPathVariable(List<String> pathValues, URLRequest request) {
        String pathVariable = pathValues.remove(0);
        URL url = request.url();
        if (pathVariable != null && pathVariable.contains("/") && url != null) {
            String query = url.getQuery();
            if (query != null && query.length() > 0) {
                // when we are using query parameters we need to rebuild a portion of the request to hand off
                // to the user side of the service
                StringBuilder builder = new StringBuilder();
                builder.append(pathVariable).append("?");
                builder.append(url.getQuery());
                pathVariable = builder.toString();
            }
        }
        return pathVariable;
    }

    /**
     * Searches body, then headers, then query, skipping locations the annotation does not list;
     * the first non-null value wins, so a body value hides a header or query value with the same
     * name.
     */
    private Object extractParameterValueFromRequest(RequestParam requestParam, URLRequest request) {
        String requestParameterName = requestParam.value();
        List<ParamLocation> paramLocations = Arrays.asList(requestParam.location());

        Object parameterValue;
        parameterValue = extractRequestParameterFromBody(requestParameterName, request, paramLocations);
        if (parameterValue != null) {
            return parameterValue;
        }

        parameterValue = extractRequestParameterFromHeaders(requestParameterName, request, paramLocations);
        if (parameterValue != null) {
            return parameterValue;
        }

        parameterValue = extractRequestParameterFromQuery(requestParameterName, request, paramLocations);
        return parameterValue;
    }

    /**
     * A JSONException from reading the body or the key becomes null so the search moves on to
     * headers.
     */
    private Object extractRequestParameterFromBody(String paramName, URLRequest request, List<ParamLocation> paramLocations) {
        if (!paramLocations.contains(ParamLocation.BODY)) {
            return null;
        }
        
        try {
            return request.bodyAsJsonObject().get(paramName);
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Multiple values are joined with commas, e.g. [gzip, br] becomes "gzip,br"; a null list stays
     * null, while an empty list yields the empty string, which ends the search before the query is
     * checked.
     */
    private Object extractRequestParameterFromHeaders(String headerName, URLRequest request, List<ParamLocation> paramLocations) {
        if (!paramLocations.contains(ParamLocation.HEADER)) {
            return null;
        }

        List<String> headerValues = request.headerValue(headerName);
        Object parameterValue = headerValues;
        if (parameterValue != null) {
            StringBuilder headerValuesBuilder = new StringBuilder();
            for (int i=0; i<headerValues.size(); i++) {
                if (i != 0) {
                    headerValuesBuilder.append(",");
                }
                String value = headerValues.get(i);
                headerValuesBuilder.append(value);
            }

            parameterValue = headerValuesBuilder.toString();
        }

        return parameterValue;
    }

    /**
     * A URISyntaxException from the parser leaves the value null, the same result as a missing
     * parameter.
     */
    private Object extractRequestParameterFromQuery(String queryParameterName, URLRequest request, List<ParamLocation> paramLocations) {
        if (!paramLocations.contains(ParamLocation.QUERY)) {
            return null;
        }
        
        URLQueryParser queryParser;
        Object parameterValue = null;

        try {
            queryParser = new URLQueryParser(request.url());
            parameterValue = queryParser.getValueForParameter(queryParameterName);
        } catch (URISyntaxException e) {
            // not 100% sure we should catch these here.
        }

        return parameterValue;
    }

    /**
     * Joins every request component after the first with slashes, dropping only component 0
     * whatever path the class is registered under; e.g. [devices, 42, status] gives "42/status",
     * and a single component gives the empty string.
     */
    private String getServiceMappingName(List<String> requestComponents, Class serviceClass) {
        RequestMapping requestMapping = (RequestMapping)serviceClass.getAnnotation(RequestMapping.class);
        if (requestMapping != null) {
            formatServiceURI(requestMapping.value());
        }

        StringBuilder pathStringBuilder = new StringBuilder();
        List<String> valuesToProcess = requestComponents.subList(1, requestComponents.size());
        for (String requestComponent : valuesToProcess) {
            pathStringBuilder.append(requestComponent).append("/");
        }

        // Drops the trailing slash added by the loop; endIndex is 0 when nothing was appended.
        int endIndex = pathStringBuilder.length() > 0 ? pathStringBuilder.length() - 1 : 0;
        return pathStringBuilder.substring(0, endIndex);
    }

    /**
     * Tries growing prefixes of the path, "devices", then "devices/42" and so on, and returns the
     * first registered one, so the shortest registered prefix wins; lookups ignore case through
     * the registry's comparator.
     */
    private Class findServiceProtocolClass(List<String> requestComponents) {
        StringBuilder resourceKeyBuilder = new StringBuilder("");
        Class serviceClass = null;

        for (String requestComponent : requestComponents) {
            resourceKeyBuilder.append(requestComponent);
            serviceClass = registeredServiceMap.get(resourceKeyBuilder.toString());
            if (serviceClass != null) {
                break;
            }
            resourceKeyBuilder.append("/");
        }

        return serviceClass;
    }

    /**
     * Removes at most one leading and one trailing slash, e.g. "/devices/" becomes "devices" and
     * "//x" becomes "/x"; the argument must be non-null.
     */
    private String formatServiceURI(String serviceURI) {
        if (serviceURI.startsWith("/")) {
            serviceURI = serviceURI.substring(1);
        }

        return stripTrailingSlash(serviceURI);
    }

    private String stripTrailingSlash(String value) {
        if (!value.endsWith("/")) {
            return value;
        }

        // trim applies only when a trailing slash was removed, so surrounding spaces survive on
        // values without one.
        return value.substring(0, value.length() - 1).trim();
    }
}
