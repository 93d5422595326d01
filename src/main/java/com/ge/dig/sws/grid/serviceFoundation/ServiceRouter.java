package com.ge.dig.sws.grid.serviceFoundation;

import com.ge.dig.sws.grid.core.ServiceProvider;
import com.ge.dig.sws.grid.network.ServiceSession;

/**
 * 
 * Interface to handle Routing of Request's to different Services
 *
 */
public interface ServiceRouter {

	/**
	 * Registers a Service
	 * 
	 * @param serviceClass Class of the Service 
	 */
	public void registerService(Class serviceClass);
	
	/**
	 * UnRegisters Service based on the Class of the Service
	 * 
	 * @param serviceClass Class of the Service
	 */
	public void unregisterService(Class serviceClass);
	
	/**
	 * Unregisters all the Service's that are currently registered
	 */
	public void unregisterAllServices();

	/**
	 * Routes a Request to the matching Service Endpoint
	 * 
	 * @param session ServiceSession having Request and other meta information 
	 */
	public void processRequest(ServiceSession session);

	/**
	 * Returns true if the given Service is registered
	 * 
	 * @param serviceClass Class of the Service
	 * @return true if the given Service is registered
	 */
	public boolean serviceIsRegistered(Class serviceClass);

	/**
	 * Adds a new SerivceProvider to the existing collection
	 * 
	 * @param provider ServiceProvider object
	 */
	public void addServiceProvider(ServiceProvider provider);
	
	/**
	 * Returns the current number of services this router will respond to.
	 * 
	 * @return the count of services currently registered
	 */
	public int serviceCount();

	/**
	 * Set the Router into a secure mode.
	 * 
	 * @param secure True if you wish to activate secure mode interface restrictions
	 */
	public void setSecureMode(boolean secure);
	
	/**
	 * Determins if the given Router is running in secure mode.
	 * @return True if the Router is operating in secure mode.
	 */
	public boolean isInSecureMode();
}
