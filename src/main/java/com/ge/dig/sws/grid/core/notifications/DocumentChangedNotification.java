/*
 * Change notification carrying a map payload; its name embeds the document id, giving each
 * document its own notification name.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.Map;

public class DocumentChangedNotification extends NotificationBase<Map<String, Object>> {
    private String documentId;

    public DocumentChangedNotification(String documentId, Map<String, Object> payload) {
        super();
        this.documentId = documentId;
        setPayload(payload);
    }

    /**
     * For id "abc" this returns "DocumentChangedNotification/abc"; a null id yields the suffix
     * "null".
     */
    public static String notificationNameForDocumentId(String documentId) {
        return "DocumentChangedNotification/"+documentId;
    }

    @Override
    public String getName() {
        return notificationNameForDocumentId(documentId);
    }

}
