/*
 * Keeps one shared Guava AsyncEventBus that carries NotificationBase objects from senders to
 * registered listener objects. The shared instance comes from static injection or is built lazily
 * by defaultInstance. Each bus runs subscribers on a cached thread pool, with a handler that logs
 * their exceptions. registerListener vets a listener before handing it to the bus, and
 * postNotification returns without waiting for subscribers.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.NotificationBase;
import com.ge.dig.sws.grid.platform.NotificationRegistrar;
import com.ge.dig.sws.grid.platform.NotificationSender;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

public class NotificationBus implements NotificationRegistrar, NotificationSender {
    
    @Inject
    static volatile NotificationBus instance;
    
    private AsyncEventBus eventBus;
    private Map<String,String> observers;
    
    /**
     * Field initializers run before this body, so subscriberExceptionHandler is already set when
     * initEventBus reads it.
     */
    NotificationBus(){
        initEventBus();
    }
    
    /**
     * Double-checked locking: the volatile read skips the lock once an instance exists, and the
     * second check inside the lock stops racing threads from each building a bus.
     */
    public static NotificationBus defaultInstance(){
        
        if ( instance != null){
            return instance;
        }
        
        // Synchronized block for making thread safe singleton
        synchronized (NotificationBus.class) {

            if ( instance == null){
                instance = new NotificationBus();
            }
            
            return instance;
        }
        
        
    }
    
    /**
     * Labels the failure with class and method, e.g. MyListener.onEvent, or with unknown when the
     * context is null, then logs it together with the exception.
     */
    private SubscriberExceptionHandler subscriberExceptionHandler = new SubscriberExceptionHandler(){
        public void handleException(Throwable exception, SubscriberExceptionContext context)
        {
            String subscriberName = "unknown";
            if (context != null)
            {
                Object subscriber = context.getSubscriber();
                Method subscriberMethod = context.getSubscriberMethod();

                if (subscriber != null)
                    subscriberName = subscriber.getClass().getName();

                if (subscriberMethod != null)
                    subscriberName += "." + subscriberMethod.getName();
            }

            IxnozoSDKLogger.error(this,"NotificationBus subscriber " + subscriberName + " threw  " + exception.getClass().getName() + " exception: " + exception.getMessage(),
                                   exception);
        }
    };

    private void initEventBus()
    {
        ExecutorService executorService = Executors.newCachedThreadPool();
        eventBus = new AsyncEventBus(executorService, subscriberExceptionHandler);
    }
    

    public void registerListener(Object listenerObject)
    {
        Method[] methods = listenerObject.getClass().getMethods();
        boolean subscribesToNotification = false;
        for (Method method : methods)
        {
            Class<?>[] params = method.getParameterTypes();
            Annotation annotation = method.getAnnotation(Subscribe.class);
            boolean notification = false;
            if (params.length == 1 && NotificationBase.class.isAssignableFrom(params[0]))
                notification = true;
            if (annotation != null && notification)
            {
                subscribesToNotification = true;
                break;
            }
        }
        if (!subscribesToNotification)
            throw new IllegalArgumentException("Listener objects must contain at least one method that has @Subscribe an annotation, and accepts a Notification subclass as an argument.");
        eventBus.register(listenerObject);
    }


    public void unRegisterListener(Object targetObject)
    {
        eventBus.unregister(targetObject);
    }


    /**
     * Subscribers for the notification's type and its supertypes run later on pool threads, not on
     * the caller's thread.
     */
    public void postNotification(NotificationBase notificationObject)
    {
        eventBus.post(notificationObject);
    }


}
