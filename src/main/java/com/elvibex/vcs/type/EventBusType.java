package com.elvibex.vcs.type;

/**
 * Kind of a BusEventUpdate. EVENT_TYPE_UPDATE asks the transaction list to reload.
 */
public enum EventBusType {
    EVENT_TYPE_UPDATE
}
