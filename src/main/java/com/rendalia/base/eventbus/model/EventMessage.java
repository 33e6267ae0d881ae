/*
 * Event carrying a code, a tag and a retry count that starts at zero.
 */
package com.rendalia.base.eventbus.model;

public class EventMessage {

    public int code;
    public String tag;
    public int retryCount = 0;

}
