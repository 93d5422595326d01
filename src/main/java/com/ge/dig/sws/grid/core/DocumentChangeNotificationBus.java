/*
 * Turns database document-change callbacks into notifications posted through a NotificationSender
 * under the name given at construction.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.platform.NotificationBase;
import com.ge.dig.sws.grid.platform.NotificationSender;
import com.ge.dig.sws.grid.util.MapUtil;

import java.util.Map;

/**
 * This class provides public access to the document
 *  change notification events
 */
public class DocumentChangeNotificationBus implements DBManager.DBDocChangedMapCallback {

    private String docChangeNotificationName;
    private NotificationSender notifyServiceManager;

    public DocumentChangeNotificationBus(String docChangeNotificationName, NotificationSender serviceManager) {
        this.docChangeNotificationName = docChangeNotificationName;
        notifyServiceManager = serviceManager;
    }

    @Override
    public void onComplete(Boolean success, Map errorInfo) {
        // The payload starts from the MapUtil map built from the name and true, then errorInfo is
        // copied on top, so its keys win on clashes; errorInfo must not be null, since putAll
        // would throw.
        Map payload = new MapUtil(docChangeNotificationName, true).asMap();
        payload.putAll(errorInfo);
        // The anonymous notification captures the name and the payload map built for this one
        // callback.
        notifyServiceManager.postNotification(new NotificationBase() {
            @Override
            public String getName() {
                return docChangeNotificationName;
            }

            @Override
            public Object getPayload() {
                return payload;
            }
        });
    }
}
