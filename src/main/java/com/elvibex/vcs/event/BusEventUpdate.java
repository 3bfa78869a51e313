/*
 * Event object wrapping one EventBusType; the field is private and has no setter, so it is fixed
 * when the object is built.
 */
package com.elvibex.vcs.event;

import com.elvibex.vcs.type.EventBusType;

public class BusEventUpdate {

    public BusEventUpdate(EventBusType eventBusType) {
        this.eventBusType = eventBusType;
    }
    private EventBusType eventBusType;

    public EventBusType getEventBusType() {
        return eventBusType;
    }
}
