/*
 * Builds an Events row from the fields that identify a call; it neither saves the row nor fills in
 * its outcome.
 */
package com.ng.integrations.event.utility;

import com.ng.integrations.event.model.Events;

import java.util.Date;

public class EventEntityPopulator {

    /**
     * A new, unsaved event with its created time.
     */
    public static Events createEntityRecord(String eventName, String refId, String workItemId, String provider, String tenantId) {
        Events event = new Events();
        event.setEventName(eventName);
        event.setRefId(refId);
        event.setWorkItemId(workItemId);
        event.setProvider(provider);
        event.setTenantId(tenantId);
        // Only createdAt is stamped here; id, type, status and response fields stay null until the
        // caller sets and saves them.
        event.setCreatedAt(new Date().getTime());
        return event;
    }
}
