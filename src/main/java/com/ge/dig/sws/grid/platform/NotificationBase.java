package com.ge.dig.sws.grid.platform;

/**
 * Notification abstract class which is a reference implementation for all other notifications / empty base class
 */
public abstract class NotificationBase<T> implements Notification<T> {

    private T payload;

    /**
     * Default constructor.
     */
    public NotificationBase() {
        /* default constructor */
    }

    /**
     * Constructor with some payload
     *
     * @param payload Payload needed to be delivered by the notification
     */
    public NotificationBase(T payload) {
        this.payload = payload;
    }

    /**
     * Get the default pure name of the class (notification)
     *
     * @return Name of the notification
     */
    @Override
    public String getName() {
        String returnName = this.getClass().getName();

        // Keeps only the part after the last '$' for nested classes. For example, "a.Outer$Ready"
        // becomes "Ready" and "a.Outer$1" becomes "1". Top-level classes keep the
        // package-qualified name.
        if (returnName.contains("$")) {
            returnName = returnName.substring(returnName.lastIndexOf('$') + 1);
        }

        return returnName;
    }

    /**
     * Return the payload of the notification
     *
     * @return Payload of the notification as type T
     */
    @Override
    public T getPayload() {
        return payload;
    }

    /**
     * Set the notification payload, if any
     *
     * @param payload Payload needed to be set as part of the notification
     */
    public void setPayload(T payload) {
        this.payload = payload;
    }

}
