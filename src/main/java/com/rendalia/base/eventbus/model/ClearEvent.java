/*
 * Event type with no data; the class alone identifies the event.
 */
package com.rendalia.base.eventbus.model;

public class ClearEvent {

    public ClearEvent() {
    }
}
