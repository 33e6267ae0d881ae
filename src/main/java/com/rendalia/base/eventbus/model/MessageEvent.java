/*
 * Event carrying a single text message, which stays null until assigned.
 */
package com.rendalia.base.eventbus.model;

public class MessageEvent {

    public String message;
}
